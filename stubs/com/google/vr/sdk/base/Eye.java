// Stand-in for the Google VR SDK's com.google.vr.sdk.base.Eye (not served by any registry).
// One eye of a stereo frame: its view matrix (head pose and half the eye distance), field of view,
// projection and viewport.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private final FieldOfView fov;
    private final Viewport viewport = new Viewport();

    Eye(int type, FieldOfView fov) {
        this.type = type;
        this.fov = fov;
        Matrix.setIdentityM(eyeView, 0);
    }

    // eye view = eye offset * head view; the eye offset moves the world by half the eye distance (metres)
    void setHeadView(float[] headView, float interpupillaryDistance) {
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        float half = interpupillaryDistance / 2f;
        Matrix.translateM(offset, 0, type == LEFT ? half : -half, 0f, 0f);
        Matrix.multiplyMM(eyeView, 0, offset, 0, headView, 0);
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public FieldOfView getFov() {
        return fov;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float l = (float) -Math.tan(Math.toRadians(fov.getLeft())) * zNear;
        float r = (float) Math.tan(Math.toRadians(fov.getRight())) * zNear;
        float b = (float) -Math.tan(Math.toRadians(fov.getBottom())) * zNear;
        float t = (float) Math.tan(Math.toRadians(fov.getTop())) * zNear;
        Matrix.frustumM(perspective, 0, l, r, b, t, zNear, zFar);
        return perspective;
    }
}
