/*
 * Runs an ARCore session that places the 3D model on a detected plane and draws the camera feed
 * behind it. enable resumes the session, turns reflection and shadow off and enters the
 * INITIALIZING state. update, run on the GL thread every frame, pulls a frame, refreshes the view
 * and projection matrices and anchors the model where the screen centre hits a tracked plane. It
 * also runs the fade-in through LeptonRenderer.FADE_ALL_ALPHA. The renderer then calls
 * getModelViewMatrix before getWorldTransform, because the latter divides by the modelScale the
 * former computes. deactivate pauses the session, detaches all anchors and restores the saved
 * flags.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.WindowManager;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.List;

// AR session holder for ARCore devices: places the model on a plane found at the screen centre,
// hands the camera projection and the anchored model-view to the renderer, draws the camera image.
public class LeptonARCore {

    static String TAG = "LeptonARCore";

    // keep the model's floor shadow in AR
    public static boolean AR_SHADOW = false;
    // objects can be anchored one by one (enableAR's second flag)
    public static boolean MULTIOBJECT = false;

    /**
     * Fade-in length in seconds, replaced in enable by the ar-model-appearance-time property
     * (default 1.5); the start time is 0 whenever no fade-in is running.
     */
    private double modelAppearanceTime = 1.5;
    private double startModelAppearanceTime;

    private Session session;
    private Frame frame;
    private Camera camera;

    private boolean ACTIVATED = false;      // session running
    private boolean INITIALIZING = false;   // running, model not placed yet
    private boolean REPOSITIONING = false;  // model placed, waiting for a new place
    private String repositionObjID = null;  // object to anchor on its own at the next hit
    /**
     * While ANIMATING is set, getWorldTransform leaves objects at their hierarchy position;
     * animationEnded sets RECALC_MODEL_BASE so the base is measured again once.
     */
    private boolean ANIMATING = false;
    private boolean RECALC_MODEL_BASE = false;

    /**
     * Null until the first plane hit and again after detachAll; getModelViewMatrix and dXdY do
     * nothing while it is null.
     */
    private Anchor modelAnchor;
    /**
     * Values of REFLECTION_ENABLED and SHADOW_ENABLED from before activation; deactivate writes
     * them back only if the session had been activated.
     */
    private boolean savedReflection, savedShadow;

    /**
     * Written by setDisplayGeometry and handed to the session at the next update, because
     * displayChanged stays set until then.
     */
    private int displayRotation, displayWidth, displayHeight;
    private boolean displayChanged = false;

    /**
     * Refreshed only on frames where the camera is tracking, so they keep the last tracked values
     * otherwise.
     */
    private final float[] viewMatrix = new float[16];
    private final float[] projMatrix = new float[16];
    private final float[] anchorMatrix = new float[16];
    private final float[] temp = new float[16];
    private final float[] tempvec = new float[4];

    private float viewTheta = 0;
    private float panX = 0, panZ = 0;    // metres on the plane, in the anchor's frame
    /**
     * Point in model units that getModelViewMatrix moves onto the anchor: footprint centre in X
     * and Z, floor height in Y.
     */
    private float modelBaseX, modelBaseY, modelBaseZ;
    /**
     * Metres per model unit, AR_SCALE * MODEL.mm / 1000; with mm 1 and AR_SCALE 2 it is 0.002, so
     * 1 m of view translation becomes 500 units.
     */
    private float modelScale = 1;

    /**
     * AR_SCALE is the current scale; INIT and TARGET are the endpoints of a linear animation
     * lasting the given duration.
     */
    private float AR_SCALE = 1.0f, AR_INIT_SCALE = 1.0f, AR_TARGET_SCALE = 1.0f,
                  AR_SCALE_ANIMATION_DURATION = 0.0f;
    /**
     * Zero means no scale animation is running.
     */
    private double scaleAnimationStartTime = 0.0;

    /**
     * Static, so every instance shares one camera texture and VBO; -1 until createCameraTexture
     * runs on the GL thread.
     */
    private static int[] cameraTexID = new int[]{-1};
    private static int[] vboID = new int[]{-1};

    // 6 vertices (x,y,z) of the full screen quad, then their display UVs (origin top-left)
    private static final float[] quadPositions = {
        -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f
    };
    /**
     * One UV pair per vertex in the same order as quadPositions, with v = 1 at y = -1, so the
     * origin is top-left.
     */
    private static final float[] quadDisplayUVs = {
        0, 1, 0, 0, 1, 0,
        0, 1, 1, 0, 1, 1
    };
    /**
     * 18 position floats followed by 12 UV floats, uploaded as one buffer; renderTexture reads the
     * UVs at byte offset 72.
     */
    private final float[] quad = new float[30];
    private final FloatBuffer transformedUVs = FloatBuffer.allocate(12);
    private boolean quadChanged = true;

    public static boolean isSupported() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(Lepton.context);
        Log.d(TAG, "ARCore availability " + availability);
        return availability.isSupported();
    }

    /**
     * A failed session leaves session null; enable then reports that AR is unavailable instead of
     * resuming.
     */
    public LeptonARCore() {
        try {
            session = new Session(Lepton.activity);
        } catch (UnavailableException e) {
            Log.e(TAG, "ARCore session not created", e);
            session = null;
        }
        System.arraycopy(quadPositions, 0, quad, 0, 18);
        System.arraycopy(quadDisplayUVs, 0, quad, 18, 12);
    }

    // ============= Lifecycle ==============

    public synchronized void enable(boolean toggle, boolean multiObject) {
        Log.d(TAG, "LeptonARCore enable " + toggle + " multiobject=" + multiObject);
        // Enabling needs a loaded model and a session, and is a no-op while already activated.
        if (toggle) {
            // we can only enable if we have a model in place
            if (Lepton.MODEL == null) return;
            if (session == null) {
                UI.printError("AR is not available on this device");
                return;
            }
            if (ACTIVATED) return;

            MULTIOBJECT = multiObject;
            modelAppearanceTime = UI.getFloatProp("ar-model-appearance-time", 1.5f);

            // Reflection is off during AR; shadow stays on only if AR_SHADOW is set and shadow was
            // on before.
            savedReflection = Lepton.REFLECTION_ENABLED;
            Lepton.REFLECTION_ENABLED = false;
            savedShadow = Lepton.SHADOW_ENABLED;
            Lepton.SHADOW_ENABLED = AR_SHADOW && savedShadow;

            // If resume fails, the saved flags are restored at once and the state stays inactive.
            try {
                session.resume();
            } catch (SecurityException | CameraNotAvailableException e) {
                Log.e(TAG, "ARCore session not resumed", e);
                Lepton.REFLECTION_ENABLED = savedReflection;
                Lepton.SHADOW_ENABLED = savedShadow;
                return;
            }
            UI.setSceneStable(false);
            VideoRecorder.WENT_TO_GALLERY = false;
            // The pan is reset so a new placement starts exactly on the hit point.
            panX = panZ = 0;
            ACTIVATED = true;
            INITIALIZING = true;    // camera running, looking for a plane
        } else {
            if (ACTIVATED) deactivate(false, false);
        }
    }

    /**
     * With force, the session is paused and anchors are detached even when not activated, but
     * ARFinished and the flag restore happen only if it was activated.
     */
    public synchronized void deactivate(boolean fireBack, boolean force) {
        if (ACTIVATED || force) {
            boolean wasActivated = ACTIVATED;
            ACTIVATED = false;
            if (fireBack) UI.fireEvent("systemBack()");
            if (session != null) session.pause();
            detachAll();
            frame = null;
            camera = null;
            if (wasActivated) {
                Lepton.REFLECTION_ENABLED = savedReflection;
                Lepton.SHADOW_ENABLED = savedShadow;
                // deliver the event only if we were activated
                UI.fireEvent("ARFinished");
            }
        }
        // The states and the scene alpha are reset even when nothing was active, which cancels any
        // pending reposition or fade.
        INITIALIZING = false;
        REPOSITIONING = false;
        repositionObjID = null;
        LeptonRenderer.FADE_ALL_ALPHA = 1.0f;
    }

    public synchronized boolean isActivated() {
        return ACTIVATED;
    }

    public synchronized boolean isInitializing() {
        return INITIALIZING;
    }

    public synchronized boolean isPositioned() {
        return ACTIVATED && modelAnchor != null;
    }

    // GL thread, onSurfaceChanged
    public void setDisplayGeometry(int width, int height) {
        displayRotation = ((WindowManager) Lepton.context.getSystemService("window")).getDefaultDisplay().getRotation();
        displayWidth = width;
        displayHeight = height;
        displayChanged = true;
    }

    // GL thread, start of every frame while activated
    public synchronized void update() {
        // The camera texture must be created and named before session.update, and pending display
        // geometry must be applied first.
        if (!ACTIVATED) return;
        if (cameraTexID[0] == -1) createCameraTexture();
        session.setCameraTextureName(cameraTexID[0]);
        if (displayChanged) {
            session.setDisplayGeometry(displayRotation, displayWidth, displayHeight);
            displayChanged = false;
        }

        try {
            frame = session.update();
        } catch (CameraNotAvailableException e) {
            Log.e(TAG, "ARCore camera not available", e);
            return;
        }
        camera = frame.getCamera();
        if (frame.hasDisplayGeometryChanged()) {
            // Maps the fixed display UVs to camera-image UVs into quad[18..29], then rewinds the
            // buffer so the next change can reuse it.
            frame.transformDisplayUvCoords(FloatBuffer.wrap(quadDisplayUVs), transformedUVs);
            transformedUVs.get(quad, 18, 12);
            transformedUVs.position(0);
            quadChanged = true;
        }
        // Without tracking, no matrices are updated and no placement is tried on this frame.
        if (camera.getTrackingState() != TrackingState.TRACKING) return;

        camera.getViewMatrix(viewMatrix, 0);
        // Stored with near 0.1 and far 100 for dXdY; the renderer gets its own near and far
        // through getPerspectiveProjection.
        camera.getProjectionMatrix(projMatrix, 0, 0.1f, 100f);

        if ((INITIALIZING || REPOSITIONING) && Lepton.MODEL != null) placeAtScreenCenter();

        if (modelAnchor != null && startModelAppearanceTime > 0) {
            // The extra 0.1 s lets the last ramp frame run; with 1.5 s, from 1.6 s on
            // FADE_ALL_ALPHA is forced to 1 and the fade ends.
            if (Lepton.getTime() - startModelAppearanceTime <= modelAppearanceTime + 0.1) {
                LeptonRenderer.setSceneAlpha(startModelAppearanceTime, 0.0, modelAppearanceTime, false);
            } else {
                LeptonRenderer.FADE_ALL_ALPHA = 1.0f;
                startModelAppearanceTime = 0;
            }
        }
    }

    // anchor the model (or the object being repositioned) where the screen centre meets a plane
    private void placeAtScreenCenter() {
        // The first hit on a tracked plane whose polygon contains the hit pose wins; a frame with
        // no such hit changes nothing and placement is tried again next frame.
        List<HitResult> hits = frame.hitTest(displayWidth / 2f, displayHeight / 2f);
        for (HitResult hit : hits) {
            if (!(hit.getTrackable() instanceof Plane)) continue;
            Plane plane = (Plane) hit.getTrackable();
            if (plane.getTrackingState() != TrackingState.TRACKING || !plane.isPoseInPolygon(hit.getHitPose())) continue;

            Anchor anchor = hit.createAnchor();
            // Repositioning one object only swaps that object's anchor; the model anchor stays and
            // no fade-in starts.
            if (repositionObjID != null) {
                LeptonObject obj = Lepton.MODEL.objects.get(repositionObjID);
                if (obj.anchor != null) obj.anchor.detach();
                obj.anchor = anchor;
                Log.d(TAG, "***** Object " + repositionObjID + " anchored at " + anchor.getPose().tx() + " " + anchor.getPose().ty() + " " + anchor.getPose().tz());
                repositionObjID = null;
                REPOSITIONING = false;
                LeptonRenderer.FADE_ALL_ALPHA = 1.0f;
                return;
            }
            // ARInitialized fires only for the first placement; every model placement restarts the
            // fade from alpha 0.
            if (modelAnchor != null) modelAnchor.detach();
            modelAnchor = anchor;
            setModelBase();
            Log.d(TAG, "***** Model anchored at " + anchor.getPose().tx() + " " + anchor.getPose().ty() + " " + anchor.getPose().tz()
                    + " scale=" + modelScale + " base=" + modelBaseX + " " + modelBaseY + " " + modelBaseZ);
            if (INITIALIZING) UI.fireEvent("ARInitialized");
            INITIALIZING = false;
            REPOSITIONING = false;
            startModelAppearanceTime = Lepton.getTime();
            LeptonRenderer.FADE_ALL_ALPHA = 0.0f;
            return;
        }
    }

    // the model stands on the plane with the centre of its visible footprint at the anchor
    private void setModelBase() {
        // If no floor bounds were found (min X still +infinity), the previous base values are
        // kept.
        Lepton.SCENE.calculateAllTransforms(true, true);
        LeptonObject.getMinMaxXYZ(true);
        if (Lepton.FLOOR_MIN_X == Float.POSITIVE_INFINITY) return;
        modelBaseX = (Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2;
        modelBaseY = Lepton.FLOOR_MIN_Y;
        modelBaseZ = (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2;
    }

    /**
     * Detaches the model anchor and every per-object anchor, then clears them so the objects
     * follow the model again.
     */
    private void detachAll() {
        if (modelAnchor != null) modelAnchor.detach();
        modelAnchor = null;
        if (Lepton.MODEL == null) return;
        Enumeration<String> e = Lepton.MODEL.objects.keys();
        while (e.hasMoreElements()) {
            LeptonObject obj = Lepton.MODEL.objects.get(e.nextElement());
            if (obj.anchor != null) {
                obj.anchor.detach();
                obj.anchor = null;
            }
        }
    }

    // ============= Commands ==============

    // null: place the whole model again; an object ID: anchor that object on its own (MULTIOBJECT)
    public synchronized void reposition(String objID) {
        // Works only after the model has been placed; an object ID counts only in MULTIOBJECT
        // mode, otherwise the whole model is placed again.
        if (!ACTIVATED || modelAnchor == null) return;
        if (objID != null && MULTIOBJECT) {
            if (Lepton.MODEL.objects.get(objID) == null) {
                UI.printError("Object " + objID + " not found for repositionAR");
                return;
            }
            repositionObjID = objID;
        } else {
            repositionObjID = null;
        }
        REPOSITIONING = true;
        LeptonRenderer.FADE_ALL_ALPHA = 0.5f;  // Halve the 3D image alpha
    }

    // null: remove the model from the world (it is placed again); an object ID: the object rejoins the model
    public synchronized void delete(String objID) {
        // Deleting the model returns to INITIALIZING, so the next tracked update places it anew;
        // deleting an object marks it dirty so its transform is rebuilt.
        if (!ACTIVATED) return;
        if (objID == null) {
            detachAll();
            repositionObjID = null;
            REPOSITIONING = false;
            INITIALIZING = true;
            return;
        }
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj == null) {
            UI.printError("Object " + objID + " not found for deleteAR");
            return;
        }
        if (obj.anchor != null) {
            obj.anchor.detach();
            obj.anchor = null;
            obj.dirty = true;
        }
    }

    // ============= Scale and Pan Functions ==============

    public void setScaleAR(float scale, float duration) {
        Log.d(TAG, "***** setScaleAR " + scale + " " + duration);
        // A duration of 0 or less applies the scale at once and cancels any animation; otherwise
        // the scale animates from the current AR_SCALE.
        if (scale <= 0) {
            Log.e(TAG, "Error: Invalid scale " + scale + " in setScaleAR()");
            return;
        }
        if (duration <= 0) {
            AR_SCALE = scale;
            scaleAnimationStartTime = 0;
        } else {
            AR_SCALE_ANIMATION_DURATION = duration;
            AR_TARGET_SCALE = scale;
            AR_INIT_SCALE = AR_SCALE;
            scaleAnimationStartTime = Lepton.getTime();
        }
    }

    /**
     * Also stops a running animation, since animateScaleAR runs only while the start time is above
     * 0.
     */
    public void resetScaleAR() {
        Log.w(TAG, "***** resetScaleAR");
        AR_SCALE = 1.0f;
        scaleAnimationStartTime = 0.0;
    }

    private void animateScaleAR() {
        double time = Lepton.getTime();
        if (time - scaleAnimationStartTime > AR_SCALE_ANIMATION_DURATION) {
            AR_SCALE = AR_TARGET_SCALE;
            scaleAnimationStartTime = 0;
        } else {
            // From 1 to 2 over 1 s, at 0.5 s the ratio is 0.5 and AR_SCALE is 1.5; past the
            // duration it snaps to the target.
            float ratio = (float) (time - scaleAnimationStartTime) / AR_SCALE_ANIMATION_DURATION;
            AR_SCALE = (1.0f - ratio) * AR_INIT_SCALE + ratio * AR_TARGET_SCALE;
        }
    }

    // one finger drag (fractions of the screen) moves the model on its plane
    public synchronized void dXdY(float dX, float dY) {
        if (modelAnchor == null) return;
        modelAnchor.getPose().toMatrix(anchorMatrix, 0);
        MatrUtil.multiply(temp, viewMatrix, anchorMatrix);
        // Distance from the camera to the anchor, taken from the translation of view * anchor.
        float dist = MatrUtil.vec3Length(new float[]{temp[12], temp[13], temp[14]});

        // screen right and screen up (away from the viewer) laid on the plane, in the anchor's frame:
        // rows of the view*anchor rotation
        float rightX = temp[0], rightZ = temp[8];
        float awayX = -temp[2], awayZ = -temp[10];
        // Both directions are normalized within the plane, so a camera tilt does not shorten the
        // pan.
        float len = (float) Math.sqrt(rightX * rightX + rightZ * rightZ);
        if (len > 0) { rightX /= len; rightZ /= len; }
        len = (float) Math.sqrt(awayX * awayX + awayZ * awayZ);
        if (len > 0) { awayX /= len; awayZ /= len; }

        // screen size at the model's distance, in metres
        float screenW = 2f * dist / projMatrix[0];
        float screenH = 2f * dist / projMatrix[5];

        // Positive dY moves the model toward the viewer, along the negated away direction.
        panX += rightX * dX * screenW - awayX * dY * screenH;
        panZ += rightZ * dX * screenW - awayZ * dY * screenH;
    }

    public void setViewTheta(float theta) {
        viewTheta = theta;
    }

    public void animationStarted() {
        ANIMATING = true;
    }

    public void animationEnded() {
        // The base is recomputed later, in getModelViewMatrix, because the animation may have
        // moved the footprint.
        ANIMATING = false;
        RECALC_MODEL_BASE = true;
    }

    // ============= Matrices handed to the renderer ==============

    public void getPerspectiveProjection(float[] proj, float near, float far) {
        // Asks the camera for a fresh projection with the renderer's near and far planes.
        camera.getProjectionMatrix(proj, 0, near, far);
    }

    // view * anchor * pan * theta rotation * model base, in model units
    public void getModelViewMatrix(float[] mv) {
        // Before placement, mv is left untouched.
        if (modelAnchor == null) return;
        if (scaleAnimationStartTime > 0) animateScaleAR();
        // Deferred until FADE_ALL_ALPHA is 1, so it is not done during a fade-in or a reposition.
        if (RECALC_MODEL_BASE && LeptonRenderer.FADE_ALL_ALPHA == 1.0f) {
            RECALC_MODEL_BASE = false;
            setModelBase();
        }
        modelScale = AR_SCALE * Lepton.MODEL.mm / 1000.0f;

        modelAnchor.getPose().toMatrix(anchorMatrix, 0);
        // The pan is applied in the anchor's frame before the view multiply, so it stays on the
        // plane.
        MatrUtil.translateApply(anchorMatrix, panX, 0, panZ);
        MatrUtil.multiply(mv, viewMatrix, anchorMatrix);
        // metres to model units
        mv[12] /= modelScale;
        mv[13] /= modelScale;
        mv[14] /= modelScale;

        // Rotation and base offset come after the conversion, so they work in model units.
        MatrUtil.rotateYApply(mv, -viewTheta);
        MatrUtil.translateApply(mv, -modelBaseX, -modelBaseY, -modelBaseZ);
    }

    // an object anchored on its own keeps the model's orientation and scale, its origin sits on its anchor
    public void getWorldTransform(LeptonObject obj, float[] parentTransform) {
        // Starts from the normal hierarchy result and then replaces only the translation with the
        // anchor's view-space position in model units.
        MatrUtil.multiply4x3(obj.worldTransform, parentTransform, obj.localTransform);
        if (ANIMATING || obj.anchor.getTrackingState() != TrackingState.TRACKING) return;

        obj.anchor.getPose().toMatrix(anchorMatrix, 0);
        MatrUtil.multiplyByVec3XYZ(tempvec, viewMatrix, anchorMatrix[12], anchorMatrix[13], anchorMatrix[14]);
        obj.worldTransform[12] = tempvec[0] / modelScale;
        obj.worldTransform[13] = tempvec[1] / modelScale;
        obj.worldTransform[14] = tempvec[2] / modelScale;
    }

    // ============= Camera image ==============

    private void createCameraTexture() {
        // Creates the external texture on unit 8 and the VBO that holds the quad.
        GLES20.glGenTextures(1, cameraTexID, 0);
        GLES20.glGenBuffers(1, vboID, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexID[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        quadChanged = true;
        Log.d(TAG, "***** Camera texture " + cameraTexID[0]);
    }

    // false: the camera image as the background; true: the camera image over the model while it fades in
    public void renderTexture(boolean overlay) {
        // The overlay is drawn only while the scene alpha is below 1, that is, during a fade or a
        // reposition.
        if (overlay && LeptonRenderer.FADE_ALL_ALPHA == 1.0) return;
        if (cameraTexID[0] == -1) return;

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
        // The buffer is reuploaded only after the texture is created or the display UVs change.
        if (quadChanged) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, FloatBuffer.wrap(quad), GLES20.GL_STATIC_DRAW);
            quadChanged = false;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexID[0]);

        Shaders.useProgram(Shaders.TANGO_SHADER);
        // Sampler uniform 0 points at unit 8, matching GL_TEXTURE8 above.
        Uniforms.setUniform1i(0, 8);
        if (overlay) {
            // The camera covers the fading model with opacity 1 - FADE_ALL_ALPHA: at 0.25 the
            // camera is drawn at 0.75.
            Uniforms.setUniform1f(1, 1.0f - LeptonRenderer.FADE_ALL_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            Uniforms.setUniform1f(1, 1.0f);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glColorMask(true, true, true, true);
        // Depth writes are off when CLEAR_DEPTH_ON_GRAD is set.
        GLES20.glDepthMask(!Lepton.CLEAR_DEPTH_ON_GRAD);

        GLES20.glEnableVertexAttribArray(0);
        // Attribute 0 reads 3 floats with a 12-byte stride from offset 0; attribute 1 reads 2
        // floats from byte 72.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 2 * 4, 18 * 4);
        GLES20.glDisableVertexAttribArray(2);

        LeptonMaterial.enableCullFace(false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        // Face culling is switched back on regardless of its state before the draw.
        LeptonMaterial.enableCullFace(true);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        // Restores the main shader and the global buffer for the draws that follow.
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);
        if (overlay) GLES20.glDisable(GLES20.GL_BLEND);
    }
}
