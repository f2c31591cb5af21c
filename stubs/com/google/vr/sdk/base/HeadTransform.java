// Stand-in for the Google VR SDK's com.google.vr.sdk.base.HeadTransform (not served by any registry).
// The head pose of a frame. A headset at rest: the head view is the identity.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {

    // world-to-head rotation, column-major
    final float[] headView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    // pitch (about X), yaw (about Y), roll (about Z) of the head view, in radians
    public void getEulerAngles(float[] eulerAngles, int offset) {
        float pitch = (float) Math.asin(Math.max(-1f, Math.min(1f, headView[6])));
        float yaw;
        float roll;
        if (Math.abs(headView[6]) < 0.9999f) {
            yaw = (float) Math.atan2(-headView[2], headView[10]);
            roll = (float) Math.atan2(-headView[4], headView[5]);
        } else {
            yaw = 0f;
            roll = (float) Math.atan2(headView[1], headView[0]);
        }
        eulerAngles[offset] = pitch;
        eulerAngles[offset + 1] = yaw;
        eulerAngles[offset + 2] = roll;
    }
}
