// Stand-in for com.google.atap.tangoservice.TangoCameraIntrinsics of the Tango service client
// (Google's Tango SDK, served by no registry): calibration of one camera.
package com.google.atap.tangoservice;

public class TangoCameraIntrinsics {
    public static final int TANGO_CAMERA_COLOR = 0;

    public int cameraId;
    public int calibrationType;
    public int width;
    public int height;
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    // Lens distortion coefficients, always 5 of them.
    public double[] distortion = new double[5];
}
