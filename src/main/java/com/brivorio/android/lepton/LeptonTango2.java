/*
 * Connects a Tango depth and color camera, samples point clouds until the distance to a surface
 * ahead of the device holds steady, then anchors the loaded 3D model at that surface and draws the
 * live camera image behind it. activate() creates a Tango with this object as its Runnable. run()
 * then configures and connects the service, reads the color intrinsics and sets ACTIVATED. While
 * INITIALIZING or REPOSITIONING, onPointCloudAvailable feeds getDistance and isZStable, and a
 * stable reading calls setModelPosition to fix the model's world anchor from the current pose. On
 * the GL thread, renderTexture pulls new frames through updateTexture, which also refreshes the
 * pose, and getModelViewMatrix builds the model matrix from that pose. Tango callback threads hand
 * work to the GL thread through the atomic bitmapChanged and depthmapChanged flags.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoErrorException;
import com.google.atap.tangoservice.TangoEvent;
import com.google.atap.tangoservice.TangoOutOfDateException;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.TangoTextureCameraPreview;
import com.projecttango.tangosupport.TangoSupport;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lepton interface to Google Tango(tm) depth camera
 *
 */

public class LeptonTango2 extends Tango.TangoUpdateCallback implements LeptonTangoInt, Runnable {

	static String TAG="LeptonTango2";

    /**
     * Null when construction failed in the constructor; activate() replaces it with a new instance
     * on every activation, and run() and configure() use it without a null check.
     */
    private Tango tango;
    /**
     * Color camera intrinsics read in run(); the projection, field of view and depth upsampling
     * size all depend on it, so it is null until run() has completed.
     */
    private TangoCameraIntrinsics intrinsics;

    // Model base is the center of the model's floor bounds
    private float modelBaseX;
    /**
     * Unlike X and Z, the Y base is the floor's minimum Y (FLOOR_MIN_Y), not a center.
     */
    private float modelBaseY;
    private float modelBaseZ;

    /**
     * Base computed at a fresh placement only; adjustModelBase snaps back to these values when the
     * visible floor center matches them exactly.
     */
    private float origModelBaseX;
    private float origModelBaseY;
    private float origModelBaseZ;

    /**
     * Targets that adjustModelBase blends the current base toward; Y is always copied from the
     * current base, so only X and Z move.
     */
    private float desiredModelBaseX;
    private float desiredModelBaseY;
    private float desiredModelBaseZ;

    // Delay after activation before point clouds are used
    private final double ACTIVATION_TIME = 2.0;
  
    /**
     * Point clouds are ignored for ACTIVATION_TIME seconds after this; set on connect and again by
     * reposition().
     */
    private double startActivationTime;
    
    private final double NO_POINTCLOUD_TIME = 5.0; 

    // Time to sample distances before checking that they are stable
    private final double GAZING_TIME = 1.0;
    /**
     * Zero means no gazing window is open; isZStable opens one on its next call, and clouds with
     * too few usable points reset it to zero.
     */
    private double startInitializingTime;

    /**
     * Fade-in length in seconds after placement; enable() overwrites it from the
     * "ar-model-appearance-time" UI property.
     */
    public static double MODEL_APPEARANCE_TIME = 1.5;
    /**
     * Set at placement; onFrameAvailable drives the scene alpha until MODEL_APPEARANCE_TIME + 0.1
     * s after it.
     */
    public static double startModelAppearanceTime;
    /**
     * Set when activation starts and cleared to zero by the first camera frame and by
     * deactivate().
     */
    public static double startModelDisappearanceTime;

    /**
     * When true, getModelViewMatrix shrinks the model to 15% right after the anchor translation.
     */
    private boolean MINIFY = false;
    /**
     * Rotations about Y in degrees, added together in getModelViewMatrix; drags go to the part
     * angle when Y adjustment is allowed or after a reposition, and to the scene angle otherwise;
     * animationStarted zeroes the part angle.
     */
    private static float PART_THETA_ROTATION;
    private static float SCENE_THETA_ROTATION;
  
    /**
     * Degrees about Y, applied after ORIGIN_THETA when USE_CAMERA_3D_THETA is true; setViewTheta
     * writes it as given and setCamera3DTheta snaps it to a quarter turn.
     */
    private float CAMERA_3D_THETA = 0;
    private boolean CAMERA_3D_THETA_SET = false;
    private float SAVE_CAMERA_3D_THETA = 0;

    private boolean USE_ANDROID_ROTATION = true;
    
    /**
     * GLOBAL_MIN_Y recorded at a fresh placement; comparing it with the current GLOBAL_MIN_Y tells
     * whether the scene is at its original height, which decides REPOSITION_ORIG and
     * ALLOW_Y_ADJUSTMENT.
     */
    private float ORIG_MIN_Y;
    /**
     * Recomputed on each getModelViewMatrix call; when true, dXdY moves the model vertically and
     * turns the part angle.
     */
    private static boolean ALLOW_Y_ADJUSTMENT;
    private static boolean USE_CAMERA_3D_THETA = true;
    /**
     * ACTIVATED becomes true at the end of run(). INITIALIZING lasts from enable()/activate()
     * until the first stable distance. REPOSITIONING lasts from reposition() until the next stable
     * distance.
     */
    private boolean ACTIVATED = false;
    private boolean INITIALIZING = false;
    private boolean REPOSITIONING = false;
    /**
     * REPOSITION_ORIG means the reposition began at the original scene height.
     * REPOSITION_ORIG_SAVED keeps repeated repositions from overwriting the first saved placement.
     * REPOSITIONED marks a finished off-original reposition and is cleared by
     * restoreModelPosition.
     */
    private boolean REPOSITION_ORIG = false;
    private boolean REPOSITION_ORIG_SAVED = false;
    private boolean REPOSITIONED = false;
    /**
     * Frame countdown; animationEnded sets it to 5, and each getModelViewMatrix call while it is
     * positive refits the base, recomputes min Y and decrements it.
     */
    private int RECALC_MIN_Y = 0;
    
    /**
     * Reflection and shadow flags captured by enable() before switching them off; deactivate()
     * writes them back.
     */
    private boolean savedReflection;
    private boolean savedShadow;
    
    // Timestamp for the last camera frame (obtained from updateTexture)
    private double lastFrameTimeStamp;

    // Last known position of camera 
    private TangoPoseData lastFramePose;
    /**
     * Timestamp of the last pose with status code 1; updateTexture only looks up a new pose for
     * frames newer than this.
     */
    private double lastPoseTimeStamp;
    private int currentNumPointCloud;
    /**
     * Reused width*height array for the upsampled depth image; depthBuffer wraps it for the
     * texture upload.
     */
    private float[] db; // depth buffer 
    private int depthFrameNo = 0;
    // Size of our texture
    private int depthWidth, depthHeight;
    private FloatBuffer depthBuffer;

    /**
     * SHOW_DISTANCE turns the debug overlay on; SHOW_DISTANCE_DIV records whether its div has been
     * added to the page, so it is added and removed only once.
     */
    private boolean SHOW_DISTANCE = false;
    private boolean SHOW_DISTANCE_DIV = false;

    /**
     * Records whether sightDiv is in the page; it guards adding the sight, removing it and
     * recoloring it.
     */
    private boolean SHOW_SIGHT = false;
    
	// sight circle geometry
    private int sightX0, sightCX, sightCY, sightR, sightStrokeWidth;
    private String sightColor;

    private boolean Z_AVERAGING = false;
    /**
     * Allowed spread of Z samples relative to their center; at 1.0 m every sample must lie within
     * 15 mm of each other.
     */
    private float Z_ACCURACY = 0.015f;
    
    /**
     * The current values hold the device position from the latest pose. The init values hold the
     * mean surface point near the view axis in camera coordinates, with Y negated and Z as
     * positive depth.
     */
    private float currentCameraX;
    private float currentCameraY;
    private float currentCameraZ;
    private float initCameraX;
    private float initCameraY;
    private float initCameraZ;

