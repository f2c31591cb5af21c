/*
 * Compresses a byte array as a sequence of two-byte pairs and restores it into a new array, into a
 * caller's array, or from a stream. compress writes an eight-byte header: two magic bytes, a zero,
 * the step, and the big-endian original length. The body follows as groups of up to eight items,
 * each led by a key byte whose bit n marks item n as a raw pair (0) or a back-reference (1). A
 * back-reference is a 4-bit count of step-sized jumps back to an equal pair, and two counts share
 * one byte. Every decoder reads key bits from the lowest bit up and copies referenced pairs from
 * output it has already written.
 */
package com.brivorio.android.lepton;

import java.io.IOException;
import java.io.InputStream;

/*
 * Simple back-reference compression working on pairs of bytes.
 */
public class CTFC 
{
	/**
	 * When true, the coders print every key byte, raw pair and reference as they are handled.
	 */
	private boolean LOG = false;
	/**
	 * When true, the two decompress methods compare each restored pair with the same bytes of
	 * their data argument and return null at the first difference, so data must then be at least
	 * as long as the output.
	 */
	private boolean CHECK = true;
	

	/**
	 * Returns header plus body. Only source.length/2 pairs are encoded, so an odd trailing byte is
	 * dropped although the header records the full length. Empty input gives nine bytes: the
	 * header and one zero key byte.
	 */
	public byte [] compress(byte [] source)
	{
		int i;
		// Pairs are only compared with pairs a multiple of step back. With step 4 and max 64 the
		// distance can be 4, 8 and so on up to 64, which is 16 choices, exactly what one nibble
		// (bytesMatch-1 = 0..15) holds.
		int step = 4;
		int l2 = source.length/2;
		int max = 64;  // backlog encoding
		
		// Room for every pair stored raw plus one key byte per 8 pairs
		byte [] out = new byte[source.length + source.length/16 + 2];
		// j is the next free output index. Index 0 is held for the first key byte, and pos points
		// at the key byte of the group being filled.
		int j=1;
		
		// backindex is the slot reserved for a reference byte whose high nibble is still empty,
		// and refbyte is true while that slot is open.
		int keybits=0, backindex=-1;
		byte referenceByte = 0;
		boolean refbyte = false;
		int bytesMatch;
		int k=0, pos = 0; 
		for(i=0; i<l2; i++) 
		{  
			if (LOG) System.out.println("\nRead data "+(i*2)+": " + hexByte(source[i*2]) + " " + hexByte(source[i*2+1]));
	
			// After eight items the key byte is written at pos and a new key slot is reserved at
			// the end of output, so each key byte comes before the items it describes.
			if (k>=8) {
				out[pos]=(byte)keybits;
				if (LOG) System.out.println("***** "+(pos)+": keybits="+hexByte(keybits));
				pos=j;
				j++;
				keybits=k=0;
			}
			
			// now find if a reference exists
			boolean refFound=false;
			bytesMatch=1;
			// Scans back from the nearest candidate, and the first match wins. Example with i=10:
			// pair 6 is tried with bytesMatch 1, then pair 2 with bytesMatch 2.
			int bm = i-step;
			while (bm >= 0 && (i-bm) <= max) 
			{
				if (source[bm*2] == source[i*2] && source[bm*2+1] == source[i*2+1])
				{refFound=true;break;}
				else 
				{
					bm-=step;
					bytesMatch++;
				}
			}
			
			
			if (!refFound) {
				// Bit k stays clear, marking a raw pair whose two bytes follow directly.
				keybits=keybits|(0<<k);
				if (LOG) System.out.println(j+": raw "+hexByte(source[i*2])+" "+hexByte(source[i*2+1]));
				out[j++]=source[i*2];
				out[j++]=source[i*2+1];
			}
			else
			{
				// reference found
				if (LOG) System.out.println("refFound");
				keybits=keybits|(1<<k);
				// The first reference of a couple stores its count in the low nibble and reserves
				// the byte at the current output position, which is where the decoder reads it on
				// meeting the first reference flag.
				if (!refbyte) 
				{
					referenceByte = (byte)(bytesMatch-1);
					if (LOG) System.out.println(j+": kept ref "+hexByte(referenceByte));

					backindex=j;	
					j++;   // Keep a placeholder for referenceByte
					refbyte=true;
				}
				else {
					// The second reference fills the high nibble and writes the finished byte into
					// the reserved slot; raw pairs may already lie after that slot.
					referenceByte = (byte)(((bytesMatch-1)<<4) | referenceByte);
					if (LOG) System.out.println(backindex+": stored ref "+hexByte(referenceByte));
					out[backindex]=referenceByte;   // Now we can save referenceByte
					refbyte=false;
				}
			}
			k++;
		}
		// Flushes the key byte of the last, possibly partial group. With no pairs this is skipped
		// and out[0] stays zero.
		if (k > 0) {
			if (refbyte) keybits=keybits|(1<<k);
			out[pos]=(byte)keybits;
			if (LOG) System.out.println(pos+": final keybits="+hexByte(keybits));
		}
		// Writes the last reference byte even when only its low nibble is filled; the decoder
		// reaches the recorded length before it needs the high nibble.
		if (backindex >= 0) out[backindex]=referenceByte;
		if (LOG) System.out.println(backindex+": final stored ref "+hexByte(referenceByte));
		
		byte [] compressed = new byte[j+8];
		compressed[0] = (byte)0xAD;   // Set header bytes. 
		compressed[1] = (byte)0xAD;
		compressed[2] = 0;
		compressed[3] = (byte)step;
		
		// Save the length of the decompressed buffer	
		compressed[4] = (byte)(source.length >> 24);
		compressed[5] = (byte)(source.length >> 16);
		compressed[6] = (byte)(source.length >> 8);
		compressed[7] = (byte)(source.length);
		
		// Finally copy compressed data to the dest buffer
		System.arraycopy(out, 0, compressed, 8, j);
		
		// Printed whether or not LOG is set.
		System.out.println("Compressed CTFC compressed.length="+compressed.length);
		
		return compressed;
	}
	
