package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

/**
 * Pixel conversions between bitmaps (RGBA) and mesh textures (RGB).
 */
public class TangoMeshUtils {
    /**
     * Drops the alpha byte of each pixel. Reads by absolute index, so the position of the input
     * does not matter. Returns a new buffer positioned at 0.
     */
    public static ByteBuffer convertRGBAtoRGB(ByteBuffer rgba, int width, int height) {
        int numPixels = width * height;
        ByteBuffer rgb = ByteBuffer.allocateDirect(numPixels * 3);
        for (int i = 0; i < numPixels; i++) {
            rgb.put(rgba.get(i * 4));
            rgb.put(rgba.get(i * 4 + 1));
            rgb.put(rgba.get(i * 4 + 2));
        }
        rgb.position(0);
        return rgb;
    }

    /**
     * Adds an opaque alpha byte to each pixel. Returns a new buffer positioned at 0.
     */
    public static ByteBuffer convertRGBtoRGBA(ByteBuffer rgb, int width, int height) {
        int numPixels = width * height;
        ByteBuffer rgba = ByteBuffer.allocateDirect(numPixels * 4);
        for (int i = 0; i < numPixels; i++) {
            rgba.put(rgb.get(i * 3));
            rgba.put(rgb.get(i * 3 + 1));
            rgba.put(rgb.get(i * 3 + 2));
            rgba.put((byte) 0xFF);
        }
        rgba.position(0);
        return rgba;
    }
}
