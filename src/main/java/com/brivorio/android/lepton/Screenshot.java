/*
 * Captures the rendered GL frame as a photo. capture gives vibration and sound feedback, then
 * readPixelBuffer copies the frame above the toolbar into the shared LeptonRenderer.PIXEL_BUFFER
 * as upright ARGB pixels. When the Tango display rotation is nonzero, rotatePixelBuffer turns that
 * buffer in place. The result is JPEG-encoded into the public Pictures folder, and addPicToGallery
 * asks the media scanner to index the file.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Screenshot {
	static String TAG = "Lepton";

	/**
	 * Creates and saves a screen shot.  Also triggers the shoot sound and haptic feedback.
	 * Reads the frame buffer, writes it as a JPEG file to the public pictures folder
	 * and adds the file to the gallery.
	 */
	public static void capture(int shotCounter) {
		
	    // Vibrate for 100 milliseconds
	    Vibrator v = (Vibrator) Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
	    v.vibrate(100);
	    Lepton.shootSound();
	    
	    int w = LeptonRenderer.framebufferWidth;
	    int h = LeptonRenderer.framebufferHeight;
		readPixelBuffer(w, h);
		int rotation = 0;

		if(Lepton.TANGO_2_ENABLED && Lepton.tango != null) {
			if(Lepton.tango.isActivated()) {
				rotation = Lepton.tango.getDisplayRotation();
				Log.d(TAG,"Display Rotation="+rotation);
			}
		}
		if(rotation != 0) {
			rotatePixelBuffer(w, h, rotation);
			// Quarter turns store an h-wide, w-high image, so the bitmap must use the swapped
			// pair; e.g. a 1080x1920 buffer becomes 1920x1080.
			if(rotation == 1 || rotation == 3) {
				int tmp = w;
				w = h;
				h = tmp;
			}
		}
		final Bitmap b = Bitmap.createBitmap(LeptonRenderer.PIXEL_BUFFER, w, h,
				Bitmap.Config.ARGB_8888);
		
		Date d = new Date();
		// The counter keeps names apart for shots taken within the same second.
		String fileName="AR_"+new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(d)+"."+shotCounter+".jpg";
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				
		File file = new File(dir,fileName);

		try {
			FileOutputStream out = new FileOutputStream(file);
			
			b.compress(Bitmap.CompressFormat.JPEG, 95,
					out);
	        out.close();
	        Log.d(TAG, "JPEG compressed "+file.length()+" bytes");
		} catch (Exception e) {
			System.err.println(e);
		}
		Log.d(TAG,"Screenshot captured "+file.getAbsolutePath());
		Uri uri = Uri.fromFile(file);
		addPicToGallery(Lepton.activity,uri);
	}

	/** Reads the 3D view into the global pixel buffer. */
	private static void readPixelBuffer(int w, int h) {
		double time=Lepton.getTime();
		if (LeptonRenderer.PIXEL_BUFFER == null
				|| LeptonRenderer.PIXEL_BUFFER.length != w * h)
			LeptonRenderer.PIXEL_BUFFER = new int[w * h];

		// Read the pixels as ints
		int pixelsRGBAroot[] = new int[w * (h-LeptonRenderer.TOOLBAR_HEIGHT)];
		IntBuffer pixelBuf = IntBuffer.wrap(pixelsRGBAroot);

		GLES20.glReadPixels(0, 0, w, h-LeptonRenderer.TOOLBAR_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
		// flip vertically and convert RGBA to ARGB
		for (int y = 0; y < h-LeptonRenderer.TOOLBAR_HEIGHT; y++)
			for (int x = 0; x < w; x++) {
				// Output row y takes GL row h - TOOLBAR_HEIGHT - 1 - y, which flips the bottom-up
				// GL order; e.g. y = 0 reads the highest row read.
				int pixelRGBA = pixelsRGBAroot[x + (h - y - 1-LeptonRenderer.TOOLBAR_HEIGHT) * w];
				// Bits 0-7 move to bits 16-23 and bits 16-23 move to bits 0-7, green stays put,
				// and alpha is forced to 0xff so the JPEG is opaque.
				pixelRGBA =  0xff000000 | ((pixelRGBA & 0xff) << 16) | ((pixelRGBA >> 8 & 0xff) << 8) | ((pixelRGBA >> 16) & 0xff);
				LeptonRenderer.PIXEL_BUFFER[x + y * w] = pixelRGBA;
			}
		
		Log.w(TAG, "readPixelBuffer time="+(Lepton.getTime()-time));
	}
	
	public static void addPicToGallery(Context ctx, Uri uri) {
	    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    intent.setData(uri);
	    ctx.sendBroadcast(intent);	    
	}
	
	/**
	 * Rotates PIXEL_BUFFER through a full copy; rotation 2 keeps the w by h layout, while 1 and 3
	 * write an image h wide and w high.
	 */
	private static void rotatePixelBuffer(int w, int h, int rotation) {
		int[] tmp = new int[w*h];
		System.arraycopy(LeptonRenderer.PIXEL_BUFFER, 0, tmp, 0, w*h);
		if(rotation == 2) {
			for (int y = 0; y < h; y++)
		    	for (int x = 0; x < w; x++) {
		    		LeptonRenderer.PIXEL_BUFFER[x + y * w] = tmp[(h - y - 1) * w + (w - x - 1)];
		    	}
		} else if(rotation == 3) {
			for (int y = 0; y < w; y++)
			    for (int x = 0; x < h; x++) {
			    	LeptonRenderer.PIXEL_BUFFER[x + y * h] = tmp[x * w + (w - y - 1)];
			    }
		} else if(rotation == 1) {
			for (int y = 0; y < w; y++)
			    for (int x = 0; x < h; x++) {
			    	// The index equals (h-1-x)*w + y, so output (x,y) reads source row h-1-x,
			    	// column y; the first output row is the source's first column read bottom to
			    	// top.
			    	LeptonRenderer.PIXEL_BUFFER[x + y * h] = tmp[y - x * w + w * (h - 1)];
			    }
		}
	}
}
