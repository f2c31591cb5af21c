/*
 * Runs per-frame stereo rendering for a GvrView and keeps a world-space VR camera. onNewFrame
 * resets the eye pass counter, loads shaders when flagged and passes head angles to Gradient.
 * onDrawEye then copies each eye's view matrix into VR.EYE_TRANSFORM_MATRIX, with its translation
 * scaled by the model scale, and calls the main renderer. After the second eye it derives the
 * camera position and angles. setVRCameraPosition and setVRCamera write the shared static
 * vrCameraCurrentPos and vrCameraCurrentTheta, which getVRModelViewMatrix and trackVRCamera read.
 * On Oculus devices the frame and eye callbacks do nothing.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

public class StereoRenderer implements GvrView.StereoRenderer {

    public double t0;
    private float prevTheta;
    private float[] angles = new float[4];


    public static float VR_HALF_FOV = 0;
    /**
     * Sentinel meaning no smoothed angle exists yet; the first smoothing pass in trackVRCamera
     * replaces it with the raw angle instead of blending.
     */
    public static float VR_CAMERA_FOLLOW_THETA = -1000000;
    public static float VR_CAMERA_FOLLOW_PHI;
    public static float VR_CAMERA_THETA = 0;
    public static float VR_CAMERA_PHI;

    public static float VR_CAMERA_X;
    public static float VR_CAMERA_Y;
    public static float VR_CAMERA_Z;

    public static boolean VR_CAMERA_SET;

    private static float[] directionOfView = new float[4];

    /**
     * Base world position of the VR camera; trackVRCamera adds the current eye translation to it.
     */
    public static float[] vrCameraCurrentPos = new float[4];
    private static float vrCameraCurrentTheta;

    private static float[] tempMatr0 = new float[16];
    private float[] tempMatr = new float[16];

    public static float HUD_SMOOTH_FACTOR;
    /**
     * NaN means unset; the first setVRCameraPosition call stores its y offset here and later calls
     * leave it alone.
     */
    public static float FIRST_VR_CAMERA_Y = Float.NaN;
    public static String VR_CAMERA_PARENT_ID;
    private static int frameNo;
    private static String TAG = "LeptonVR";
    public static Eye eye;

    public StereoRenderer() {
        prevTheta = 0.f;

    }

    @Override
    public void onNewFrame(HeadTransform transform) {

        if(Lepton.OCULUS_DEVICE) {
            return;
        }

        frameNo++;

        t0 = Lepton.getTime();

        // Starting at -1 makes the increment in onDrawEye give 0 for the first eye and 1 for the
        // second.
        VR.stereoPass = -1;
        Log.e(TAG, "onNewFrame() VR.stereoPass=" + VR.stereoPass);

        if (!VR.shadersLoaded) {
            Shaders.loadPrograms();

            VR.shadersLoaded = true;

            Gradient.release();
        }

        // A swap request copies MODEL_LOADED into MODEL_TO_LOAD and is cleared, so each request is
        // acted on once.
        if(VR.REQUEST_VR_SWAP_TO && VR_Activity.LOAD_ON_SECOND_RESUME == false) {
            LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;
            Log.d(TAG, "onNewFrame requests to load " + LeptonRenderer.MODEL_TO_LOAD);
            VR.REQUEST_VR_SWAP_TO = false;
        }

        if(Gradient.GRADIENT_360) {
            transform.getEulerAngles(angles, 0);

            // Euler angles come in radians; only the first two are converted to degrees and they
            // are passed swapped, with the second negated.
            angles[0] *= 180.0 / Math.PI;
            angles[1] *= 180.0 / Math.PI;

            Gradient.setAngles(-angles[1], angles[0]);

        }


    }

    @Override
    public void onDrawEye(Eye eye) {
        Log.e(TAG, "onDrawEye() VR.stereoPass=" + VR.stereoPass);

        if (!Lepton.OCULUS_DEVICE) {

            // The first eye's left field of view is captured once; setVRCamera does nothing while
            // this is still 0.
            if (VR_HALF_FOV == 0) {
                VR_HALF_FOV = eye.getFov().getLeft();
            }

            this.eye = eye;


            VR.stereoPass++;

            // The translation factor is 1000 / mm: mm = 1000 leaves it unchanged, mm = 10
            // multiplies it by 100, and with no model the factor is 1000.
            float myScale = (Lepton.MODEL == null) ? 1 : Lepton.MODEL.mm;

            System.arraycopy(this.eye.getEyeView(), 0, VR.EYE_TRANSFORM_MATRIX, 0, 16);

            // scale the eye translation by the model scale
            VR.EYE_TRANSFORM_MATRIX[12] *= 1000f / myScale;
            VR.EYE_TRANSFORM_MATRIX[13] *= 1000f / myScale;
            VR.EYE_TRANSFORM_MATRIX[14] *= 1000f / myScale;

            // The main renderer is called once per eye with a null GL argument.
            if (Lepton.renderer != null) {
                LeptonRenderer.setGlobalBufferObject(0, true);
                Lepton.renderer.onDrawFrame(null);
            }

            // run only once because vrCameraCurrentPos is the same for eyes
            if (VR.stereoPass == 1 && (UI.TRACK_VR_CAMERA != UI.Tracking_VR_Camera.OFF || HUD_SMOOTH_FACTOR > 0)) {
                trackVRCamera();
            }
        }
    }

    /**
     * Builds the camera pose from the current eye matrix plus the base position, reports it
     * through trackCamera and updates the smoothed HUD angles.
     */
    public static void trackVRCamera() {

        // we need to remove translations from eye view matrix to get a
        // direction of view in the world coordinate system
        System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, tempMatr0, 0, 16);
        tempMatr0[12] = tempMatr0[13] = tempMatr0[14] = 0;


        // Transforming the forward axis (0,0,-1) by the translation-free matrix gives the world
        // view direction.
        MatrUtil.multiplyByVec3XYZ(directionOfView, tempMatr0, 0, 0, -1);

        VR_CAMERA_X = VR.EYE_TRANSFORM_MATRIX[12] + vrCameraCurrentPos[0];
        VR_CAMERA_Y = VR.EYE_TRANSFORM_MATRIX[13] + vrCameraCurrentPos[1];
        VR_CAMERA_Z = VR.EYE_TRANSFORM_MATRIX[14] + vrCameraCurrentPos[2];
        // Theta is atan2(x, -z) in degrees: direction (0,0,-1) gives 0 and (1,0,0) gives 90. Phi
        // is the elevation from asin(y).
        VR_CAMERA_THETA = (float)((float)Math.atan2(directionOfView[0], -directionOfView[2]) / Math.PI * 180.0);
        VR_CAMERA_PHI = (float)(Math.asin(directionOfView[1]) / Math.PI * 180.0);

        trackCamera();

        if(HUD_SMOOTH_FACTOR > 0) {
            if (VR_CAMERA_FOLLOW_THETA == -1000000) {
                VR_CAMERA_FOLLOW_THETA = VR_CAMERA_THETA;
                VR_CAMERA_FOLLOW_PHI = VR_CAMERA_PHI;
            } else {
                // Exponential smoothing: with factor 0.9, a previous follow value of 0 and a raw
                // theta of 10, the new follow value is 1.0.
                VR_CAMERA_FOLLOW_THETA =
                        VR_CAMERA_FOLLOW_THETA * HUD_SMOOTH_FACTOR +
                        VR_CAMERA_THETA * (1 - HUD_SMOOTH_FACTOR);

                VR_CAMERA_FOLLOW_PHI =
                        VR_CAMERA_FOLLOW_PHI * HUD_SMOOTH_FACTOR +
                        VR_CAMERA_PHI * (1 - HUD_SMOOTH_FACTOR);
            }
        }
    }

    /**
     * Builds a view matrix from a Y rotation by vrCameraCurrentTheta and a translation by the
     * negated base position, leaving out the eye matrix.
     */
    public static void getVRModelViewMatrix(float[] matr) {

        MatrUtil.loadIdentity(matr);

        MatrUtil.rotateYApply(matr, vrCameraCurrentTheta);

        MatrUtil.translateApply(matr, -vrCameraCurrentPos[0], -vrCameraCurrentPos[1], -vrCameraCurrentPos[2]);
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

        Log.d(TAG, "StereoRenderer.onSurfaceChanged " + width + "x" + height);

        // Both surface callbacks apply the same rule: shaders are reloaded when Lepton.activity
        // exists, and are otherwise treated as already loaded.
        if(!VR_Activity.VR_ONLY_MODE) { // call from the Lepton Activity
            if (Lepton.activity != null) {
                VR.shadersLoaded = false;
            } else { // it's the second time
                VR.shadersLoaded = true;
            }
        }

    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        Log.d(TAG, "StereoRenderer.onSurfaceCreated ");

        if(!VR_Activity.VR_ONLY_MODE) { // call from the Lepton Activity
            if (Lepton.activity != null) {
                VR.shadersLoaded = false;
            } else { // it's the second time

                VR.shadersLoaded = true;
            }
        }
    }

    @Override
    public void onRendererShutdown() {
        Log.d(TAG, "StereoRenderer.onRendererShutdown");
        eye = null;
        // Clearing the flag makes the next onNewFrame load the shader programs again.
        VR.shadersLoaded = false;
    }

    /**
     * Fires a UI event with Z and theta negated. ONCE mode turns itself OFF after one event, while
     * ON keeps reporting every frame.
     */
    public static void trackCamera() {

        if(UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ONCE ||
                UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ON) {
            UI.fireEvent("trackVRCamera(" +
                    StereoRenderer.VR_CAMERA_X + "," +
                    StereoRenderer.VR_CAMERA_Y + "," +
                    -StereoRenderer.VR_CAMERA_Z + "," +
                    -StereoRenderer.VR_CAMERA_THETA + "," +
                    StereoRenderer.VR_CAMERA_PHI + ")");

            if(UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ONCE) UI.TRACK_VR_CAMERA = UI.Tracking_VR_Camera.OFF;
        }
    }

    // lepton.setVRCameraPosition(obj, x, y, z, theta)
    public static void setVRCameraPosition(String[] data) {
        // Expects at least six entries, using indices 1 to 5 for parent id, x, y, z and theta; a
        // shorter array throws before any checks run.
        Log.w(TAG, "***** setVRCameraPosition " + data[1] + " " + data[2] + " " + data[3] + " " + data[4] + " theta=" + data[5]);

        LeptonObject obj;
        VR_CAMERA_PARENT_ID = data[1];

        // "scene" selects the scene root; any other id is looked up in Lepton.MODEL, which must
        // then be non-null.
        if(VR_CAMERA_PARENT_ID.equals("scene")) obj = Lepton.SCENE;
        else obj = Lepton.MODEL.objects.get(VR_CAMERA_PARENT_ID);

        if(obj == null) {
            UI.printError("Object " + VR_CAMERA_PARENT_ID + " not found for lepton.setVRCameraPosition");
            return;
        }
        // offset of the camera relative to the object
        float x=0,y=0,z=0;

        try {
            // "undefined" keeps the offset at 0 and theta at its previous value; a parse failure
            // returns before any position changes.
            if(!data[2].equals("undefined")) x = Float.parseFloat(data[2]);
            if(!data[3].equals("undefined")) y = Float.parseFloat(data[3]);
            if(!data[4].equals("undefined")) z = Float.parseFloat(data[4]);
            if(!data[5].equals("undefined")) vrCameraCurrentTheta = Float.parseFloat(data[5]);
        } catch(Exception e) {
            UI.printError("Invalid argument of lepton.setVRCameraPosition");
            return;
        }

        if(Float.isNaN(FIRST_VR_CAMERA_Y)) FIRST_VR_CAMERA_Y = y;


        obj.recalcWorldTransform(tempMatr0);

        // real position in space of a camera: world position of a node + offset
        float[] camWorldPos = new float[4];


        // Transforming the origin yields the object's world translation.
        MatrUtil.multiplyByVec3XYZ(camWorldPos, tempMatr0,0f,0f,0f);

        vrCameraCurrentPos[0] = camWorldPos[0] + x;
        vrCameraCurrentPos[1] = camWorldPos[1] + y;
        vrCameraCurrentPos[2] = camWorldPos[2] + z;


        // Subtracting the current eye translation means trackVRCamera, which adds it back, places
        // the camera at the target. On Oculus a rotated horizontal offset is added instead.
        if(!VR.PRODUCT_TOUR_MODE) {
            if(!Lepton.OCULUS_DEVICE) {
                vrCameraCurrentPos[0] -= VR.EYE_TRANSFORM_MATRIX[12];
                vrCameraCurrentPos[1] -= VR.EYE_TRANSFORM_MATRIX[13];
                vrCameraCurrentPos[2] -= VR.EYE_TRANSFORM_MATRIX[14];
            } else {
                adjustVRCameraXZ(vrCameraCurrentPos);
            }
        }

        if(Lepton.VR_CLIENT && Lepton.POINT_LIGHTS_AUTO) {
            PointLights.resetAuto();
        }
    }

    public static void setVRCamera() {
        if(VR_HALF_FOV == 0) return;

        LeptonView cam = LeptonView.CAMERA;

        // Rescales the distance so the target fills the VR field of view as it did the camera's:
        // with fov 90 and half FOV 45 both tangents are 1, so dist = 2 × cam.dist.
        float dist = (float)(cam.dist * 2f * Math.tan(cam.fov/2f * Math.PI/180.0) / Math.tan(VR_HALF_FOV * Math.PI/180.0));

        // Places the camera on a sphere of radius dist around the camera target, using theta for
        // heading and phi for elevation.
        vrCameraCurrentPos[0] = (float)(cam.x + Math.sin(cam.theta * Math.PI/180f) * ((float)Math.cos(cam.phi * Math.PI/180f) * dist));
        vrCameraCurrentPos[1] = (float)(cam.y - dist * Math.sin(cam.phi * Math.PI/180f));
        vrCameraCurrentPos[2] = (float)(cam.z + Math.cos(cam.theta * Math.PI/180f) * ((float)Math.cos(cam.phi * Math.PI/180f) * dist));
        vrCameraCurrentTheta = -cam.theta;

        VR_CAMERA_SET = true;

        Log.w(TAG, "********** setVRCamera called " + vrCameraCurrentPos[0] + " " + vrCameraCurrentPos[1] + " " + vrCameraCurrentPos[2]);

    }

    public static void adjustVRCameraY(float delta) {
        // Delta is scaled by 1000 / mm, the same factor applied to eye translations.
        vrCameraCurrentPos[1] += delta * 1000f/Lepton.MODEL.mm;
    }

    /**
     * Takes the length of the eye's horizontal translation and rotates its direction by the
     * inverse eye rotation. It then flattens the result onto XZ, renormalizes it and adds it to
     * camPos at the original length.
     */
    public static void adjustVRCameraXZ(float[] camPos) {
        float dX = VR.EYE_TRANSFORM_MATRIX[12];
        float dZ = VR.EYE_TRANSFORM_MATRIX[14];

        float[] rotMatrix = new float[16];
        System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, rotMatrix, 0, 16);
        // Only the rotation part of the inverse is kept, because its translation is zeroed next.
        MatrUtil.inverse(tempMatr0, rotMatrix);

        System.arraycopy(tempMatr0, 0, rotMatrix, 0, 16);
        rotMatrix[12] = rotMatrix[13] = rotMatrix[14] = 0f;

        float[] originalVector = new float[]{dX, 0f, dZ};
        float originalVectorLength = MatrUtil.vec3Length(originalVector);

        float[] modifiedVector = new float[3];

        float[] normOriginal = new float[3];
        MatrUtil.vec3Normalize(normOriginal, originalVector);

        MatrUtil.multiplyByVec3(modifiedVector, rotMatrix, normOriginal, 0);
        modifiedVector[1] =0f; // remove Y

        float[] normModified = new float[3];
        MatrUtil.vec3Normalize(normModified, modifiedVector);

        camPos[0] += normModified[0] * originalVectorLength;
        camPos[2] += normModified[2] * originalVectorLength;

    }
}
