/*
 * Bridges the Java side of the Oculus Quest VR renderer to native code. create runs native
 * onCreate and starts a render thread that first waits for a surface. Each frame, that thread
 * prepares, fills the shared static transforms array, derives view angles and the interpupillary
 * vector, reads the buttons, then renders and submits. Surface and lifecycle callbacks from the
 * activity flip the flags that this loop polls. The static helpers hand slices of transforms and
 * the button states to renderer and controller code, so they see whatever the loop stored last.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

public class OculusQuestJNI implements Runnable {
    private static String TAG = "Lepton";
    private static boolean destroyed;
    private static boolean surfaceChanged;
    private static int adjustmentSet;
    static int n;
    static double t0;

    private Thread thread;
    private Activity activity;
    private boolean surfaceAvailable = false;

    private static boolean resumed = true;
    private static boolean THREAD_START_ON_RESUME = false;
    public static boolean B_BUTTON_ELEVATES_CAMERA = false;

    public static int framebufferWidth;
    public static int framebufferHeight;

    /**
     * Native getTransforms fills this each frame. As read here, it holds the projection for eye e
     * at e*32 and that eye's view matrix at e*32+16. It also holds the controller orientation
     * matrix at 64, the quaternion at 80 to 83, the position at 84 to 86, and touch X and Y at 87
     * and 88.
     */
    static private float[] transforms = new float[89];
    static private float[] controllerTransform = new float[16];

    public static float xLeft;
    public static float yLeft;
    public static float zLeft;
    public static float dxRight;
    public static float dyRight;
    public static float dzRight;
    private static float[] temp = new float[16];
    private static float[] directionOfView = new float[3];
    public static float[] xOrig = new float[2];
    public static float[] yOrig = new float[2];
    public static float[] zOrig = new float[2];
    public static float[] interpupillaryVector = new float[3];
    /**
     * Filled by getButtonsState. updateController reads indexes 0 to 3 as click, app, home and
     * touching, 4 to choose controllerNo, and 5 and 6 for the camera-raise and restart
     * combinations.
     */
    private static boolean[] buttons = new boolean[7];
    public static int controllerNo;

    public OculusQuestJNI(Activity act) {
        activity = act;
    }

    public void create() {
        Lepton.SHADOW_ENABLED = false;
        Lepton.REFLECTION_ENABLED = false;

        onCreate(activity);

        // The thread runs run(), which blocks until surfaceCreated or surfaceChanged marks the
        // surface available.
        thread = new Thread(this);
        thread.start();
    }

    /** Main rendering thread loop */
    @Override
    public void run() {
        // Wait until surface is available
        while (!surfaceAvailable) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // Native thread setup happens only after a surface exists, and the framebuffer size is
        // queried after that setup.
        appThreadInit();

        framebufferWidth = getFramebufferWidth();
        framebufferHeight = getFramebufferHeight();

        Log.w(TAG, "***** Oculus Quest rendering thread started");
        Log.w(TAG, "***** Framebuffer size: " + framebufferWidth + "x" + framebufferHeight);

        destroyed = false;

        while (!destroyed) {
            if (surfaceAvailable) {
                appThreadPrepare();
                getTransforms(transforms);

                // Subtracts the translation entries of the eye 0 view matrix (offset 16+12) from
                // those of the eye 1 view matrix (offset 48+12).
                interpupillaryVector[0] = transforms[60] - transforms[28];
                interpupillaryVector[1] = transforms[61] - transforms[29];
                interpupillaryVector[2] = transforms[62] - transforms[30];

                // Angles taken from the eye 0 view matrix at offset 16 land in temp, and the
                // second angle is passed on negated.
                MatrUtil.rotationMatrixToEulerAngles(transforms, temp, 16);
                Gradient.setAngles(temp[0], -temp[1]);

                getButtonsState(buttons);

                appThreadRender();
                appThreadSubmit();
            } else {
                // With THREAD_START_ON_RESUME set, the thread exits while the surface is gone,
                // skipping onDestroy, and surfaceChanged starts it again. Otherwise it idles in 50
                // ms steps.
                if (THREAD_START_ON_RESUME)
                    break;
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }

        Log.w(TAG, "***** Oculus Quest rendering thread ended");
        // onDestroy runs only when destroy() ended the loop, not on the THREAD_START_ON_RESUME
        // exit, so native teardown happens on the render thread.
        if (destroyed) {
            OculusQuestJNI.this.onDestroy();
        }
    }

    public void pause() {
        resumed = false;
        OculusQuestJNI.this.onPause();

        // Listeners learn of the headset state through this event string; resume sends the same
        // event with true.
        final String event = "vrHeadsetOn(false,Daydream)";
        Log.e(TAG, "vrHeadset off");
        UI.fireEvent(event);
    }

    public void resume() {
        resumed = true;
        OculusQuestJNI.this.onResume();

        final String event = "vrHeadsetOn(true,Daydream)";
        Log.e(TAG, "vrHeadset on");
        UI.fireEvent(event);
    }

    public void destroy() {
        resumed = false;
        // Setting destroyed ends the render loop at its next check, and native teardown then runs
        // on that thread, not here.
        destroyed = true;

        LeptonTTS.shutdown();
        Bluetooth.stopScan();
        Bluetooth.disconnect();
    }

    public void surfaceCreated(Surface surface) {
        OculusQuestJNI.this.onSurfaceCreated(surface);
        // Signal that surface is available
        surfaceAvailable = true;
    }

    public void surfaceChanged(Surface surface) {
        OculusQuestJNI.this.onSurfaceChanged(surface);
        // Signal that surface is changed
        surfaceAvailable = true;
        surfaceChanged = true;

        if (THREAD_START_ON_RESUME)
            thread.start();
    }

    public void surfaceDestroyed(Surface surface) {
        OculusQuestJNI.this.onSurfaceDestroyed(surface);
        // Clearing the flag stops the render loop from calling the native frame functions until a
        // new surface arrives.
        surfaceAvailable = false;
        Bluetooth.stopScan();
    }

    public void render() {
        Log.w(TAG, "render");
    }

    // ====== Utility functions

    public static void printMatrix(String text, float[] m, int o) {
        // Prints a column-major 4x4 matrix starting at offset o, one row per line, so each line
        // steps through the array by 4.
        Log.d(TAG, text);
        Log.d(TAG, "" + m[o + 0] + " " + m[o + 4] + " " + m[o + 8] + " " + m[o + 12]);
        Log.d(TAG, "" + m[o + 1] + " " + m[o + 5] + " " + m[o + 9] + " " + m[o + 13]);
        Log.d(TAG, "" + m[o + 2] + " " + m[o + 6] + " " + m[o + 10] + " " + m[o + 14]);
        Log.d(TAG, "" + m[o + 3] + " " + m[o + 7] + " " + m[o + 11] + " " + m[o + 15]);
    }

    public static void vibrateController(float s) {
        vibrate(s);
        // VIBRATES is true only for positive durations; 0 or a negative value marks the controller
        // as still.
        ControllerModel.VIBRATES = s > 0 ? true : false;
    }

    // ===== Oculus Quest native calls ===================================

    public native long onCreate(Object o);

    public native long onSurfaceCreated(Object o);

    public native long onSurfaceChanged(Object o);

    public native long onSurfaceDestroyed(Object o);

    public native void appThreadInit();

    public native void appThreadPrepare();

    public native void appThreadRender();

    public native void appThreadSubmit();

    public native void onPause();

    public native void onResume();

    public native void onDestroy();

    public native int getFramebufferWidth();

    public native int getFramebufferHeight();

    public native void getTransforms(float[] transforms);

    public native int getButtonsState(boolean[] buttons);

    public native static void vibrate(float seconds);

    public static void loadPerspective(int eye, float[] projMat, float zNear, float zFar) {
        // Copies the eye's projection (offset 0 or 32), then replaces its depth terms with the
        // OpenGL ones for the caller's planes. For example, zNear 0.1 and zFar 100 give [10] =
        // 100.1/-99.9 ≈ -1.002 and [14] = 20/-99.9 ≈ -0.2002.
        System.arraycopy(transforms, eye * 2 * 4 * 4, projMat, 0, 4 * 4);

        projMat[10] = (zFar + zNear) / (zNear - zFar);
        projMat[14] = (2.0f * zFar * zNear) / (zNear - zFar);
    }

    public static void getControllerPosition(float[] afCurrentControllerPos) {
        afCurrentControllerPos[0] = transforms[84];
        afCurrentControllerPos[1] = transforms[85];
        afCurrentControllerPos[2] = transforms[86];
    }

    public static void getControllerOrientation(float[] controllerMat) {
        System.arraycopy(transforms, 4 * 4 * 4, controllerMat, 0, 4 * 4);
    }

    public static void updateController(VR_Controller.GenericController controller) {
        controller.clickButtonState = buttons[0];
        controller.appButtonState = buttons[1];
        controller.homeButtonState = buttons[2];
        controller.isTouching = buttons[3];
        controllerNo = buttons[4] ? 0 : 1;
        System.arraycopy(transforms, 80, controller.orientationQuaternionOculus, 0, 4);
        controller.oculusTouchX = transforms[87];
        controller.oculusTouchY = transforms[88];

        if (Lepton.APP_NAME.equals("LeptonVR") || B_BUTTON_ELEVATES_CAMERA) {
            if (Lepton.VR_CLIENT) {
                // While buttons[6] is held without buttons[5], the press is remembered. On the
                // first call after that state ends, the camera is raised by 1.0 once, so holding
                // the button does not repeat the raise.
                if (!buttons[5] && buttons[6])
                    BButtonPressed = true;
                else {
                    if (BButtonPressed)
                        StereoRenderer.adjustVRCameraY(1.0f);
                    BButtonPressed = false;
                }
            }
        }

        if (Lepton.VR_CLIENT && buttons[5] && buttons[6]) {
            double time = Lepton.getTime();
            // A_B_time is 0 when idle, holds the start time while buttons 5 and 6 are both held,
            // and is -1 once the restart has fired. The -1 value blocks repeats until the pair is
            // released and it returns to 0. A restart fires when the hold exceeds 5 units of
            // Lepton.getTime.
            if (A_B_time != -1) {
                if (A_B_time == 0) {
                    A_B_time = time;
                } else if (time - A_B_time > 5) {
                    A_B_time = -1;
                    OculusQuestJNI.hardRestart(true);
                }
            }
        } else
            A_B_time = 0;
    }

    private static boolean BButtonPressed;
    private static double A_B_time;

    public static void renderStatic(int eyeID) {
        // Only eye IDs 0 and 1 have matrices in transforms, so larger IDs draw nothing.
        if (eyeID > 1)
            return;

        StereoRenderer.VR_HALF_FOV = 90f;

        LeptonRenderer.framebufferWidth = framebufferWidth;
        LeptonRenderer.framebufferHeight = framebufferHeight;

        GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight);
        LeptonRenderer.TOOLBAR_HEIGHT = 0;
        VR.stereoPass = eyeID;

        System.arraycopy(transforms, eyeID * 2 * 4 * 4 + 1 * 4 * 4, VR.EYE_TRANSFORM_MATRIX, 0, 4 * 4);

        // The view translation is multiplied by 1000 divided by the loaded model's mm, or by 1000
        // when no model is loaded. For example, mm 10 gives a scale of 100, turning 0.032 into
        // 3.2.
        float scale = 1000f / (Lepton.MODEL == null ? 1 : Lepton.MODEL.mm);

        VR.EYE_TRANSFORM_MATRIX[12] *= scale;
        VR.EYE_TRANSFORM_MATRIX[13] *= scale;
        VR.EYE_TRANSFORM_MATRIX[14] *= scale;

        // Camera tracking runs only on pass 1, so at most once per stereo frame, and not while
        // paused.
        if (resumed && VR.stereoPass == 1
                && (UI.TRACK_VR_CAMERA != UI.Tracking_VR_Camera.OFF || StereoRenderer.HUD_SMOOTH_FACTOR > 0))
            StereoRenderer.trackVRCamera();

        Lepton.renderer.drawFrame(null);
        // Stores the time after this draw, in microseconds.
        t0 = System.nanoTime() / 1000;
    }

    /**
     * Unloads the model and sets the flags so the Bluetooth initial menu shows again; with forget
     * set, the last connected device is also cleared.
     */
    public static void hardRestart(boolean forget) {
        Log.e(TAG, "***** Hard restart the app!");
        LeptonRenderer.unload3DModel();

        Lepton.BLUETOOTH_ENABLED = true;
        LeptonVRImage.menuInitialCameraDist = 0;
        Bluetooth.SHOW_INIT_MENU = true;

        if (forget)
            Bluetooth.LAST_CONNECTED_DEVICE = "";
    }
}
