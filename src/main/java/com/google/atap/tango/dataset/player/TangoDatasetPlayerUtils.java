/*
 * Turns a YUV_420_888 camera Image into one direct ByteBuffer, partly through a native routine
 * loaded at class initialization, and parses semicolon-separated metadata lines into camera
 * intrinsics and pose extrinsics. The two parsers share no state and can be called in any order,
 * and a line with too few fields fails a JUnit assertion instead of returning null.
 */
package com.google.atap.tango.dataset.player;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;

import junit.framework.Assert;

/**
 * Utility methods for handling the different results of the TangoPlayer
 */
class TangoDatasetPlayerUtils {
    static {
        // Runs once when the class loads, so if the library cannot be found, the class fails to
        // initialize and none of its methods can be used.
        System.loadLibrary("tango_java_dataset_api");
    }

    private native static int nativeMergeBuffer(ByteBuffer y, int ysize, ByteBuffer uv, int uvstart);

    /**
     * Convert image to a single byte buffer
     */
    public static ByteBuffer convertImageToSingleByteBuffer(final Image image) {
        // Capacity is plane 0's capacity plus plane 1's capacity plus one extra byte.
        int size =
                image.getPlanes()[0].getBuffer().capacity() + image.getPlanes()[1].getBuffer()
                        .capacity() + 1;
        ByteBuffer nv21 = ByteBuffer.allocateDirect(size);
        // The format check runs only after the buffer is allocated.
        Assert.assertEquals(ImageFormat.YUV_420_888, image.getFormat());
        // put copies each source's remaining bytes and advances that source's position, so plane
        // 2's bytes land directly after plane 0's.
        nv21.put(image.getPlanes()[0].getBuffer());
        nv21.put(image.getPlanes()[2].getBuffer());

        ByteBuffer uvBuffer = image.getPlanes()[1].getBuffer();

        // Passes plane 1, its capacity, the destination and the start offset width*height+1
        // (307201 for 640x480). The int result is ignored.
        nativeMergeBuffer(uvBuffer, uvBuffer.capacity(), nv21,
                image.getWidth() * image.getHeight() + 1);
        return nv21;
    }

    /**
     * Parse the intrinsics data from the inputted string
     */
    public static TangoCameraIntrinsics parseIntrinsics(final String line) {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        // split drops trailing empty strings, so a line ending in empty fields can fall below 13
        // and fail; fields after index 12 are ignored.
        String[] subLines = line.split(";");
        Assert.assertTrue("The metadata of the dataset is not in the expected format", subLines
                .length >= 13);

        intrinsics.distortion = new double[] {
                Double.valueOf(subLines[0]), Double.valueOf(subLines[1]),
                Double.valueOf(subLines[2]), Double.valueOf(subLines[3]),
                Double.valueOf(subLines[4])
        };
        // Integer.valueOf throws NumberFormatException on text like "1.0".
        intrinsics.height = Integer.valueOf(subLines[5]);
        intrinsics.width = Integer.valueOf(subLines[6]);
        intrinsics.calibrationType = Integer.valueOf(subLines[7]);
        intrinsics.cameraId = Integer.valueOf(subLines[8]);
        intrinsics.cx = Double.valueOf(subLines[9]);
        intrinsics.cy = Double.valueOf(subLines[10]);
        intrinsics.fx = Double.valueOf(subLines[11]);
        intrinsics.fy = Double.valueOf(subLines[12]);

        return intrinsics;
    }

    /**
     * Parse the extrinsics data from the inputted string
     */
    public static TangoPoseData parseExtrinsics(final String line) {
        TangoPoseData extrinsics = new TangoPoseData();
        // Fields 0-2 are translation, 3-6 rotation, 7-10 integers, 11 timestamp and 12 accuracy.
        String[] subLines = line.split(";");
        Assert.assertTrue("The metadata of the dataset is not in the expected format", subLines
                .length >= 13);

        extrinsics.translation[0] = Double.valueOf(subLines[0]);
        extrinsics.translation[1] = Double.valueOf(subLines[1]);
        extrinsics.translation[2] = Double.valueOf(subLines[2]);

        extrinsics.rotation[0] = Double.valueOf(subLines[3]);
        extrinsics.rotation[1] = Double.valueOf(subLines[4]);
        extrinsics.rotation[2] = Double.valueOf(subLines[5]);
        extrinsics.rotation[3] = Double.valueOf(subLines[6]);

        extrinsics.baseFrame = Integer.valueOf(subLines[7]);
        extrinsics.targetFrame = Integer.valueOf(subLines[8]);
        extrinsics.statusCode = Integer.valueOf(subLines[9]);
        extrinsics.confidence = Integer.valueOf(subLines[10]);
        extrinsics.timestamp = Double.valueOf(subLines[11]);
        extrinsics.accuracy = Float.valueOf(subLines[12]);

        return extrinsics;
    }
}