    /**
     * Vertical offset from drags, subtracted together with modelBaseY; cleared at placement, on
     * restore and when the base snaps back to its original values.
     */
    private float modelBaseYAdjustment;
    private float minBaseYAdjustment;
    /**
     * AR_SCALE * MODEL.mm / 1000, used to turn meters into model units; with AR_SCALE 1 and mm 10
     * it is 0.01, so a 0.5 m offset becomes 50 units.
     */
    private float modelScale;
    /**
     * World position of the anchor point on the surface, computed in setModelPosition from the
     * camera-frame surface point and the pose.
     */
    private float[] initialModelPosition = new float[3];
    
    /**
     * Snapshot taken by saveModelPosition so restoreModelPosition can undo a reposition.
     */
    private float savedModelBaseX, savedModelBaseY, savedModelBaseZ;
    private float[] savedInitialModelPosition = new float[3];
    /**
     * Heading in degrees about Y of the camera's rotated Z axis at placement; getModelViewMatrix
     * rotates by its negative.
     */
    private float ORIGIN_THETA = 0;
    private float DIST_TO_SURFACE;
    private float savedORIGIN_THETA;
    private float savedDIST_TO_SURFACE;
    private float savedInitCameraX, savedInitCameraY, savedInitCameraZ; 
    
 
    /**
     * Latest device rotation quaternion, written by updateTexture and getCurrentPose and read by
     * every method that builds a rotation matrix.
     */
    private float[] currentQuat = new float[4];
    /**
     * Scratch arrays shared by several methods; each call overwrites what the previous one left in
     * them.
     */
    private float[] temp = new float[16];
    private float[] temp1 = new float[16];
    private float[] tempvec = new float[3];
    private int androidRotation = 0;

    // Maximum angle (degrees) from the view axis for points used to measure the distance
    private final float MIN_ANGLE = 1.5f; 
    /**
     * Sine of 1.5 degrees, about 0.02618; at 2 m depth, getDistance keeps points within about 5.2
     * cm of the axis.
     */
    private final float SIN_MIN_ANGLE = (float) Math.sin(1.5f*(float)Math.PI/180.0f);
    
    /**
     * Vertical field of view from the intrinsics, used by dXdY to turn drags into vertical motion.
     */
    private double verticalFOV_DEG;

    /**
     * Depth samples and point counts gathered by isZStable. indexZs is the write position; maxZs
     * stays 0 while the window is filling and then holds the sample count, making the arrays a
     * ring.
     */
    private float[] zs = new float[1024];
    private int[] numzs = new int[1024];
    private int indexZs=0, maxZs=0;
    
    private int cameraId;
    /**
     * Count of near-axis points from the last getDistance call; zero turns the sight red and fewer
     * than four turns it yellow.
     */
    private int numPoints;
    
    /**
     * GL object names shared across instances; -1 means not yet generated, and glIsTexture also
     * catches names lost with a GL context.
     */
    private static int[] tangoTexID = new int[]{-1};
    private static int[] tangoDepthTexID = new int[]{-1};
    private static int[] vboID = new int[]{-1};
    /**
     * Framebuffer width/height captured in run(); below 1 means portrait in dXdY.
     */
    private float aspectRatio;
    /**
     * Set on Tango callback threads and consumed with getAndSet on the GL thread, so each frame or
     * depth map is uploaded at most once.
     */
    static private AtomicBoolean bitmapChanged = new AtomicBoolean();
    static private AtomicBoolean depthmapChanged = new AtomicBoolean();

    /**
     * Number of showDistance calls in the current second, shown and reset when the second changes.
     */
    private int VFPS=0;
    private int lastSec=0;

    /**
     * CAMERA_CONNECTED makes the camera-to-texture connection happen once per activation.
     * depthTextureLoaded switches depth uploads from a full allocation to sub-image updates.
     * deactivate() clears both.
     */
    private boolean CAMERA_CONNECTED=false;
    private boolean ANIMATION_STARTED = false;
    private boolean depthTextureLoaded = false;

    private double sceneAlpha;
 
    private final float[] unitVectorX = new float[]{1f, 0f, 0f};
    private final float[] unitVectorY = new float[]{0f, 1f, 0f};
    private final float[] unitVectorZ = new float[]{0f, 0f, 1f};
    /**
     * Screen drag vector fed through the device rotation in dXdY.
     */
    private final float[] dXdYVector = new float[]{0f,0f,0f};

    /**
     * AR_SCALE is the current scale, interpolated from AR_INIT_SCALE to AR_TARGET_SCALE over
     * AR_SCALE_ANIMATION_DURATION seconds; a positive scaleAnimationStartTime means
     * getModelViewMatrix must step the animation.
     */
    private static float AR_SCALE=1.0f, AR_INIT_SCALE=1.0f, AR_TARGET_SCALE=1.0f,
                         AR_SCALE_ANIMATION_DURATION=0.0f;
    private static double scaleAnimationStartTime=0.0;
    private final String MSG0 = "Aim at a tabletop and hold steady";
    private final String MSG1 = "Aim at the floor and hold steady";
    private final String MSG2 = "Please try moving back or turning on more lights";

    /**
     * The first 18 floats are six xyz vertices forming two triangles over the screen, and the last
     * 12 are their uv coordinates; renderTexture points attribute 1 at byte 72 to reach them.
     */
    public static float fullScreenQuadLandscape[] = {
        -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, // vertex positions
        1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f,
        0, 0, 0, 1, 1, 1, // texture coordinates
        0, 0, 1, 1, 1, 0
    };
    /**
     * Same positions as the landscape quad, but with texture coordinates that map the image a
     * quarter turn around for portrait.
     */
    public static float fullScreenQuadPortrait[] = {
        -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, // vertex positions
        1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f,
        1, 0, 0, 0, 0, 1, // texture coordinates
        1, 0, 0, 1, 1, 1
    };
    
    /**
     * Creates a Tango without a ready callback; any creation failure, including missing native
     * libraries, is logged and leaves tango null.
     */
    public LeptonTango2 () {
        try {
            tango = new Tango(Lepton.activity, null);
        } catch (TangoOutOfDateException e) {
            Log.e(TAG, "Tango Core out of date", e);
            tango = null;
        } catch (TangoErrorException e) {
            tango = null;
            Log.e(TAG, "Tango exception on creation", e);
        } catch (java.lang.UnsatisfiedLinkError e) {
            tango = null;
            Log.e(TAG, "Tango libraries not found", e);
        }
    }
    // ============= Scale and Pan Functions ==============

    public static void setScaleAR(float scale, float duration) {
        Log.d(TAG, "***** setScaleAR "+scale+" "+duration);
        // Non-positive scales are rejected and leave the current animation untouched.
        if(scale<=0) {
            Log.e(TAG, "Error: Invalid scale "+scale+" in setScaleAR()");
            return;
        }
        // Immediate change: the start time is still set, so the next getModelViewMatrix runs
        // animateScaleAR, which sees zero duration, keeps the target and recomputes modelScale.
        if(duration<=0) {
            AR_SCALE=scale;
            AR_TARGET_SCALE=scale;
            AR_SCALE_ANIMATION_DURATION=0.0f;
            scaleAnimationStartTime=Lepton.getTime();
        } else {
            AR_SCALE_ANIMATION_DURATION=duration;
            AR_TARGET_SCALE=scale;
            // Animation starts from whatever scale is current, so a change issued mid-animation
            // continues smoothly.
            AR_INIT_SCALE=AR_SCALE;
            double time=Lepton.getTime();
            scaleAnimationStartTime=time;
        }
    }

    /**
     * Sets the scale back to 1 and cancels any animation; modelScale and AR_TARGET_SCALE keep
     * their values until the next animation step or run().
     */
    public static void resetScaleAR() {
        Log.w(TAG, "***** resetScaleAR");
        AR_SCALE=1.0f;
        scaleAnimationStartTime=0.0f;     
    }

    /**
     * Linear interpolation from the initial to the target scale; with init 1, target 3, duration 2
     * s and 0.5 s elapsed, the ratio is 0.25 and the scale is 1.5. Once the duration has passed,
     * the target is applied and the animation is cleared.
     */
    private void animateScaleAR() {
        double time=Lepton.getTime();
        if(time-scaleAnimationStartTime>=AR_SCALE_ANIMATION_DURATION) {
            AR_SCALE=AR_TARGET_SCALE;
            scaleAnimationStartTime=0;
        }else{
            float ratio=(float)(time-scaleAnimationStartTime)/AR_SCALE_ANIMATION_DURATION;
            AR_SCALE=(1.0f-ratio)*AR_INIT_SCALE+ratio*AR_TARGET_SCALE;
        }
        modelScale=AR_SCALE*Lepton.MODEL.mm/1000.0f;        
    }