	/**
	 * Returns null on a wrong magic byte or, with CHECK set, on a mismatch. Only header byte 0 is
	 * tested; bytes 1 and 2 are ignored.
	 */
	public byte [] decompress(byte [] VCTDATA, byte [] data)
	{
double tt = Lepton.getTime();
{
	byte [] data2 = new byte[data.length];
	System.arraycopy(data, 0, data2, 0, data.length);
}
System.out.println("Just copy time="+(Lepton.getTime()-tt));
		
		if (VCTDATA[0] != (byte)0xAD)  {
			System.err.println("Wrong magic number!");
			return null;
		}
		
		// Read as a signed byte. It must equal the step compress used, or every reference offset
		// is wrong.
		int step = VCTDATA[3];
		
		int decompressedSize = ((VCTDATA[4] & 0xFF) << 24) | ((VCTDATA[5] & 0xFF) << 16) |
							   ((VCTDATA[6] & 0xFF) <<  8) | ( VCTDATA[7] & 0xFF);
		System.out.println("decompress " + decompressedSize + " bytes step="+step);
		
		byte [] dest = new byte[decompressedSize];
		// k is the mask of the next key bit. Starting at 256 forces a key byte to be read before
		// the first item, and after bit 7 it comes back round to 1. refbit is 1 while the current
		// reference byte's high nibble is still unread.
		int cdata = 0, refbit=0, k = 256, destpos = 0, src_ptr = 8;
		int ref, refIndex = 0;
		byte refByte = 0;
		while (destpos < decompressedSize) {
			if (k == 256) { 
				// Sign extension of the byte is harmless because only masks 1 to 128 are tested.
				cdata = VCTDATA[src_ptr++];
				if (LOG) System.out.println("\n***** Read keybits " + (src_ptr - 8 - 1) + ": "+hexByte(cdata));
				k=1;
			}
			if((cdata&k)==0) 
			{  
				// Fill next two bytes
				
				k=k<<1;  // for next byte..
				
				if (LOG) System.out.println("\nWrite data "+destpos+": " + hexByte(VCTDATA[src_ptr-8]) + " " + hexByte(VCTDATA[src_ptr-8+1]));
								
				dest[destpos++] = VCTDATA[src_ptr++];
				dest[destpos++] = VCTDATA[src_ptr++];
				if (CHECK) {
					if (dest[destpos-2] != data[destpos-2] || dest[destpos-1] != data[destpos-1]) {
						System.out.println("Error "+(destpos-2)+": "+hexByte(dest[destpos-2])+" "+hexByte(dest[destpos-1])+"   "+hexByte(data[destpos-2])+" "+hexByte(data[destpos-1]));
						return null;
					}
				}
			}
			else
			{
				// copy a pair written earlier
				k=k<<1;  // for next bit
				if (refbit == 0) { 
					refByte = VCTDATA[src_ptr++];
					ref = (refByte&15)+1;
					if (LOG) System.out.println("\nRead refByte " + (src_ptr - 8 - 1) + ": "+hexByte(refByte));
					refbit=1;   
				}
				else {
					
					// The shift sign-extends a negative byte, so the &15 is what keeps ref within
					// 1..16.
					ref = ((refByte>>4)&15)+1;
					refbit =0;
				}
				// Reverses the encoder's distance of ref*step pairs, that is ref*step*2 bytes.
				// Example: destpos 20, ref 2, step 4 gives refIndex 4, the start of pair 2. The
				// source is at least 8 bytes back, so both bytes copied from it already exist.
				refIndex = (destpos-ref*step*2);
				
				if (LOG) System.out.println("\nRead ref="+ref+" refIndex= " + refIndex);
				if (LOG) System.out.println("\nWrite data "+destpos+": " + hexByte(dest[refIndex]) + " " + hexByte(dest[refIndex+1]));
				
				dest[destpos++]=dest[refIndex++];
				dest[destpos++]=dest[refIndex];
				if (CHECK) {
					if (dest[destpos-2] != data[destpos-2] || dest[destpos-1] != data[destpos-1]) {
						System.out.println("Error "+(destpos-2)+": "+hexByte(dest[destpos-2])+" "+hexByte(dest[destpos-1])+"   "+hexByte(data[destpos-2])+" "+hexByte(data[destpos-1]));
						return null;
					}	
				}
				
			}
		}
		
		// Trim
		byte [] ndest = new byte[destpos];
		System.arraycopy(dest, 0, ndest, 0, destpos);
		return ndest;
	}
	
	
	/**
	 * Decodes like decompress but without logging or checking, into the caller's dest, which must
	 * hold the recorded length. Returns that length, or 0 on a wrong magic byte.
	 */
	public int decompressInPlace(byte [] VCTDATA, byte [] dest)
	{
		
		if (VCTDATA[0] != (byte)0xAD)  {
			System.err.println("Wrong magic number!");
			return 0;
		}
		
		int step = VCTDATA[3];
		
		int decompressedSize = ((VCTDATA[4] & 0xFF) << 24) | ((VCTDATA[5] & 0xFF) << 16) |
							   ((VCTDATA[6] & 0xFF) <<  8) | ( VCTDATA[7] & 0xFF);
		
		int cdata = 0, refbit=0, k = 256, destpos = 0, src_ptr = 8;
		int ref, refIndex = 0;
		byte refByte = 0;
		while (destpos < decompressedSize) {
			if (k == 256) { 
				cdata = VCTDATA[src_ptr++];
				k=1;
			}
			if((cdata&k)==0) 
			{  
				k=k<<1;  // for next bit
				dest[destpos++] = VCTDATA[src_ptr++];
				dest[destpos++] = VCTDATA[src_ptr++];
			}
			else
			{
				// copy a pair written earlier
				k=k<<1;  // for next bit
				if (refbit == 0) { 
					refByte = VCTDATA[src_ptr++];
					ref = (refByte&15)+1;
					refbit=1;   
				}
				else {
					ref = ((refByte>>4)&15)+1;
					refbit =0;
				}
				refIndex = (destpos-ref*step*2);
				dest[destpos++]=dest[refIndex++];
				dest[destpos++]=dest[refIndex];
			}
		}
		
		return decompressedSize;
		
	}	
		
		
	/**
	 * The stream must be positioned at the header. in.read() gives 0..255, so the key byte needs
	 * no masking; at end of stream it gives -1, which becomes a 0xFF byte or a key with every bit
	 * set.
	 */
	public byte [] decompress(InputStream in, byte [] data) throws IOException
	{
		
		if (in.read() != 0xAD)  {
			System.err.println("Wrong magic number!");
			return null;
		}
		// Header bytes 1 and 2 are skipped unchecked.
		in.read();
		in.read();
		
		int step = in.read();
		
		int decompressedSize = ((in.read() & 0xFF) << 24) | ((in.read() & 0xFF) << 16) |
							   ((in.read() & 0xFF) <<  8) | ( in.read() & 0xFF);
		System.out.println("decompress " + decompressedSize + " bytes step="+step);
		
		byte [] dest = new byte[decompressedSize];
		int cdata = 0, refbit=0, k = 256, destpos = 0;
		int ref, refIndex = 0;
		byte refByte = 0;
		while (destpos < decompressedSize) {
			if (k == 256) { 
				cdata = in.read();
				k=1;
			}
			if((cdata&k)==0) 
			{  
				// Fill next two bytes
				
				k=k<<1;  // for next byte..
								
				dest[destpos++] = (byte)in.read();
				dest[destpos++] = (byte)in.read();
				if (CHECK) {
					if (dest[destpos-2] != data[destpos-2] || dest[destpos-1] != data[destpos-1]) {
						System.out.println("Error "+(destpos-2)+": "+hexByte(dest[destpos-2])+" "+hexByte(dest[destpos-1])+"   "+hexByte(data[destpos-2])+" "+hexByte(data[destpos-1]));
						return null;
					}
				}
			}
			else
			{
				// copy a pair written earlier
				k=k<<1;  // for next bit
				if (refbit == 0) { 
					refByte = (byte)in.read();
					ref = (refByte&15)+1;
					refbit=1;   
				}
				else {
					
					ref = ((refByte>>4)&15)+1;
					refbit =0;
				}
				refIndex = (destpos-ref*step*2);
				
				if (LOG) System.out.println("\nRead ref="+ref+" refIndex= " + refIndex);
				if (LOG) System.out.println("\nWrite data "+destpos+": " + hexByte(dest[refIndex]) + " " + hexByte(dest[refIndex+1]));
				
				dest[destpos++]=dest[refIndex++];
				dest[destpos++]=dest[refIndex];
				if (CHECK) {
					if (dest[destpos-2] != data[destpos-2] || dest[destpos-1] != data[destpos-1]) {
						System.out.println("Error "+(destpos-2)+": "+hexByte(dest[destpos-2])+" "+hexByte(dest[destpos-1])+"   "+hexByte(data[destpos-2])+" "+hexByte(data[destpos-1]));
						return null;
					}	
				}
				
			}
		}
		
		// Trim
		byte [] ndest = new byte[destpos];
		System.arraycopy(dest, 0, ndest, 0, destpos);
		return ndest;
	}
	
	
	/**
	 * Formats the low eight bits as 0x and two lowercase hex digits. Padding before taking the
	 * last two characters turns 10 into 0x0a, and the mask turns -1 into 0xff.
	 */
	private String hexByte(int i)
	{
		String s = "00000000"+Integer.toHexString(i&0xFF);
		return "0x"+s.substring(s.length()-2);
	}
}
