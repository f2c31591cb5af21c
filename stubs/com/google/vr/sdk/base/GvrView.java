// Stand-in for the Google VR SDK's com.google.vr.sdk.base.GvrView (not served by any registry).
// A view holding a StereoRenderer. It has no GL thread of its own: whoever plays the GL thread (the
// engine's host or a test) calls drawFrame(), which gives the renderer one stereo frame of a headset
// at rest: onNewFrame once, onDrawEye for the left and then the right eye, onFinishFrame.
package com.google.vr.sdk.base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {

    private static final String TAG = "GvrView";

    // distance between the eyes in metres, and the half angles of each eye's view in degrees
    private static final float INTERPUPILLARY_DISTANCE = 0.064f;
    private static final float HALF_FOV = 45f;

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);
        void onDrawEye(Eye eye);
        void onFinishFrame(Viewport viewport);
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated(EGLConfig config);
        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye;
    private final Eye rightEye;
    private final Viewport fullViewport = new Viewport();

    private int[] eglConfig = {8, 8, 8, 8, 16, 0};
    private int eglContextClientVersion = 1;
    private int multisampling;
    private boolean distortionCorrection;
    private float renderTargetScale = 1f;
    private boolean neckModel;
    private boolean transitionView;
    private boolean asyncReprojection;

    private boolean paused = false;
    private boolean surfaceCreated = false;
    private boolean isShutdown = false;
    private int surfaceWidth;
    private int surfaceHeight;

    public GvrView(Context context) {
        super(context);
        FieldOfView fov = new FieldOfView(HALF_FOV, HALF_FOV, HALF_FOV, HALF_FOV);
        leftEye = new Eye(Eye.LEFT, fov);
        rightEye = new Eye(Eye.RIGHT, fov);
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        eglConfig = new int[]{red, green, blue, alpha, depth, stencil};
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    public void setMultisampling(int samples) {
        multisampling = samples;
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
        distortionCorrection = enabled;
    }

    public void setRenderTargetScale(float scale) {
        renderTargetScale = scale;
    }

    public void setNeckModelEnabled(boolean enabled) {
        neckModel = enabled;
    }

    public void setTransitionViewEnabled(boolean enabled) {
        transitionView = enabled;
    }

    // a phone without a VR compositor: no asynchronous reprojection
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        asyncReprojection = false;
        return asyncReprojection;
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        surfaceCreated = false;
        isShutdown = false;
        Log.d(TAG, "setRenderer GLES" + eglContextClientVersion + " rgba/depth/stencil "
                + eglConfig[0] + eglConfig[1] + eglConfig[2] + eglConfig[3] + "/" + eglConfig[4] + "/" + eglConfig[5]);
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void shutdown() {
        if (isShutdown)
            return;
        isShutdown = true;
        if (renderer != null && surfaceCreated)
            renderer.onRendererShutdown();
        surfaceCreated = false;
    }

    // a headset at rest: the head pose is always the identity, so recentering resets it to the identity
    public void recenterHeadTracker() {
        android.opengl.Matrix.setIdentityM(headTransform.headView, 0);
    }

    // One frame on the calling thread, as the GL thread would run it. Returns false when nothing was drawn
    // (no renderer, paused or shut down).
    public boolean drawFrame() {
        if (renderer == null || paused || isShutdown)
            return false;

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }

        if (!surfaceCreated) {
            renderer.onSurfaceCreated(null);
            surfaceCreated = true;
            surfaceWidth = 0;
        }
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            // one eye's size
            renderer.onSurfaceChanged(width / 2, height);
        }

        leftEye.getViewport().setViewport(0, 0, width / 2, height);
        rightEye.getViewport().setViewport(width / 2, 0, width - width / 2, height);
        fullViewport.setViewport(0, 0, width, height);
        leftEye.setHeadView(headTransform.headView, INTERPUPILLARY_DISTANCE);
        rightEye.setHeadView(headTransform.headView, INTERPUPILLARY_DISTANCE);

        renderer.onNewFrame(headTransform);
        renderer.onDrawEye(leftEye);
        renderer.onDrawEye(rightEye);
        renderer.onFinishFrame(fullViewport);
        return true;
    }
}
