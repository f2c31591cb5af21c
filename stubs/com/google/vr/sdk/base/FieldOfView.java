// Stand-in for the Google VR SDK's com.google.vr.sdk.base.FieldOfView (not served by any registry).
// The half angles of one eye's view, in degrees.
package com.google.vr.sdk.base;

public class FieldOfView {

    private float left;
    private float right;
    private float bottom;
    private float top;

    public FieldOfView(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() { return left; }
    public float getRight() { return right; }
    public float getBottom() { return bottom; }
    public float getTop() { return top; }
}
