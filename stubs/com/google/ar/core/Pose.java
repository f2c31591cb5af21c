// Stand-in for ARCore's com.google.ar.core.Pose (ARCore is not served by any registry).
// A rigid transform: translation (metres) and rotation quaternion (x, y, z, w).
package com.google.ar.core;

public class Pose {

    private final float[] translation = new float[3];
    private final float[] rotation = new float[4];

    public Pose(float[] translation, float[] rotation) {
        System.arraycopy(translation, 0, this.translation, 0, 3);
        System.arraycopy(rotation, 0, this.rotation, 0, 4);
    }

    public float tx() { return translation[0]; }
    public float ty() { return translation[1]; }
    public float tz() { return translation[2]; }

    // 4x4 column-major matrix of the pose
    public void toMatrix(float[] m, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        m[offset] = 1f - 2f * (y * y + z * z);
        m[offset + 1] = 2f * (x * y + w * z);
        m[offset + 2] = 2f * (x * z - w * y);
        m[offset + 3] = 0f;
        m[offset + 4] = 2f * (x * y - w * z);
        m[offset + 5] = 1f - 2f * (x * x + z * z);
        m[offset + 6] = 2f * (y * z + w * x);
        m[offset + 7] = 0f;
        m[offset + 8] = 2f * (x * z + w * y);
        m[offset + 9] = 2f * (y * z - w * x);
        m[offset + 10] = 1f - 2f * (x * x + y * y);
        m[offset + 11] = 0f;
        m[offset + 12] = translation[0];
        m[offset + 13] = translation[1];
        m[offset + 14] = translation[2];
        m[offset + 15] = 1f;
    }
}
