/*
 * Packs a w-by-h one-bit mask row by row into 64-bit words; setBit buffers one word and stores it
 * when the word index changes, so close must run after the last setBit.
 */
package com.brivorio.android.lepton;

public class AlphaBitMap {
	private long[] bitmap;
	private int w, h;
	private long currentWord = 0;
	private int currWordIndex = 0;
	
	public AlphaBitMap(int w, int h) {
		this.w = w;
		this.h = h;
		bitmap = new long [w*h/64+1];
	}
	
	public void setBit(int x, int y) { 
		// With w=40, x=5, y=2: index 85, word 1, bit 21.
		int bitIndex = y*w+x;
		int bit = bitIndex & 63;
		int wordIndex = bitIndex >> 6;
		if (wordIndex != currWordIndex) {
			bitmap[currWordIndex] = currentWord;
			currWordIndex = wordIndex;
			currentWord = 0;
		}
		
		currentWord |= (1L << bit);		
	}

	public void close() {
		bitmap[currWordIndex] = currentWord;
	}

	public boolean getBit(int x, int y) { 
		int bitIndex = y*w+x;
		return((bitmap[bitIndex >> 6] & (1L << (bitIndex & 63))) != 0);
	}
	
	public void print() {
		for (int y = 0; y < h; y+=10) {
			for (int x = 0; x < w; x+=10) {
				System.out.print(getBit(x, y)?"1":"0");
			}
			System.out.println();
		}
	}
	
	
	
}