    // =============== Provide basic model manipulation ================

    public synchronized void enable (boolean toggle) {
        Log.d(TAG, "LeptonTango enable "+toggle);
        // Enabling needs a model. Reflection and shadow are saved and switched off for the AR
        // session, and the guard keeps a second enable from restarting activation that is still
        // initializing.
        if (toggle) {
            // we can only enable if we have a model in place
            if (Lepton.MODEL == null) return;

            MODEL_APPEARANCE_TIME = UI.getFloatProp("ar-model-appearance-time", 1.5f);

            if (!ACTIVATED && !INITIALIZING){ // Don't reinitialize if already initializing
                savedReflection = Lepton.REFLECTION_ENABLED;
                Lepton.REFLECTION_ENABLED = false;
                savedShadow = Lepton.SHADOW_ENABLED;
                Lepton.SHADOW_ENABLED = false;
                INITIALIZING = true;    // enter transient mode (camera starting up and initializing)
                activate();
            }
        } else {
            // Disabling only tears down a fully activated session; calls made while still
            // initializing do nothing here.
            if (ACTIVATED) deactivate(false, false);
        }
    }

    // Call this to re-init the 0,0 point of the point cloud to resume if drift
    public void reposition() {
        // Only valid once placement has been active; the same stability check then runs again in
        // onPointCloudAvailable.
        if (!ACTIVATED) return;
        // Refreshes GLOBAL_MIN_Y so the comparison with ORIG_MIN_Y reflects the current scene; a
        // match means the scene is at its original height and setModelPosition will not save the
        // old placement.
        LeptonObject.getMinMaxY(); 
        REPOSITION_ORIG = LeptonRenderer.GLOBAL_MIN_Y==ORIG_MIN_Y;        
        REPOSITIONING=true;
        Log.w(TAG, "REPOSITION_ORIG="+REPOSITION_ORIG);
        showSight();
        // Reset all counters
        startActivationTime = Lepton.getTime();
        startInitializingTime = 0.0;        
        LeptonRenderer.FADE_ALL_ALPHA=0.5f;  // Halve the 3D image alpha
    }

    public void activate() {
        // Starts a session: raises INITIALIZING and shows the sight, then creates a Tango with
        // this object as its Runnable so run() continues the setup. Creation errors are only
        // logged.
        Log.d(TAG, "LeptonTango2.activate() called ACTIVATED="+ACTIVATED);
        if (!ACTIVATED) {
            UI.setSceneStable(false);
            INITIALIZING = true;    // enter transient mode (camera starting up and initializing)
            VideoRecorder.WENT_TO_GALLERY = false;
            showSight();
            startModelDisappearanceTime = Lepton.getTime();
            try {
            	tango = new Tango(Lepton.activity, this);
            } catch (TangoOutOfDateException e) {
            	Log.e(TAG, "Tango Core out of date", e);
            } catch (TangoErrorException e) {
            	Log.e(TAG, "Tango exception", e);
            }
        }
    }

    public void deactivate(boolean fireBack, boolean force) {
        // force runs the teardown even when not activated, as run() does when there is no model;
        // fireBack also sends "systemBack()" to the UI.
        if (ACTIVATED || force) {
            ACTIVATED = false;
            if (fireBack) UI.fireEvent("systemBack()");
            bitmapChanged.set(false);
            depthmapChanged.set(false);
            // Overlays are removed only when the flags say they were added, keeping the flags in
            // step with the page.
            if (SHOW_SIGHT) {
                SHOW_SIGHT = false;
                UI.execute("document.getElementById('body').removeChild(sightDiv);");
            }
            if (SHOW_DISTANCE_DIV) {
                UI.execute(
                    "document.getElementById('body').removeChild(showDistanceDiv);"
                );
                SHOW_DISTANCE_DIV = false;
            }
            // Cleared so the next activation reconnects the camera texture and allocates the depth
            // texture afresh.
            CAMERA_CONNECTED = false;
            depthTextureLoaded = false;
            if (tango != null) tango.disconnect();

            // deliver the event only if we were activated (and no sooner!)
            UI.fireEvent("ARFinished");
        }
        // These resets run whether or not the session was activated, so cancelling during
        // initialization also restores reflection, shadow and fade.
        INITIALIZING = false;
        REPOSITIONING = false;
        Lepton.REFLECTION_ENABLED = savedReflection;
        Lepton.SHADOW_ENABLED = savedShadow;
        startModelDisappearanceTime = 0.0;
        LeptonRenderer.FADE_ALL_ALPHA = 1.0f; // Revert to normal fade
    }


    /**
     * Always reports false, whatever the hardware.
     */
    public static boolean isTangoDevice() {
        return false;
    }

