// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.Orientation (not served by any registry).
// The controller's orientation as a unit quaternion (x, y, z, w); identity for a controller at rest.
package com.google.vr.sdk.controller;

public class Orientation {

    public float x;
    public float y;
    public float z;
    public float w = 1f;

    void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    // 4x4 column-major rotation matrix of the quaternion
    public void toRotationMatrix(float[] m) {
        float xx = x * x, yy = y * y, zz = z * z;
        float xy = x * y, xz = x * z, yz = y * z;
        float wx = w * x, wy = w * y, wz = w * z;

        m[0] = 1f - 2f * (yy + zz);
        m[1] = 2f * (xy + wz);
        m[2] = 2f * (xz - wy);
        m[3] = 0f;

        m[4] = 2f * (xy - wz);
        m[5] = 1f - 2f * (xx + zz);
        m[6] = 2f * (yz + wx);
        m[7] = 0f;

        m[8] = 2f * (xz + wy);
        m[9] = 2f * (yz - wx);
        m[10] = 1f - 2f * (xx + yy);
        m[11] = 0f;

        m[12] = 0f;
        m[13] = 0f;
        m[14] = 0f;
        m[15] = 1f;
    }
}
