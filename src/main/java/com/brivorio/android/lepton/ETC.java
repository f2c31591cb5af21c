/*
 * Packs an Android bitmap's pixels into tightly packed RGB bytes, formats a 16-byte ETC1 header
 * for its size, and runs the platform ETC1 encoder into a direct buffer.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ETC {
    private static String TAG = "Lepton";

    public void compress (Bitmap bitmap, String fileName) {
        Log.e(TAG, "Started ETC encoding");

        int w = bitmap.getWidth ();
        int h = bitmap.getHeight();
        int area = w*h;

        int[] pixels = new int[area];
        bitmap.getPixels (pixels, 0, w, 0, 0, w, h);
        ByteBuffer input = ByteBuffer.allocateDirect (area*3);

        // Alpha is dropped, so each ARGB pixel becomes three bytes in R, G, B order.
        for (int i=0; i<area; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = (c >> 0) & 0xFF;
            input.put ((byte)r);
            input.put ((byte)g);
            input.put ((byte)b);
        }

        ByteBuffer header = ByteBuffer.allocateDirect (16);

        ETC1.formatHeader (header, w, h);
        ByteBuffer etc = ByteBuffer.allocateDirect (ETC1.getEncodedDataSize (w, h));

        Log.e(TAG, "Started actual ETC encoding");
        ((Buffer) input).position (0);
        // A pixel size of 3 and a stride of w*3 match the packed layout.
        ETC1.encodeImage (input, w, h, 3, w*3, etc);

        Log.e(TAG, "Ended ETC encoding");
    }

}
