// Stand-in for the Google VR SDK's com.google.vr.sdk.base.Viewport (not served by any registry).
// One eye's rectangle in the frame buffer, in pixels.
package com.google.vr.sdk.base;

public class Viewport {

    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
