/*
 * Builds and configures one GvrView for stereo OpenGL ES 2.0 rendering through a StereoRenderer,
 * and holds static flags and a matrix that other classes read and set. The constructor stores
 * itself in the static thisVR, which shutdown later dereferences, so an instance must exist before
 * shutdown is called. setViewport reads the current eye from StereoRenderer.eye and applies that
 * eye's viewport to GL.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.Viewport;

public class VR {

    /**
     * Sixteen floats hold one 4x4 matrix.
     */
    public static float[] EYE_TRANSFORM_MATRIX = new float[16];
    private static float[] temp = new float[16];

    private static String TAG = "VR";
    public static VR thisVR;
    private Context context;
    private GvrView gvrView;

    public static boolean FINISHED = false;
    public static boolean shadersLoaded = false;
    public static boolean REQUEST_VR_CATALOG = false;
    public static boolean NEVER_SHUTDOWN = false;
    public static boolean RELOAD_SHADERS = false;
    public static boolean ACTIVE = false;
    public static boolean REQUEST_VR_SWAP_BACK = false;
    public static boolean REQUEST_VR_SWAP_TO = false;
    public static boolean AUTO_RECENTER = false;

    public static int stereoPass = 0;
    public static boolean PRODUCT_MODE = false;
    public static boolean PRODUCT_TOUR_MODE = true;
    private static boolean INTERPOLATE_MOTION = false;

    public VR( Context context ) {
        this.context = context;
        thisVR = this;

        // The view is created before initializeGvrView, which calls its setters.
        gvrView = new GvrView(context);
        initializeGvrView();
    }

    public GvrView getGvrView() { return gvrView; }

    public void initializeGvrView() {

        // Requests 8 bits each for red, green, blue and alpha, a 24-bit depth buffer and an 8-bit
        // stencil buffer.
        gvrView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);

        gvrView.setMultisampling( 2 );
        gvrView.setDistortionCorrectionEnabled(true);
        gvrView.setRenderTargetScale(1.0f);
        gvrView.setNeckModelEnabled( true );
        gvrView.setEGLContextClientVersion( 2 );
        gvrView.setRenderer( new StereoRenderer() );

        gvrView.setTransitionViewEnabled( true );
        // Sustained performance mode is requested only when enabling async reprojection returns
        // true, and it uses VR_Activity.activity rather than the stored context.
        if ( gvrView.setAsyncReprojectionEnabled(true) )
            AndroidCompat.setSustainedPerformanceMode( VR_Activity.activity, true);

        gvrView.setBackgroundColor( Color.BLACK );
    }

    public static void setViewport() {
        // Returns without touching GL state until VR is active and the renderer has an eye to
        // draw.
        if (!VR.ACTIVE || StereoRenderer.eye == null)
            return;

        Viewport     viewport = StereoRenderer.eye.getViewport();

        GLES20.glViewport( viewport.x, viewport.y, viewport.width, viewport.height );

        // In VR-only mode the eye's viewport size becomes the renderer's framebuffer size, so a
        // 1280x1440 viewport sets width 1280 and height 1440.
        if ( VR_Activity.VR_ONLY_MODE ) {
            LeptonRenderer.framebufferWidth = viewport.width;
            LeptonRenderer.framebufferHeight = viewport.height;
        }
    }

    public static void shutdown() {
        // When NEVER_SHUTDOWN is set the view keeps running; otherwise thisVR must already be set
        // by the constructor.
        if ( ! NEVER_SHUTDOWN )
            thisVR.gvrView.shutdown();
    }

}