    /**
     * Runs as the Runnable given to the Tango constructor in activate(). It connects the service
     * and reads intrinsics and scale, then sets ACTIVATED while INITIALIZING stays true until a
     * stable distance is found.
     */
    @Override
    public void run() {            

        // Support must be initialized before configure() connects, and intrinsics can only be read
        // after the connection.
        TangoSupport.initialize(tango);     
        configure();

        // TODO - Allow enabling Tango without a model
        if (Lepton.MODEL == null) {
            deactivate(false, true);
            return;
        }
        intrinsics = tango.getCameraIntrinsics(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        cameraId = intrinsics.cameraId;

        Log.d(TAG, "CAMERA: "+intrinsics.width+"x"+intrinsics.height+" fx="+intrinsics.fx+" fy="+intrinsics.fy+" cx="+intrinsics.cx+" cy="+intrinsics.cy+" cameraId="+cameraId);

        // Integer height over 2 divided by fy; with height 720 and fy 900, atan(0.4) is 21.8
        // degrees, giving a field of view of about 43.6 degrees.
        verticalFOV_DEG=Math.atan(intrinsics.height/2/intrinsics.fy)*2.0*180.0/Math.PI;
        Log.d(TAG, "verticalFOV="+verticalFOV_DEG);

        startInitializingTime = 0; // Reset this so that the camera pose times test for stable Z
        modelScale = AR_SCALE*Lepton.MODEL.mm/1000.0f;

        Log.d(TAG, "***** Done Activate. Lepton.MODEL.mm="+Lepton.MODEL.mm+" Model scale is "+modelScale+" Model Base="+modelBaseX+" "+modelBaseY+" "+modelBaseZ);

        PART_THETA_ROTATION = 0;
        SCENE_THETA_ROTATION = 0;
        aspectRatio = (float)LeptonRenderer.framebufferWidth/(float)LeptonRenderer.framebufferHeight;

        modelBaseYAdjustment=0;

        // From here frames are drawn, but getModelViewMatrix returns early until placement clears
        // INITIALIZING.
        ACTIVATED=true;

        SHOW_DISTANCE_DIV = false;
        Lepton.TANGO_FRAME_UPDATED.set(false);

        sceneAlpha=0.0;

        // Query a camera frame pose once; the result is not used
        TangoCoordinateFramePair framePair = new TangoCoordinateFramePair(8, 7);
        tango.getPoseAtTime(0.0, framePair);              
    }

    /**
     * Lets a caller replace the reflection flag that deactivate() will restore.
     */
    public void setSavedReflection (boolean saved) {
        savedReflection = saved;
    }

    // ACTIVATED if Tango is on and callbacks are being sent
    public synchronized boolean isActivated() {
        return ACTIVATED;
    }

    // Initializing if Tango is running but not yet working properly
    public synchronized boolean isInitializing() {
        return INITIALIZING;
    }

    /**
     * Sets the camera theta in degrees exactly as given, with no snapping.
     */
    @Override
    public void setViewTheta(float theta) {
        CAMERA_3D_THETA=theta;
    }

    /**
     * Rounds the script's initial theta to the nearest quarter turn, keeping its sign; -130 gives
     * (130+45)/90 = 1.94, truncated to 1, so -90; 44 gives 0. setModelPosition calls this only
     * when USE_CAMERA_3D_THETA is false.
     */
    public void setCamera3DTheta() {
        float theta = LeptonScript.getInitScriptTheta();
        boolean neg = theta<0;
        CAMERA_3D_THETA = (int)((Math.abs(theta)+45)/90)*90;
        if (neg) CAMERA_3D_THETA = -CAMERA_3D_THETA;
        Log.d(TAG, "theta="+theta+" CAMERA_3D_THETA="+CAMERA_3D_THETA);
        CAMERA_3D_THETA_SET = true;
    }

    private void setSightMsg (String msg) {
        if ((Lepton.MODEL!=null) && SHOW_SIGHT) {
            setSightColor("red");
        }
    }

    /**
     * Turns on motion tracking, auto recovery, depth, drift correction and the color camera,
     * connects, and starts the activation clock. The listener is registered with no frame pairs,
     * and updateTexture reads the pose on each camera frame.
     */
    private void configure() {
        Log.d(TAG, "Tango.configure()");
        TangoConfig tangoConfig = tango.getConfig(0);
        tangoConfig.putBoolean("config_enable_motion_tracking", 	true);
        tangoConfig.putBoolean("config_enable_auto_recovery", 	true);

        tangoConfig.putBoolean("config_enable_depth", 			true);

        tangoConfig.putBoolean("config_enable_drift_correction", true);
        tangoConfig.putBoolean("config_enable_color_camera", 	true);
        tangoConfig.putBoolean("config_enable_learning_mode", 	false);
        tangoConfig.putInt("config_depth_mode",	 			    0);

		tango.connect(tangoConfig);
		startActivationTime = Lepton.getTime();
        
		ArrayList<TangoCoordinateFramePair> framePairs = new ArrayList<>();
        try {
            tango.connectListener(framePairs, this);
        } catch (TangoErrorException e) {
            Log.e(TAG, "Listener not connected as Tango already disconnected");
            Log.e(TAG, e.getMessage());
        }

        // Reset all counters
        startInitializingTime = 0.0;
    }

    /**
     * Fills a column-major OpenGL projection from the intrinsics; portrait swaps the x and y
     * terms. With fx 900 and width 1280, mtx[0] is 1.406, and a centered principal point (cx 640)
     * gives mtx[8] = 0. Requires run() to have set intrinsics.
     */
    public void getPerspectiveProjection (float[] mtx, float near, float far, boolean landscape){
        if (landscape) {
            mtx[0] = (float) intrinsics.fx * 2.0f / (float) intrinsics.width;
        } else {
            mtx[0] = (float) intrinsics.fy * 2.0f / (float) intrinsics.height;
        }
        mtx[1] = 0.0f;
        mtx[2] = 0.0f;
        mtx[3] = 0.0f;
        mtx[4] = 0.0f;
        if (landscape) {
            mtx[5] = (float) intrinsics.fy * 2.0f / (float) intrinsics.height;
        } else {
            mtx[5] = (float) intrinsics.fx * 2.0f / (float) intrinsics.width;
        }
        mtx[6] = 0.0f;
        mtx[7] = 0.0f;
        if (landscape) {
            mtx[8] = (float) intrinsics.cx / (float) intrinsics.width * 2.0f - 1.0f;
            mtx[9] = (float) intrinsics.cy / (float) intrinsics.height * 2.0f - 1.0f;
        } else {
            mtx[8] = (float) intrinsics.cy / (float) intrinsics.height * 2.0f - 1.0f;
            mtx[9] = (float) intrinsics.cx / (float) intrinsics.width * 2.0f - 1.0f;
        }
        // Standard near/far depth mapping; mtx[11] = -1 copies -z into w for the perspective
        // divide.
        mtx[10] = -(far + near) / (far - near);
        mtx[11] = -1.0f;
        mtx[12] = 0.0f;
        mtx[13] = 0.0f;
        mtx[14] = (-2.0f * far * near) / (far - near);
        mtx[15] = 0.0f;
    }

    /**
     * Builds the model-view matrix in this order: device rotation, anchor offset from the camera
     * in model units, optional shrink, undoing the placement heading, camera theta, base refit,
     * user rotation, then moving the model base onto the anchor. It does nothing while
     * initializing.
     */
    @Override
    public void getModelViewMatrix() {
        if (INITIALIZING) return;

        // A positive start time means a scale animation is pending; stepping it first keeps
        // modelScale current for the anchor offset below.
        if (scaleAnimationStartTime>0) animateScaleAR();
        getCurrentPose(); // Fill in last known currentCameraZ directly

        Quaternion.getRotationMatrix(Lepton.MODELVIEW_MATRIX, currentQuat, true);

        // first, convert initialModelPosition from world to camera coordinates and get rid of translation
        MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, (initialModelPosition[0]-currentCameraX)/modelScale, (initialModelPosition[1]-currentCameraY)/modelScale, (initialModelPosition[2]-currentCameraZ)/modelScale);

        if (MINIFY) MatrUtil.scaleApply(Lepton.MODELVIEW_MATRIX, 0.15f, 0.15f, 0.15f);

        // rotate model relative to original origin position
        MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -ORIGIN_THETA);
        if(USE_CAMERA_3D_THETA) {
            MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -CAMERA_3D_THETA);
        }

        // adjust model position and rotation based on visible object min and max xyz
        if (Lepton.RUNNING != null || RECALC_MIN_Y>0) adjustModelBase();

        // rotate model by user motion on screen
        MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, SCENE_THETA_ROTATION + PART_THETA_ROTATION);
        // Moves the model's floor center, raised or lowered by the drag adjustment, onto the
        // anchor.
        MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, -modelBaseX, -modelBaseY-modelBaseYAdjustment, -modelBaseZ);

        // Counts down the refit frames started by animationEnded, refreshing GLOBAL_MIN_Y each
        // time.
        if (RECALC_MIN_Y>0) {
            LeptonObject.getMinMaxY(); 
            RECALC_MIN_Y--;
        }
        // Vertical drags are allowed only when the scene has moved off its original minimum Y and
        // no reposition is in effect.
        ALLOW_Y_ADJUSTMENT = (LeptonRenderer.GLOBAL_MIN_Y==ORIG_MIN_Y || REPOSITIONED) ? false : true;

    }

    /**
     * Turns a screen drag into rotation or vertical offset. The drag is scaled by the aspect
     * ratio, rotated by the device orientation, and its x component turns the model 180 degrees
     * per unit. Which angle changes depends on ALLOW_Y_ADJUSTMENT and REPOSITIONED.
     */
    public void dXdY(float dX, float dY){
        Quaternion.getRotationMatrix(temp, currentQuat, false);
        dXdYVector[0] = (aspectRatio<1) ? dX : dX * aspectRatio;
        dXdYVector[1] = -((aspectRatio<1) ? dY/aspectRatio : dY);
        MatrUtil.multiplyByVec3(tempvec, temp, dXdYVector, 0);

        // The vertical step is the view height at the model's horizontal distance: 2·d·tan(FOV/2).
        // At d = 100 units and a 43.6 degree FOV that is 80 units per unit of drag.
        if(ALLOW_Y_ADJUSTMENT) {
            temp[0]=modelBaseX-(initialModelPosition[0]-currentCameraX)/modelScale;
            temp[1]=0f;
            temp[2]=modelBaseZ-(initialModelPosition[2]-currentCameraZ)/modelScale;
            
            double dy = 2.0*MatrUtil.vec3Length(temp)*Math.tan(verticalFOV_DEG/2.0/180.0*Math.PI);
            modelBaseYAdjustment -= tempvec[1]*dy;
            PART_THETA_ROTATION -= tempvec[0]*180.0f;
        } else if (REPOSITIONED) {
            PART_THETA_ROTATION -= tempvec[0]*180.0f;
        } else {
            SCENE_THETA_ROTATION -= tempvec[0]*180.0f;
        }
    }

    /**
     * Each animation starts with no part rotation, and a repositioned placement goes back to the
     * saved one.
     */
    public void animationStarted(){
        PART_THETA_ROTATION = 0;
        if (REPOSITIONED) restoreModelPosition();
    }

    /**
     * Gives five frames of base refitting once the scene settles after an animation.
     */
    public void animationEnded(){
        RECALC_MIN_Y = 5;
    }

    /**
     * Eases the model base toward the center of the visible floor bounds, 20% per frame; with base
     * X 0 and target 10 it goes 2, 3.6, 4.88. An exact match with the original center snaps back
     * instead. It waits while a fade is running, and infinite bounds mean nothing is visible.
     */
    private void adjustModelBase() {

        // Only execute this after the model scale is constant, i.e. animations have ended
        if (LeptonRenderer.FADE_ALL_ALPHA < 1.0f) return;

        // recompute the base (center origin) of the model based on all visible objects
        // this is in camera coordinates
        LeptonObject.getMinMaxXYZ(true);   // get visible objects only and test scene planes
        if (Lepton.FLOOR_MIN_X == Float.POSITIVE_INFINITY) return; 

    	desiredModelBaseX=(Lepton.FLOOR_MIN_X+Lepton.FLOOR_MAX_X)/2;
    	desiredModelBaseY=modelBaseY;
    	desiredModelBaseZ=(Lepton.FLOOR_MIN_Z+Lepton.FLOOR_MAX_Z)/2;

        Log.d(TAG," FLOOR_MIN_X="+Lepton.FLOOR_MIN_X+" FLOOR_MIN_Y="+Lepton.FLOOR_MIN_Y+" FLOOR_MIN_Z="+Lepton.FLOOR_MIN_Z);
        if (desiredModelBaseX == origModelBaseX && desiredModelBaseZ == origModelBaseZ) {
            modelBaseX = origModelBaseX;
            modelBaseY = origModelBaseY;
            modelBaseZ = origModelBaseZ;
            modelBaseYAdjustment = 0;
        } else {
            modelBaseX=modelBaseX*0.8f+desiredModelBaseX*0.19999999f;
            modelBaseY=modelBaseY*0.8f+desiredModelBaseY*0.19999999f;
            modelBaseZ=modelBaseZ*0.8f+desiredModelBaseZ*0.19999999f;
        }
        Log.d(TAG, "***** Adjust Model Base="+modelBaseX+" "+modelBaseY+" "+modelBaseZ);
    }


    /**
     * Captures every value restoreModelPosition needs to undo a reposition: base, anchor, heading,
     * distance and camera-frame surface point.
     */
    private void saveModelPosition(){
        savedModelBaseX = modelBaseX;
        savedModelBaseY = modelBaseY;
        savedModelBaseZ = modelBaseZ;
        for (int i=0;i<3;i++) savedInitialModelPosition[i] = initialModelPosition[i];
        savedORIGIN_THETA = ORIGIN_THETA;
        savedDIST_TO_SURFACE = DIST_TO_SURFACE;

        savedInitCameraX = initCameraX;
        savedInitCameraY = initCameraY;
        savedInitCameraZ = initCameraZ;
        
        Log.d(TAG, "***** Done position save. Model scale is "+modelScale+" Model Base="+modelBaseX+" "+modelBaseY+" "+modelBaseZ);
        Log.d(TAG, "***** initialCameraXYZ = " + initCameraX + " " + initCameraY + " " + initCameraZ);
        Log.d(TAG, "***** initialModelPosition = " + initialModelPosition[0] + " " + initialModelPosition[1] + " " + initialModelPosition[2]);

    }

    /**
     * Does nothing unless a reposition finished away from the original height; the drag offset is
     * cleared and REPOSITIONED is reset.
     */
    private void restoreModelPosition(){
        if (REPOSITIONED) {
            modelBaseX = savedModelBaseX;
            modelBaseY = savedModelBaseY;
            modelBaseZ = savedModelBaseZ;
            for (int i=0;i<3;i++) initialModelPosition[i] = savedInitialModelPosition[i];
            ORIGIN_THETA = savedORIGIN_THETA;
            DIST_TO_SURFACE = savedDIST_TO_SURFACE;

            initCameraX = savedInitCameraX;
            initCameraY = savedInitCameraY;
            initCameraZ = savedInitCameraZ;

            modelBaseYAdjustment = 0;

            REPOSITIONED = false;

            Log.d(TAG, "***** Done position restore. Model scale is "+modelScale+" Model Base="+modelBaseX+" "+modelBaseY+" "+modelBaseZ);
            Log.d(TAG, "***** initialCameraXYZ = " + initCameraX + " " + initCameraY + " " + initCameraZ);
            Log.d(TAG, "***** initialModelPosition = " + initialModelPosition[0] + " " + initialModelPosition[1] + " " + initialModelPosition[2]);
        }
    }

    /**
     * Called once when the distance is stable, both at first placement and at the end of a
     * reposition. It fits the model base to the floor bounds, turns the measured surface point
     * into a world anchor using the current pose, removes the guide overlays and starts the
     * fade-in.
     */
    private void setModelPosition() {
        if (REPOSITIONING) {
            // Only the first reposition away from the original height saves the placement, so
            // later ones can still return to it.
            if (!REPOSITION_ORIG && !REPOSITION_ORIG_SAVED) {
                saveModelPosition();
                REPOSITION_ORIG_SAVED = true;
            }   
            modelBaseYAdjustment=0; 
        } else {
            // A fresh placement records the original scene height and allows a later save.
            ORIG_MIN_Y = LeptonRenderer.GLOBAL_MIN_Y;
            REPOSITION_ORIG_SAVED = false;
        }

        // Transforms are recalculated so the floor bounds read next match the current scene.
        Lepton.SCENE.calculateAllTransforms(true, true);

        // recompute the base (center origin) of the model based on all visible objects
        // this is in camera coordinates
        // TODO - I think this is actually in world coordinates not camera coordinates
        LeptonObject.getMinMaxXYZ(true);
    	modelBaseX=(Lepton.FLOOR_MIN_X+Lepton.FLOOR_MAX_X)/2;
        modelBaseY=Lepton.FLOOR_MIN_Y;
    	modelBaseZ=(Lepton.FLOOR_MIN_Z+Lepton.FLOOR_MAX_Z)/2;
        // Only a fresh placement updates the original base that adjustModelBase snaps back to.
        if (!REPOSITIONING) {
    	   origModelBaseX = modelBaseX;
           origModelBaseY = modelBaseY;
           origModelBaseZ = modelBaseZ;
        }
        Log.d(TAG, "***** Lepton.FLOOR_MIN_Y="+Lepton.FLOOR_MIN_Y);

        getCurrentPose();
        // Surface point in camera coordinates, with the depth sign flipped so it lies ahead of the
        // camera along -Z.
        initialModelPosition[0] = initCameraX;
        initialModelPosition[1] = initCameraY;
        initialModelPosition[2] = -initCameraZ;

        // Tango camera frame is left-handed, Open GL is right-handed; invert z coordinate of camera pose
        // The model stays in right-handed world coordinates
        Quaternion.getRotationMatrix(temp, currentQuat, false);        

        // Convert initial model position into world coordinates
        MatrUtil.multiplyByVec3(tempvec, temp, initialModelPosition, 0);
        // The rotated result lands in tempvec and is copied back; the anchor is now a
        // world-oriented offset from the camera.
        System.arraycopy(tempvec, 0, initialModelPosition, 0, 3);

        // Find the x,z angle from the the 3-D Kaon model origin 
        MatrUtil.multiplyByVec3(tempvec, temp, unitVectorZ, 0);
        // Heading of the rotated camera Z axis in the x-z plane; a rotated axis of (1, 0, 0) gives
        // 90 degrees.
        ORIGIN_THETA = (float)(Math.atan2(tempvec[0], tempvec[2])*180.0/Math.PI);
        // Y component of the rotated Z axis times the measured depth, e.g. 0.7 × 1.2 m = 0.84 m;
        // it is only logged and saved.
        DIST_TO_SURFACE = Math.abs(tempvec[1]*initCameraZ);
        Log.d(TAG, "***** Distance to Floor ="+DIST_TO_SURFACE+" m");

        // Add current camera position in world coordinates
        initialModelPosition[0] += currentCameraX;
        initialModelPosition[1] += currentCameraY;
        initialModelPosition[2] += currentCameraZ;

        Log.d(TAG, "***** Done initializing. Model scale is "+modelScale+" Model Base="+modelBaseX+" "+modelBaseY+" "+modelBaseZ);
        Log.d(TAG, "***** initialCameraXYZ = " + initCameraX + " " + initCameraY + " " + initCameraZ);
        Log.d(TAG, "***** initialModelPosition = " + initialModelPosition[0] + " " + initialModelPosition[1] + " " + initialModelPosition[2]);

        // Remove the estimating distance graphics
        SHOW_SIGHT = false;
        UI.execute("document.getElementById('body').removeChild(sightDiv);");
        if (SHOW_DISTANCE_DIV) {
            UI.execute(
                "document.getElementById('body').removeChild(showDistanceDiv);"
            );
            SHOW_DISTANCE_DIV = false;
        }

       
        // Snaps the camera theta to a quarter turn only when the flag is off; otherwise it keeps
        // the value from setViewTheta.
        if (!USE_CAMERA_3D_THETA) setCamera3DTheta();

		// The fade starts from zero at this time; adjustModelBase stays idle until FADE_ALL_ALPHA
		// is back to 1.
		startModelAppearanceTime = Lepton.getTime();
		LeptonRenderer.FADE_ALL_ALPHA = 0.0f;
    }

    /**
     * Copies the position and rotation out of the last stored pose; before any pose arrives, the
     * previous values are kept.
     */
    private void getCurrentPose() {
    	if( lastFramePose != null) {
    		float[] t=lastFramePose.getTranslationAsFloats(); // Get translation from pose data 
    		currentCameraX = t[0];
            currentCameraY = t[1];
            currentCameraZ = t[2];    
            currentQuat = lastFramePose.getRotationAsFloats();
    	}
    }

    /**
     * Runs on a Tango callback thread. A new color frame only raises bitmapChanged, and the GL
     * thread uploads it in renderTexture; in render-when-dirty mode a redraw is also requested.
     */
    public void onFrameAvailable(int cameraId){
        if (!ACTIVATED) return;
        if (cameraId == TangoCameraIntrinsics.TANGO_CAMERA_COLOR) {
            bitmapChanged.set(true);
            if (Lepton.RENDERMODE == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                Log.e(TAG, "requestRender");
                Lepton.renderer.requestRender();            
            }
        }
        showDistance();  // Update Debug Info

        startModelDisappearanceTime = 0;

        // Drives the fade-in until 0.1 s past the appearance time, e.g. up to 1.6 s after
        // placement for a 1.5 s fade.
        if (ACTIVATED && Lepton.getTime() - startModelAppearanceTime <= MODEL_APPEARANCE_TIME + 0.1) {
            LeptonRenderer.setSceneAlpha(startModelAppearanceTime, 0.0, MODEL_APPEARANCE_TIME, false);
        }
    }

    public void onPointCloudAvailable(TangoPointCloudData pointCloud){
        if(INITIALIZING || REPOSITIONING) {
        	// Point clouds are ignored until ACTIVATION_TIME has passed
        	if (Lepton.getTime()-startActivationTime>=ACTIVATION_TIME) {
        		
                // Fills numPoints and the surface point that the checks below and setModelPosition
                // use.
                getDistance(pointCloud); 

        		// This code ends the initialization process with a suitable point cloud
        		if (LeptonTango2.this.numPoints==0) {
        			// No usable points: red sight and the gazing window restarts.
        			setSightColor("red");
                    startInitializingTime = 0;
        		} else if (Z_AVERAGING || LeptonTango2.this.numPoints>=4) {
        			if(isZStable()) {
        				if(INITIALIZING || REPOSITIONING){
           					setSightColor("Chartreuse");
                        	// The event fires before INITIALIZING is cleared and the model is
                        	// placed.
                        	UI.fireEvent("ARInitialized");
                        	INITIALIZING = false;
                        	setModelPosition();
                            // A reposition that began at the original height does not count as
                            // REPOSITIONED, so drags keep rotating the scene.
                            if (REPOSITIONING && !REPOSITION_ORIG) REPOSITIONED = true;
                        	REPOSITIONING = false;
        				}
        			} else {
        				setSightColor("Chartreuse");
                    }	        				
        		} else {
        			setSightColor("yellow");
                    startInitializingTime = 0;
        		}
                showDistance();
        	}
        } else {
            // After placement, clouds are used only for occlusion: they are upsampled to a depth
            // image at camera resolution using the last pose.
            if (Lepton.REAL_OCCLUSION) {
                int width=intrinsics.width;
                int height=intrinsics.height;
                double before = Lepton.getTime();
                TangoSupport.DepthBuffer upsampled = TangoSupport.upsampleImageNearestNeighbor(
                    pointCloud,
                    width, 
                    height,
                    lastFramePose
                );
                // The array is reallocated only when the camera size changes.
                if (db==null || db.length!=width*height) db = new float[width*height];
                FloatBuffer buffer=upsampled.depths;
                buffer.get(db);
                depthWidth = upsampled.width;
                depthHeight = upsampled.height;
                // Hands the new depth image to the GL thread, which uploads it in renderDepth.
                depthBuffer = FloatBuffer.wrap(db);
                depthmapChanged.set(true);
                Log.d(TAG, "Depth buffer size "+upsampled.width+"x"+upsampled.height+" time="+(Lepton.getTime()-before));
                // Counts pixels with a nonzero depth; 460800 out of 921600 would log 50%.
                int sum=0;
                for (int i=0;i<height;++i) {
                    for (int j=0;j<width;++j) {
                        float z=db[i*width+j];
                        if (z!=0) sum++;
                    }
                }
                Log.d(TAG, "Depth coverage = "+sum*100/(width*height)+"% middle point="+db[height/2*width+width/2]+" num points="+pointCloud.numPoints);
               
            }
        }
    }

    /**
     * Reads four floats per point, of which the first three are x, y and z, and averages the
     * points whose radial distance over depth is below SIN_MIN_ANGLE. Y is negated in the result.
     * With no such point, only Z is zeroed and X and Y keep their old values.
     */
    public void getDistance (TangoPointCloudData pointCloud) {
		FloatBuffer pointCloudBuffer = pointCloud.points;
		currentNumPointCloud=pointCloud.numPoints;
        float sumX=0;
        float sumY=0;
        float sumZ=0;
        int numPositions = 0;
        for (int i=0; i<currentNumPointCloud;i++) {
        	int index = 4 * i; 
        	float x = pointCloudBuffer.get(index);
        	float y = pointCloudBuffer.get(index+1);
        	float z = pointCloudBuffer.get(index+2);
        	float dx=x-0.0f; 
        	float dy=y-0.0f;
        	// Radial distance from the optical axis, which runs through x = y = 0.
        	double r2=Math.sqrt(dx*dx+dy*dy);
        	// Only use points close to the view axis
        	if (r2/z<SIN_MIN_ANGLE) {
        		sumX+=x;
        		sumY+=y;
        		sumZ+=z;
        		numPositions++;
            }
        }
        if(numPositions>0) {
            initCameraX=sumX/numPositions;
            initCameraY=-sumY/numPositions;
    		initCameraZ=sumZ/numPositions;
        } else {
            initCameraZ=0;
        }
		numPoints = numPositions;
    }


    /**
     * Runs three phases. The first call opens the window and returns false. Calls within
     * GAZING_TIME store samples. After that, each call checks whether the sample spread relative
     * to their center is below Z_ACCURACY; if it is not, one sample is replaced by the newest
     * reading, so the window slides.
     */
    private boolean isZStable () {
        Log.d(TAG, "isZStable() called");
        if (startInitializingTime == 0) {
            startInitializingTime = Lepton.getTime();
            indexZs=0;
            maxZs=0;
        } else {
            if(Lepton.getTime()-startInitializingTime<GAZING_TIME) {
                if(Z_AVERAGING) numzs[indexZs]=numPoints;
                // Up to 1024 samples fit in the window.
                zs[indexZs++]=initCameraZ;
            } else {
                float minZ=1000000;
                float maxZ=-1000000;
                float sumZ=0;
                int sum=0;
                // The first check after the window closes freezes the sample count and restarts
                // writing at slot 0.
                if(maxZs==0) {
                    maxZs=indexZs;
                    indexZs=0;
                }
                for (int i=0;i<maxZs;i++) {
                    float z=zs[i];
                    if (z<minZ) minZ=z;
                    if (z>maxZ) maxZ=z;
                    if(Z_AVERAGING) {
                        sumZ+=z*numzs[i];
                        sum+=numzs[i];
                    }
                }
                Log.d(TAG, "isZStable() minZ="+minZ+" maxZ="+maxZ+" sumZ="+sumZ);
                Quaternion.getRotationMatrix(temp, currentQuat, false);
                temp1[0]=0;
                temp1[1]=0;
                temp1[2]=-1f;
                MatrUtil.multiplyByVec3(tempvec, temp, temp1, 0);

                // The latest single reading is kept before initCameraZ is replaced by the
                // aggregate, so it can be stored in the ring if the check fails.
                float measuredZ=initCameraZ;
                if (Z_AVERAGING) {
                    // Mean weighted by each sample's point count; without averaging, the midrange
                    // is used.
                    initCameraZ=sumZ/sum;
                } else {
                    initCameraZ=(minZ+maxZ)/2.0f;  
                }
                // Relative spread test: with samples from 1.00 to 1.01 the center is 1.005 and the
                // spread 0.00995 is below 0.015, so the distance counts as stable and initCameraZ
                // keeps that center.
                if((maxZ-minZ)/initCameraZ < Z_ACCURACY) {
                    Log.d(TAG, "isZStable() returns true samples="+maxZs+" initCameraZ="+initCameraZ);
                    return true;
                } else {
                    zs[indexZs]=measuredZ;
                    indexZs=(indexZs+1)%maxZs;
                }
            }
        }       
        Log.d(TAG, "isZStable() returns false");
        return false;
    }


    /**
     * Debug overlay: the div is created once per activation, and its text is rewritten only when
     * the whole second changes; VFPS counts the calls in between.
     */
    private void showDistance() { 
    	if(!SHOW_DISTANCE) return;
        if (Lepton.MODEL!=null && !SHOW_DISTANCE_DIV) {
            UI.execute(showDistanceJS);
            SHOW_DISTANCE_DIV = true;
        }
        int sec=(int)Lepton.getTime();
        if (sec != lastSec) {
            String html = "Point Cloud: " + currentNumPointCloud + " <br>";
            html += "<br>Dist: " + initCameraZ + " (" + numPoints + ")";
            html += "<br>X: " + currentCameraX;
            html += "<br>Y: " + currentCameraY;
            html += "<br>Z: " + currentCameraZ;
            html += "<br>VFPS: " + VFPS;
            UI.execute("showDistanceDiv.innerHTML='" + html + "';");
            VFPS = 0;
            lastSec = sec;
        }
        VFPS++;
    }

    /**
     * Centers the sight on the canvas in density-independent pixels, with radius 50 and stroke 3;
     * in landscape an offset of 250/scaledDensity is also passed.
     */
    private void showSight() {
    	int d=0;
    	if(Lepton.LAST_ORIENTATION_LANDSCAPE) d=(int) (250.0f/Lepton.scaledDensity);
    	showSight(d, (int) (Lepton.canvasWidth/Lepton.scaledDensity/2), (int) (Lepton.canvasHeight/Lepton.scaledDensity/2), 50, 3);
        setSightColor("red");
    }

    /**
     * Adds the SVG sight only when a model exists and it is not already shown, and remembers its
     * geometry so setSightColor can redraw it.
     */
    private void showSight (
        int x0,
        int cx, 
        int cy, 
        int r, 
        int w
    ) {
        if (Lepton.MODEL!=null && !SHOW_SIGHT) {
            sightX0=x0;
            sightCX=cx;
            sightCY=cy;
            sightR=r;
            sightStrokeWidth=w;
            sightColor = "red";

            UI.execute(
                "var sightDiv = document.createElement('div');"+
                    " sightDiv.style.position = \"absolute\";"+
                    "sightDiv.style.top = \"0px\";"+
                    "sightDiv.style.left = \"0px\";"+
                    "sightDiv.style.width = \"100%\";"+
                    "sightDiv.style.height = \"100%\";" +
                    "sightDiv.innerHTML='"+
                    "<svg width=\"100%\" height=\"100%\"> "+
                    "<circle cx=\""+cx+"\" cy=\""+cy+"\" r=\""+r+
                    "\" stroke=\""+sightColor+"\" stroke-width=\""+w+
                    "\" fill=\"transparent\" /></svg>'; " +
                    "sightDiv.style.visibility=\"visible\";" +
                    "document.getElementById('body').appendChild(sightDiv);"
            );
        
            SHOW_SIGHT=true;
        }
    }

    /**
     * Redraws the circle with the stored geometry and a new stroke color; does nothing while the
     * sight is hidden.
     */
    private void setSightColor (String color) {
        if ((Lepton.MODEL != null) && SHOW_SIGHT) {
            UI.execute(
                "sightDiv.innerHTML='"+
                    "<svg width=\"100%\" height=\"100%\"> "+
                    "<circle cx=\""+sightCX+"\" cy=\""+sightCY+"\" r=\""+sightR+
                    "\" stroke=\""+color +"\" stroke-width=\""+sightStrokeWidth+
                    "\" fill=\"transparent\" /></svg>'; " 
                + "sightDiv.style.visibility=\"visible\";"
            );
            sightColor = color;
        }
    }

    /**
     * Creates the page-global showDistanceDiv that showDistance later fills through innerHTML.
     */
    private static String showDistanceJS = 
            "var showDistanceDiv = document.createElement('div');\r\n" +
            "showDistanceDiv.style.position = 'absolute';\r\n" +
            "showDistanceDiv.style.left = '5%';\r\n" +
            "showDistanceDiv.style.top = '10%';\r\n" +
            "showDistanceDiv.style.width = '20%';\r\n" +
            "showDistanceDiv.style.height = '38%';\r\n" +
            "showDistanceDiv.style.zIndex = '10000';\r\n" +
            "showDistanceDiv.style.opacity = '1.0';\r\n" +
            "showDistanceDiv.style.border = 'thin solid black';\r\n" +
            "showDistanceDiv.style.background = 'white';\r\n" +
            "showDistanceDiv.style.visibility = 'visible';\r\n" +
            "document.getElementById('body').appendChild(showDistanceDiv);\r\n";

    /**
     * Rotates the device X axis by the current pose and measures its angle in the x-y plane, then
     * picks the nearest quarter turn; 90 degrees gives ROTATION_270, and exactly 45 degrees stays
     * at ROTATION_0 because that test comes first.
     */
    @Override
    public int getDisplayRotation() {
        Quaternion.getRotationMatrix(temp, currentQuat, false);
        temp1[0]=1;
        temp1[1]=0;
        temp1[2]=0;
        MatrUtil.multiplyByVec3(tempvec, temp, temp1, 0);
        double dispAngleDefault=(Math.atan2(tempvec[1], tempvec[0])*180/Math.PI);
        int desiredDisplayRotation = Surface.ROTATION_0;
        if(dispAngleDefault <= 45 && dispAngleDefault >= -45) desiredDisplayRotation = Surface.ROTATION_0;
        else if(dispAngleDefault >= 45 && dispAngleDefault <= 135) desiredDisplayRotation = Surface.ROTATION_270;
        else if(dispAngleDefault <= -45 && dispAngleDefault >= -135) desiredDisplayRotation = Surface.ROTATION_90;
        else desiredDisplayRotation = Surface.ROTATION_180;
        return desiredDisplayRotation;
    }

    /**
     * Poses are read on each camera frame in updateTexture instead.
     */
    @Override
    public void onPoseAvailable(TangoPoseData pose) {
    }

    public void onTangoEvent(TangoEvent event) {
        if( (event.eventType==6) ||
               (event.eventType==3) ||
               (event.eventType==5) ||
               (event.eventType==2) ||
               (event.eventType==1) ||
               (event.eventType==4) 
        ) {            

        }
        if(event.eventKey.equals("ColorOverExposed") ||
           event.eventKey.equals("ColorUnderExposed") ||
           event.eventKey.equals("FisheyeOverExposed") ||
           event.eventKey.equals("FisheyeUnderExposed") ) {
            
        }

        if(event.eventKey.equals("TooFewFeaturesTracked")) {
            
        }
    }


    // Call this from OpenGL Thread, ie onSurfaceChanged and onDrawFrame
    public void updateTexture (int texId) {
        LeptonRenderer.checkGLError("updateTexture");
        // Latches the newest camera image into the connected texture and gets its timestamp;
        // nothing happens when not activated.
        if (ACTIVATED) {
            lastFrameTimeStamp = tango.updateTexture(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
            LeptonRenderer.checkGLError("tango.updateTexture");
            
            // A pose is looked up only for frames newer than the last valid pose, so a repeated
            // frame reuses the stored pose.
            if(lastFrameTimeStamp > lastPoseTimeStamp){
            	try {
            		// Device pose in the start-of-service frame, in OpenGL conventions and
            		// adjusted for the display rotation.
            		TangoPoseData poseData = TangoSupport.getPoseAtTime(lastFrameTimeStamp,
                        TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
                        TangoPoseData.COORDINATE_FRAME_DEVICE,
                        TangoSupport.TANGO_SUPPORT_ENGINE_OPENGL,
                        TangoSupport.TANGO_SUPPORT_ENGINE_OPENGL,
                        Lepton.tangoAndroidRotation);
            		// The pose is stored whatever its status; only status code 1 advances the
            		// timestamp and rotation.
            		lastFramePose = poseData;
            		if (poseData.statusCode == 1) {
            			lastPoseTimeStamp = poseData.timestamp;

                        if (lastFramePose != null) {
                            currentQuat = lastFramePose.getRotationAsFloats();
                        }
            		}
            	} catch (TangoErrorException e) {
            		System.err.println(e);
            	}
            }
           

        }
    }

    /**
     * Draws the upsampled depth image with the depth shader on texture unit 9, creating the
     * texture when it is missing. It reuses the quad buffer and attributes that renderTexture set
     * just before calling it.
     */
    public void renderDepth () {
        Log.e(TAG, "Render depth texture depthTextureLoaded="+depthTextureLoaded);

        if(tangoDepthTexID[0]==-1 || !GLES20.glIsTexture(tangoDepthTexID[0])) {
            GLES20.glGenTextures(1, tangoDepthTexID, 0);
            Log.e(TAG, "Render depth texture created "+tangoDepthTexID[0]);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tangoDepthTexID[0]);

            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tangoDepthTexID[0]);

        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        if (depthmapChanged.getAndSet(false)) {
            double t0=Lepton.getTime();
            // After the first full upload, later depth maps overwrite the texture in place with
            // the stored width and height.
            if (depthTextureLoaded) {
                GLES20.glTexSubImage2D (
                    GLES20.GL_TEXTURE_2D, 
                    0, 
                    0, 
                    0, 
                    depthWidth, 
                    depthHeight,
                    GLES20.GL_LUMINANCE,
                    GLES20.GL_FLOAT, 
                    depthBuffer
                );
            } else {
                GLES20.glTexImage2D (
                    GLES20.GL_TEXTURE_2D, // target within active texture
                    0,                    // mip level
                    GLES20.GL_LUMINANCE,  // internal format
                    depthWidth,
                    depthHeight,
                    0,                    // border, must be 0
                    GLES20.GL_LUMINANCE,  // format of texture data as stored in buffer
                    GLES20.GL_FLOAT,      // data type
                    depthBuffer
                );
            }
            Log.w(TAG, "Load float texture "+depthWidth+"x"+depthHeight+" time="+(Lepton.getTime()-t0));
            LeptonRenderer.checkGLError("Float texture");
            depthTextureLoaded = true;
        }
        // Deal with the cold start case where the float texture has not been loaded at all in this activation
        if (!depthTextureLoaded) return;

        Shaders.useProgram(Shaders.TANGO_DEPTH_SHADER);
        // Points the depth shader's sampler at texture unit 9.
        Uniforms.setUniform1i(0, 9);
        Uniforms.setUniform1f(1, 0.5f);
        Uniforms.setUniform1f(2, 4.5f);
     
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

	/**
	 * Draws the camera image as a full-screen quad on texture unit 8, and the depth image after it
	 * when occlusion is on, then restores depth, culling and the main shader. The reflection pass
	 * is skipped once the model is fully faded in.
	 */
	@Override
	public void renderTexture(boolean reflect) {
        if(reflect && LeptonRenderer.FADE_ALL_ALPHA==1.0) return;

        LeptonRenderer.checkGLError("renderTexture 0");

        // Texture and quad buffer are created lazily, so the quad orientation is fixed by the
        // orientation when they were first made.
        if(tangoTexID[0]==-1 || !GLES20.glIsTexture(tangoTexID[0])) {
			GLES20.glGenTextures(1, tangoTexID, 0);
			GLES20.glGenBuffers(1, vboID, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
			if(Lepton.LAST_ORIENTATION_LANDSCAPE) {
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fullScreenQuadLandscape.length * 4, FloatBuffer.wrap(fullScreenQuadLandscape), GLES20.GL_STATIC_DRAW);
            }else{
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fullScreenQuadPortrait.length * 4, FloatBuffer.wrap(fullScreenQuadPortrait), GLES20.GL_STATIC_DRAW);			
            }

			GLES20.glActiveTexture (GLES20.GL_TEXTURE8);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tangoTexID[0]);

			GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}

        GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tangoTexID[0]);
        GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        LeptonRenderer.checkGLError("renderTexture 1");

        // The camera is connected to the texture once per activation.
        if(!CAMERA_CONNECTED){
			  Log.d(TAG, "***** Connect camera "+cameraId+" to texID="+tangoTexID[0]);
              tango.connectTextureId(TangoCameraIntrinsics.TANGO_CAMERA_COLOR, tangoTexID[0]);
              CAMERA_CONNECTED=true;
              bitmapChanged.getAndSet(false); // Skip updating the first frame
        }

        // Consumes the flag set in onFrameAvailable, so each new frame is latched once.
        if(bitmapChanged.getAndSet(false)) {      
            updateTexture(tangoTexID[0]);
        }

        LeptonRenderer.checkGLError("renderTexture 2");

        Shaders.useProgram(Shaders.TANGO_SHADER);

        LeptonRenderer.checkGLError("renderTexture 2.1");

        Uniforms.setUniform1i(0, 8);

        LeptonRenderer.checkGLError("renderTexture 2.2");

        // The reflection pass blends the camera image at the inverse of the fade; a fade of 0.3
        // draws it at 0.7.
        if(reflect) {
            Uniforms.setUniform1f(1, 1.0f-LeptonRenderer.FADE_ALL_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }else{
            Uniforms.setUniform1f(1, 1.0f);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Depth testing is off so the background quad never hides anything; depth writes follow
        // CLEAR_DEPTH_ON_GRAD.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glColorMask(true, true, true, true);

        LeptonRenderer.checkGLError("renderTexture 2.3");
        if (Lepton.CLEAR_DEPTH_ON_GRAD) {
        	GLES20.glDepthMask(false);
        } else {
        	GLES20.glDepthMask(true);            
        }

        LeptonRenderer.checkGLError("renderTexture 3");

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

		GLES20.glEnableVertexAttribArray(0);
		// Positions are three floats per vertex starting at byte 0.
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3*4, 0);
    
		GLES20.glEnableVertexAttribArray(1);
		// Texture coordinates are two floats per vertex and start after the 18 position floats.
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 2*4, 18*4);

		GLES20.glDisableVertexAttribArray(2);

        LeptonMaterial.enableCullFace(false);
       
        LeptonRenderer.checkGLError("renderTexture 4");

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        LeptonRenderer.checkGLError("renderTexture 5");

        if (Lepton.REAL_OCCLUSION) {
            renderDepth();
        }
        
        // GL state is put back to the defaults the main renderer expects.
        LeptonMaterial.enableCullFace(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);

        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);

        LeptonRenderer.checkGLError("renderTexture 6");

        if(reflect) GLES20.glDisable(GLES20.GL_BLEND); 

	}

    public void setSceneAlpha(){}

	/**
	 * The camera image is always drawn as a texture.
	 */
	@Override
	public boolean useTexture() {
		return true;
	}

    @Override
    public void setBitmapChanged(boolean changed) {}

    /**
     * These interface methods return fixed values: null, 0 or false.
     */
    @Override
    public TangoTextureCameraPreview getTangoCameraPreview() {
        return null;
    }  

    @Override
     public float[] getRotationMatrix() {
        return null;
    }

    @Override
    public float getFOV() {
        return 0;
    }

    @Override
    public boolean isBitmapChanged() {
        return false;
    }

}
