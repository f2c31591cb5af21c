// Stand-in for ARCore's com.google.ar.core.Camera (ARCore is not served by any registry).
// The phone's camera held still: at the world origin, tilted down, with a fixed vertical field of view.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {

    static final float VERTICAL_FOV_DEG = 60f;

    // camera-to-world transform, column-major
    final float[] pose = new float[16];
    private TrackingState trackingState = TrackingState.PAUSED;
    private float aspect = 1f;

    Camera(float pitchDeg) {
        Matrix.setRotateM(pose, 0, pitchDeg, 1f, 0f, 0f);
    }

    void setTrackingState(TrackingState state) {
        trackingState = state;
    }

    void setAspect(float aspect) {
        this.aspect = aspect;
    }

    float getAspect() {
        return aspect;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void getViewMatrix(float[] dest, int offset) {
        Matrix.invertM(dest, offset, pose, 0);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, VERTICAL_FOV_DEG, aspect, near, far);
    }
}
