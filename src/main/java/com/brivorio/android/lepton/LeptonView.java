/*
 * Holds one camera view: orbit angles theta and phi in degrees, distance, field of view, a
 * screen-relative centre (cx, cy) and a target point (x, y, z), each paired with a desired value.
 * Views are built from JSON or XML attributes, and the attribute constructor also keeps a shared
 * static CAMERA copy of the first view or of "View_0". Touch gestures, script calls and view
 * transitions mostly change the desired values. Each frame, apply eases the current values toward
 * them and multiplies the result into the modelview matrix. A saveDesired snapshot (zoomInit*)
 * backs reset, isZoomed and the reflection fade, and static fields hold the gesture, theta-range
 * and tracking state that all instances share.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

import org.xml.sax.Attributes;

@SuppressWarnings("unused")
public class LeptonView {

    private static String TAG = "Lepton";

    /**
     * Base of the per-frame easing factor: apply raises it to the elapsed time, so a smaller value
     * closes the gap to the desired values faster. getViewProperties can replace it with the
     * "camera-inertia" UI property.
     */
    public static float CAMERA_INERTIA = .05f;

    public String viewID;
    public float theta;
    public float phi;
    /**
     * Centre in 0..1 screen units; both constructors store cy flipped as 1 minus the input value.
     */
    public float cx = 0.5f;
    public float cy = 0.5f;
    public float aspect = 1f;
    public float fov = 28f;
    public float desiredFOV = 28f;
    public float desiredDist = 100f;
    public float dist = 100f;
    public float x;
    public float y;
    public float z;
    public float minPhi = -85;
    public float maxPhi = 85;
    public float minFOV = 6;
    public float maxFOV = 28;

    /**
     * Targets that apply eases the current values toward; the constructors start them at zero for
     * x/y/z and at the current values for the rest.
     */
    public float desiredX;
    public float desiredY;
    public float desiredZ;

    public double desiredTheta;
    public double desiredPhi;

    public float desiredCX = 0.5f;
    public float desiredCY = 0.5f;
    /**
     * Starting centre, later overwritten with origCX/origCY by setCurrent (zoom-only) and by copy.
     */
    public float initCX = 0.5f;
    public float initCY = 0.5f;

    public float origFOV;
    public float origDist;
    public float origCX;
    public float origCY;
    /**
     * Snapshot of the desired FOV, distance and centre taken by saveDesired; reset restores it,
     * isZoomed compares against it and apply uses zoomInitFOV for the reflection fade.
     */
    public float zoomInitFOV;
    public float zoomInitDist;
    public float zoomInitCX;
    public float zoomInitCY;

    /**
     * 1 makes apply place the eye on a sphere of radius dist around (x, y, z); setCameraMode
     * stores any other value as 0.
     */
    public static int CAMERA_MODE;
    /**
     * Shared camera instance, created by the attribute constructor and targeted by the static
     * setters such as setRangePhi.
     */
    public static LeptonView CAMERA;
    public static boolean CAMERA_SNAPPED;
    /**
     * Pinch state: SMOOTH_PAN_MODE is set by startSmoothPan, SMOOTH_ZOOM_MODE by setDesiredFOV
     * once past its dead zone, and stopSmoothPan clears both.
     */
    public static boolean SMOOTH_PAN_MODE;
    public static boolean SMOOTH_ZOOM_MODE;
    /**
     * Gesture-start snapshot from startSmoothPan: PX/PY is the midpoint of two touches with Y
     * flipped, and Dist is the distance between them.
     */
    public static float smoothPanInitPX;
    public static float smoothPanInitPY;
    public static float smoothPanInitFOV;
    public static float smoothPanInitDist;
    public static float smoothPanInitCX;
    public static float smoothPanInitCY;

    /**
     * cameraTracked keeps events flowing every other frame; cameraTrackedOnce forces a single
     * event and apply clears it after sending.
     */
    private static boolean cameraTracked;
    private static boolean cameraTrackedOnce;

    /**
     * Scratch matrices for the VR emulation branch of apply; they are static, so every instance
     * shares them.
     */
    private static float[] tempMatrix0 = new float[16];
    private static float[] tempMatrix1 = new float[16];
    public float TAN_MAX_FOV;

    public static float SCALE_THETA = 1;
    public static float SCALE_PHI = 1;
    /**
     * When MIN_THETA is greater than MAX_THETA, the allowed range wraps through ±180.
     */
    private static float MIN_THETA;
    private static float MAX_THETA;
    public static boolean THETA_RANGE_SET;

    /**
     * Frames left before isStable() reports true; resetNonStableCount sets it to STABLE_COUNT and
     * each stable frame of CAMERA lowers it by one.
     */
    private int nonStableCount;
    private final int STABLE_COUNT = 16;
    /**
     * True while dist differs from desiredDist by more than 0.1 percent of dist.
     */
    public boolean distChanged;
    /**
     * One-shot flag that setInterpolated consumes to jump straight to the new targets.
     */
    public boolean snapAfterChange;
    /**
     * Per-frame motion flag: apply sets it true first, then interpolate and interpolateAngles
     * clear it when any value still moves noticeably.
     */
    private boolean isStable;

    /**
     * Result holder in degrees: th is theta, ph is phi and ps is the third angle, filled by
     * interpolateByMinAngle.
     */
    public static class EulerAngles {
        float th;
        float ps;
        float ph;
    }

    /**
     * Reused on every frame so that angle interpolation allocates nothing.
     */
    private EulerAngles res = new EulerAngles();
    private StringBuffer sb = new StringBuffer(1024);

    /**
     * Last value sent and its string for each slot, in the order theta, phi, cx, cy, x, y, z,
     * dist, fov; fireTrackCameraEvent compares against these values to skip unchanged frames.
     */
    private float trackCameraValue[] = new float[9];
    private String trackCameraString[] = new String[9];

    /**
     * Reads one JSON object. Unlike the attribute constructor, it keeps theta and z unnegated,
     * sets no viewID and never creates CAMERA. Unknown keys are skipped and reported to the log
     * and to the script console.
     */
    public LeptonView(JsonReader reader) throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("theta")) {
                theta = (float) reader.nextDouble();
            } else if (name.equals("phi")) {
                phi = (float) reader.nextDouble();
            } else if (name.equals("cx")) {
                cx = (float) reader.nextDouble();
            } else if (name.equals("cy")) {
                // Flipped like the attribute path, so an input of 0.3 is stored as 0.7.
                cy = 1 - (float) reader.nextDouble();
            } else if (name.equals("aspect")) {
                aspect = (float) reader.nextDouble();
            } else if (name.equals("fov")) {
                // Current and desired start equal, so the first apply has nothing to ease.
                fov = desiredFOV = (float) reader.nextDouble();
            } else if (name.equals("dist")) {
                dist = desiredDist = (float) reader.nextDouble();
            } else if (name.equals("x")) {
                x = (float) reader.nextDouble();
            } else if (name.equals("y")) {
                y = (float) reader.nextDouble();
            } else if (name.equals("z")) {
                z = (float) reader.nextDouble();
            } else if (name.equals("minPhi")) {
                minPhi = (float) reader.nextDouble();
            } else if (name.equals("maxPhi")) {
                maxPhi = (float) reader.nextDouble();
            } else if (name.equals("minFOV")) {
                minFOV = (float) reader.nextDouble();
            } else if (name.equals("maxFOV")) {
                maxFOV = (float) reader.nextDouble();
            } else {
                // Skipping the value keeps the reader positioned on the next name.
                reader.skipValue();
                // the attribute name ends up inside a JS string literal
                String safeName = name.replace("\\", "\\\\").replace("\"", "\\\"");
                // Backslashes are escaped before quotes so the added escapes are not doubled; a
                // name a"b appears as a\"b inside the literal.
                String error = "console.error(\"addScript: invalid 'view' attribute " + safeName + "\")";
                Log.e(TAG, error);
                Log.e(TAG, LeptonScript.lastJSON);
                UI.execute(error);
            }
        }
        reader.endObject();

        // Only exactly ±90 is moved to ±89.9. At ±90 cosPhi is 0, so the forward vector has no x
        // or z part and theta cannot be read back from it.
        if (minPhi == -90)
            minPhi = -89.9f;

        if (maxPhi == 90)
            maxPhi = +89.9f;

        // Clamping runs after the bounds are adjusted, so phi always ends inside the final
        // [minPhi, maxPhi].
        if (phi < minPhi) {
            phi = minPhi;
        }

        if (phi > maxPhi) {
            phi = maxPhi;
        }

        // Start with the desired values equal to the current ones.

        desiredX = desiredY = desiredZ = 0;
        desiredTheta = theta;
        desiredPhi = phi;
        desiredCX = cx;
        desiredCY = cy;

        initCX = cx;
        initCY = cy;

        // These stay zero until setCurrent, copy or saveDesired fills them.
        origFOV = 0;
        origDist = 0;
        origCX = 0;
        origCY = 0;

        zoomInitFOV = 0;
        zoomInitDist = 0;
        zoomInitCX = 0;
        zoomInitCY = 0;

        isStable = false;
    }

    /**
     * Builds a defaults-only view, then copies the view and desired state from view. Fields not
     * listed here, such as zoomInit*, the flags and the counters, keep the fresh instance's
     * defaults.
     */
    private LeptonView createCamera(LeptonView view) {

        // A null argument skips the whole attribute block, so building this copy does not create
        // yet another CAMERA.
        LeptonView camera = new LeptonView((Attributes) null);

        camera.viewID = view.viewID;
        camera.theta = view.theta;
        camera.phi = view.phi;
        camera.cx = view.cx;
        camera.cy = view.cy;
        camera.aspect = view.aspect;
        camera.fov = view.fov;
        camera.dist = view.dist;
        camera.x = view.x;
        camera.y = view.y;
        camera.z = view.z;
        camera.minPhi = view.minPhi;
        camera.maxPhi = view.maxPhi;
        camera.minFOV = view.minFOV;
        camera.maxFOV = view.maxFOV;
        camera.desiredX = view.desiredX;
        camera.desiredY = view.desiredY;
        camera.desiredZ = view.desiredZ;
        camera.desiredTheta = view.desiredTheta;
        camera.desiredPhi = view.desiredPhi;
        camera.desiredFOV = view.desiredFOV;
        camera.desiredDist = view.desiredDist;
        camera.desiredCX = view.desiredCX;
        camera.desiredCY = view.desiredCY;
        camera.initCX = view.initCX;
        camera.initCY = view.initCY;
        camera.origFOV = view.origFOV;
        camera.origDist = view.origDist;
        camera.origCX = view.origCX;
        camera.origCY = view.origCY;

        return camera;
    }

    /**
     * Parses an XML view element; a null attrs yields an instance with field defaults only, which
     * createCamera relies on.
     */
    public LeptonView(Attributes attrs) {

        if (attrs != null) {

            viewID = LeptonModel.getStringValue(attrs, "id", null);

            // theta and z are stored negated relative to the attribute values; the JSON
            // constructor does not negate them.
            theta = -LeptonModel.getFloatValue(attrs, "theta", 0);
            phi = LeptonModel.getFloatValue(attrs, "phi", 0);
            cx = LeptonModel.getFloatValue(attrs, "cx", 0.5f);
            cy = 1 - LeptonModel.getFloatValue(attrs, "cy", 0.5f);
            aspect = LeptonModel.getFloatValue(attrs, "aspect", 1);
            fov = desiredFOV = LeptonModel.getFloatValue(attrs, "fov", 28);
            desiredDist = dist = LeptonModel.getFloatValue(attrs, "dist", 100);
            x = LeptonModel.getFloatValue(attrs, "x", 0);
            y = LeptonModel.getFloatValue(attrs, "y", 0);
            z = -LeptonModel.getFloatValue(attrs, "z", 0);

            minPhi = LeptonModel.getFloatValue(attrs, "minPhi", -85);
            maxPhi = LeptonModel.getFloatValue(attrs, "maxPhi", 85);
            minFOV = LeptonModel.getFloatValue(attrs, "minFOV", 6);
            maxFOV = LeptonModel.getFloatValue(attrs, "maxFOV", 28);

            if (minPhi == -90)
                minPhi = -89.9f;

            if (maxPhi == 90)
                maxPhi = +89.9f;

            if (phi < minPhi) {
                phi = minPhi;
            }

            if (phi > maxPhi) {
                phi = maxPhi;
            }

            // Start with the desired values equal to the current ones.

            desiredX = desiredY = desiredZ = 0;
            desiredTheta = theta;
            desiredPhi = phi;
            desiredCX = cx;
            desiredCY = cy;

            initCX = cx;
            initCY = cy;

            origFOV = 0;
            origDist = 0;
            origCX = 0;
            origCY = 0;

            zoomInitFOV = 0;
            zoomInitDist = 0;
            zoomInitCX = 0;
            zoomInitCY = 0;

            isStable = false;

            // A view with id "View_0" always replaces CAMERA; any other view creates it only when
            // none exists yet.
            if ("View_0".equals(viewID) || CAMERA == null) {

                CAMERA = createCamera(this);

                // Fly-in scales only the current distance, so apply eases CAMERA from 8 times the
                // distance back to desiredDist, for example from 800 to 100. It is skipped in VR.
                boolean flyIn = UI.getBooleanProp("fly-in", true);
                if (flyIn && !VR.ACTIVE && !LeptonRenderer.RENDERING_FOR_VR)
                    CAMERA.dist *= 8;
                Log.e(TAG, "CAMERA created FLY-IN=" + flyIn + " VR.ACTIVE=" + VR.ACTIVE);
            }
        }
    }

    /**
     * "on" enables continuous tracking and forces one event; "off" stops continuous tracking but
     * leaves a pending forced event; "once" only forces one event; any other string changes
     * nothing.
     */
    public static void trackCamera(String mode) {
        if (mode.equals("on")) {
            cameraTracked = true;
            cameraTrackedOnce = true;
        } else if (mode.equals("off")) {
            cameraTracked = false;

        } else if (mode.equals("once"))
            cameraTrackedOnce = true;
    }

    /**
     * Copies every desired value into the current one, so the next apply starts at the target with
     * no easing left to do.
     */
    public void snapCamera() {
        x = desiredX;
        y = desiredY;
        z = desiredZ;
        theta = (float) desiredTheta;
        phi = (float) desiredPhi;
        cx = desiredCX;
        cy = desiredCY;
        dist = desiredDist;
        fov = desiredFOV;

        CAMERA_SNAPPED = true;
        LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
        Log.d(TAG, "snapCamera called");
    }

    // Convert an angle to a scale relative to maxFOV

    private float fovToScale(float fov) {
        // Ratio of tangents, so maxFOV maps to 1 and narrower angles to larger magnifications;
        // with maxFOV 28, a fov of 14 gives tan 14° / tan 7° ≈ 2.03.
        double scale = Math.tan(maxFOV / 2f * Lepton.DEG_TO_RAD) / Math.tan(fov / 2f * Lepton.DEG_TO_RAD);
        return (float) scale;
    }

    private float scaleToFOV(float scale) {
        // Inverse of fovToScale. Blending in scale space makes zoom steps even in magnification
        // rather than in degrees.
        double fov = 2 * Math.atan(Math.tan(maxFOV / 2f * Lepton.DEG_TO_RAD) / scale) / Lepton.DEG_TO_RAD;
        return (float) fov;
    }

    /**
     * alpha is the weight of viewFrom: alpha 0 returns viewTo, and from 200 to 100 with alpha 0.5
     * gives 150. Results within 0.001 of viewTo snap to it. For CAMERA, a relative gap above 1
     * percent marks the frame unstable; when viewTo is 0 the ratio is infinite, so any nonzero gap
     * counts.
     */
    public float interpolate(float viewFrom, float viewTo, float alpha) {
        if (this == CAMERA && Math.abs((viewFrom - viewTo) / viewTo) > 0.01) {
            CAMERA.isStable = false;
        }
        float result = viewFrom * alpha + viewTo * (1 - alpha);
        if (Math.abs(result - viewTo) < 0.001)
            return viewTo;
        return result;
    }

    public static void getViewProperties() {
        CAMERA_INERTIA = UI.getFloatProp("camera-inertia", CAMERA_INERTIA);
    }

    /**
     * Reformats only when the slot's value changed and records the new value, which also updates
     * the comparison basis of fireTrackCameraEvent.
     */
    private String stringValue(float value, int inx) {
        if (trackCameraString[inx] == null || value != trackCameraValue[inx]) {
            String s = Float.toString(value);
            trackCameraValue[inx] = value;
            trackCameraString[inx] = s;
            return s;
        } else {
            return trackCameraString[inx];
        }
    }

    /**
     * Sends "trackCamera(theta,phi,cx,cy,x,y,z,dist,fov)" to the UI when forced or when any of the
     * nine values differs from the last value cached for its slot. Under VR emulation it also
     * sends a shorter event with x, y, -z, theta and phi.
     */
    private void fireTrackCameraEvent(float dist) {

        if (cameraTrackedOnce || theta != trackCameraValue[0] || phi != trackCameraValue[1]
                || cx != trackCameraValue[2] || cy != trackCameraValue[3] || x != trackCameraValue[4]
                || y != trackCameraValue[5] || z != trackCameraValue[6]
                || dist != trackCameraValue[7] || fov != trackCameraValue[8]) {

            sb.setLength(0);
            sb.append("trackCamera(");

            sb.append(stringValue(theta, 0));
            sb.append(",");
            sb.append(stringValue(phi, 1));

            sb.append(",");
            sb.append(stringValue(cx, 2));
            sb.append(",");
            sb.append(stringValue(cy, 3));

            sb.append(",");
            sb.append(stringValue(x, 4));
            sb.append(",");
            sb.append(stringValue(y, 5));
            sb.append(",");
            sb.append(stringValue(z, 6));

            sb.append(",");
            sb.append(stringValue(dist, 7));

            sb.append(",");
            sb.append(stringValue(fov, 8));

            sb.append(")");
            UI.fireEvent(sb.toString());

            if (LeptonRenderer.VR_EMULATION) {
                sb.setLength(0);
                sb.append("trackVRCamera(");

                sb.append(stringValue(x, 4));
                sb.append(",");
                sb.append(stringValue(y, 5));
                sb.append(",");
                sb.append(stringValue(-z, 6));

                sb.append(",");
                sb.append(stringValue(theta, 0));
                sb.append(",");
                sb.append(stringValue(phi, 1));

                sb.append(",");
                sb.append(")");
                String cameraEvent = sb.toString();
                Log.d(TAG, cameraEvent);
                UI.fireEvent(cameraEvent);
            }
        }
    }

    /**
     * Applies the view with no distance scaling.
     */
    public void apply(float currentTheta) {
        apply(currentTheta, 1);
    }

    /**
     * Runs once per frame. It eases every current value toward its desired value with the factor
     * coef, then multiplies the orbit transform onto Lepton.MODELVIEW_MATRIX: move back by
     * dist*distScale, rotate by phi and theta, and move to the target. For CAMERA it also updates
     * the stability counter and fires tracking events.
     */
    public void apply(float currentTheta, float distScale) {

        // Assumed stable until an interpolation step in this frame finds real motion.
        if (this == CAMERA)
            CAMERA.isStable = true;

        float freeSlerpCoef;

        freeSlerpCoef = CAMERA_INERTIA;

        // desiredFOV is capped to maxFOV only once no finger is down, so a pinch overshoot of up
        // to 3 times maxFOV allowed by setDesiredFOV springs back on release.
        if (TouchController.touchCount == 0) {
            if (desiredFOV > maxFOV)
                desiredFOV = maxFOV;
        }

        // Despite its name, this is the time elapsed since the last apply.
        float deltaTheta = (float) (Lepton.CURRENT_TIME - Lepton.CAMERA_MOTION_LAST_TIME);

        // Raising the inertia to the elapsed time keeps easing independent of frame rate; with
        // inertia 0.05 and 0.5 time units, coef ≈ 0.224, so about 78 percent of the gap closes.
        // While rendering is paused the exponent is 0, coef is 1 and nothing moves.
        float coef = (float) Math.pow(freeSlerpCoef, (LeptonRenderer.RENDERING_PAUSED) ? 0 : deltaTheta);

        /*
         * Interpolate between orientations, taking into account the smallest move.
         */
        interpolateAngles(res, theta, phi, (float) desiredTheta, (float) desiredPhi, coef);

        // With a theta range set, the eased value is accepted only when it stays in range;
        // otherwise setThetaIfValid may move theta to the middle of the range.
        if (THETA_RANGE_SET) {
            setThetaIfValid(res.th);
        } else {
            theta = res.th;
        }

        if (Math.abs(theta - desiredTheta) < 0.01) {
            theta = (float) desiredTheta;
        }

        if(Lepton.ARMode())
            Lepton.tango.setViewTheta(theta);

        if(Lepton.ARCoreMode())
            Lepton.arcore.setViewTheta(theta);

        phi = res.ph;

        if (Math.abs(phi - desiredPhi) < 0.01) {
            phi = (float) desiredPhi;
        }

        // Stamping the time here means a second apply at the same CURRENT_TIME gets zero elapsed
        // time and coef 1, so it moves nothing.
        Lepton.CAMERA_MOTION_LAST_TIME = Lepton.CURRENT_TIME;

        // A zero fov jumps straight to the desired value instead of easing through fovToScale.
        if (fov == 0) {
            fov = desiredFOV;
        } else {
            fov = scaleToFOV(interpolate(fovToScale(fov),
                    fovToScale(desiredFOV), coef));
        }

        if (dist != desiredDist)
            dist = interpolate(dist, desiredDist, coef);

        // Product tour mode in VR overrides whatever distScale the caller passed.
        if (Lepton.VR_ENABLED && VR.ACTIVE && VR.PRODUCT_TOUR_MODE)
            distScale = 0.67f;

        distChanged = (Math.abs((dist - desiredDist) / dist) > 0.001);

        if (cx != desiredCX)
            cx = interpolate(cx, desiredCX, coef);

        if (cy != desiredCY)
            cy = interpolate(cy, desiredCY, coef);

        if (x != desiredX)
            x = interpolate(x, desiredX, coef);

        if (y != desiredY)
            y = interpolate(y, desiredY, coef);

        if (z != desiredZ)
            z = interpolate(z, desiredZ, coef);

        MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, 0, 0, -dist * distScale);

        // With AR shadows, a fixed -75° tilt and a theta offset of 45° replace phi and the
        // caller's theta.
        if (Lepton.ARCORE_ENABLED && LeptonARCore.AR_SHADOW && Lepton.ARCoreMode()) {
            MatrUtil.rotateXApply(Lepton.MODELVIEW_MATRIX, -75);
            MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta - 45);
        } else if (LeptonRenderer.VR_EMULATION_ORI) {
            LeptonVREmulation.getModelView(tempMatrix1);
            MatrUtil.multiply(tempMatrix0, Lepton.MODELVIEW_MATRIX, tempMatrix1);
            MatrUtil.rotateXApply(tempMatrix0, 90);
            System.arraycopy(tempMatrix0, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
            MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta + LeptonVREmulation.ORIG_THETA + 180);
        } else {
            // The shadow increments shift both angles. Once phi drops to -90 minus the phi
            // increment or below, the theta increment is subtracted instead of added.
            MatrUtil.rotateXApply(Lepton.MODELVIEW_MATRIX, -phi - Lepton.phiShadowIncrement);
            if (phi > -90.0 - Lepton.phiShadowIncrement) {
                MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta + currentTheta + Lepton.thetaShadowIncrement);
            } else {
                MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta + currentTheta - Lepton.thetaShadowIncrement);
            }
        }

        // Eye position on a sphere around the target; theta 0, phi 0 and dist 100 give (x, y, z -
        // 100).
        if (CAMERA_MODE == 1) {
            float cosPhi = (float) Math.cos(phi * 3.1415926535897932384626433832795 / 180);
            float CAMERAX1 = x + dist * cosPhi * (float) Math.sin(theta * 3.1415926535897932384626433832795 / 180);
            float CAMERAY1 = y + dist * (float) Math.sin(phi * 3.1415926535897932384626433832795 / 180);
            float CAMERAZ1 = z - dist * cosPhi * (float) Math.cos(theta * 3.1415926535897932384626433832795 / 180);
            MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, -CAMERAX1, -CAMERAY1, -CAMERAZ1);
        } else {
            MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, -x, -y, -z);
        }

        // Each unstable frame restarts the counter at 16, so isStable() turns true only after 16
        // consecutive stable frames.
        if (this == CAMERA) {

            if (isStable)
                nonStableCount--;
            else
                resetNonStableCount();

            // Events go out at most every other frame, and in VR only on stereo pass 0.
            if ((cameraTrackedOnce || cameraTracked) && LeptonRenderer.frameNo % 2 == 0
                    && (!VR.ACTIVE || VR.stereoPass == 0)) {
                // While the last script run is the init script, the target distance is reported,
                // so the temporary fly-in distance never shows.
                fireTrackCameraEvent(LeptonScript.lastScriptIsInit ? desiredDist : dist);
                cameraTrackedOnce = false;
            }
        }

        // Maps fov from minFOV..zoomInitFOV onto -1..1, then clamps to 0..1; with minFOV 6 and
        // zoomInitFOV 28, a fov of 17 gives 0 and 28 gives 1.
        LeptonRenderer.zoomReflectionFade = -1.0f + 2 * (this.fov - minFOV) / (this.zoomInitFOV - minFOV);

        if (LeptonRenderer.zoomReflectionFade > 1)
            LeptonRenderer.zoomReflectionFade = 1;

        if (LeptonRenderer.zoomReflectionFade < 0)
            LeptonRenderer.zoomReflectionFade = 0;

        // The VR camera is set here only when VR_CAMERA_SET is still false, tour mode is off and
        // "auto-set-vr-camera" is explicitly false.
        if (Lepton.VR_ENABLED && !StereoRenderer.VR_CAMERA_SET && this == CAMERA) {
            if (!VR.PRODUCT_TOUR_MODE && !UI.getBooleanProp("auto-set-vr-camera", true)) {
                StereoRenderer
                        .setVRCamera();
            }
        }
    }


    public boolean isStable() {
        return nonStableCount <= 0;
    }

    /**
     * Callers use this after a zoom or reset so that stability is counted again from 16 frames.
     */
    public void resetNonStableCount() {
        nonStableCount = STABLE_COUNT;
    }

    /*
     * Interpolate between orientations, taking into account the smallest move.
     */
    public void interpolateAngles(EulerAngles res, float _th1, float _ph1,
                                  float _th2, float _ph2, float alpha) {

        // The normalised copies serve only the stability check, so -10 and 350 count as the same
        // heading. The raw inputs still go to the interpolation.
        float th1 = _th1;
        float th2 = _th2;

        while (th1 < 0)
            th1 += 360;

        while (th1 > 359.9)
            th1 -= 360;

        while (th2 < 0)
            th2 += 360;

        while (th2 > 359.9)
            th2 -= 360;

        if (this == CAMERA && Math.abs(th1 - th2) > 0.5) {
            CAMERA.isStable = false;
        }

        if (this == CAMERA && Math.abs(_ph1 - _ph2) > 0.5) {
            CAMERA.isStable = false;
        }

        // The caller's alpha is the weight kept on the start, so it is inverted into the fraction
        // of the rotation to take; a coef of 0.224 takes 0.776 of the arc. The third angle is 0.
        interpolateByMinAngle(res, _th1, _ph1, 0, _th2, _ph2, 0, 1 - alpha);
    }

    /**
     * Builds an orthonormal basis for each orientation from its Euler angles and finds the
     * relative rotation's axis and angle. It turns the first basis by alpha of that angle and
     * reads Euler angles back, so motion follows the shortest arc instead of a separate blend of
     * each angle.
     */
    public void interpolateByMinAngle(EulerAngles res, float _th1, float _ph1,
                                      float _ps1, float _th2, float _ph2, float _ps2, float alpha) {

        // Identical inputs are returned directly, which skips the trigonometry.
        if (_th1 == _th2 && _ph1 == _ph2 && _ps1 == _ps2) {
            res.th = _th1;
            res.ph = _ph1;
            res.ps = _ps1;
            return;
        }

        // basis of the first orientation: a1 (forward), b1, and c1 = a1 x b1
        float ph1 = Lepton.DEG_TO_RAD * _ph1;
        float th1 = Lepton.DEG_TO_RAD * _th1;
        float ps1 = Lepton.DEG_TO_RAD * _ps1;
        float cosPh1 = (float) Math.cos(ph1);
        float sinPh1 = (float) Math.sin(ph1);
        float cosTh1 = (float) Math.cos(th1);
        float sinTh1 = (float) Math.sin(th1);
        float cosPs1 = (float) Math.cos(ps1);
        float sinPs1 = (float) Math.sin(ps1);
        // Forward vector a1 is (-cosPh sinTh, sinPh, cosPh cosTh); its y component is sinPh1, used
        // directly below. Theta 0 and phi 0 point along +z.
        float a1x = -cosPh1 * sinTh1;
        float a1z = cosPh1 * cosTh1;
        float sinPs1SinPh1 = sinPs1 * sinPh1;
        float b1x = cosTh1 * cosPs1 + sinPs1SinPh1 * sinTh1;
        float b1y = sinPs1 * cosPh1;
        float b1z = sinTh1 * cosPs1 - sinPs1SinPh1 * cosTh1;
        float c1x = sinPh1 * b1z - b1y * a1z;
        float c1y = a1z * b1x - b1z * a1x;
        float c1z = a1x * b1y - b1x * sinPh1;

        // basis of the second orientation
        float ph2 = Lepton.DEG_TO_RAD * _ph2;
        float th2 = Lepton.DEG_TO_RAD * _th2;
        float ps2 = Lepton.DEG_TO_RAD * _ps2;
        float cosPh2 = (float) Math.cos(ph2);
        float sinPh2 = (float) Math.sin(ph2);
        float cosTh2 = (float) Math.cos(th2);
        float sinTh2 = (float) Math.sin(th2);
        float cosPs2 = (float) Math.cos(ps2);
        float sinPs2 = (float) Math.sin(ps2);
        float a2x = -cosPh2 * sinTh2;
        float a2z = cosPh2 * cosTh2;
        float sinPs2SinPh2 = sinPs2 * sinPh2;
        float b2x = cosTh2 * cosPs2 + sinPs2SinPh2 * sinTh2;
        float b2y = sinPs2 * cosPh2;
        float b2z = sinTh2 * cosPs2 - sinPs2SinPh2 * cosTh2;
        float c2x = sinPh2 * b2z - b2y * a2z;
        float c2y = a2z * b2x - b2z * a2x;
        float c2z = a2x * b2y - b2x * sinPh2;

        // rotation axis (unnormalized) and angle of the delta rotation
        float axisX = b2y * b1z + c2y * c1z + sinPh2 * a1z - (b1y * b2z + c1y * c2z + sinPh1 * a2z);
        float axisY = b1x * b2z + c1x * c2z + a1x * a2z - (b2x * b1z + c2x * c1z + a2x * a1z);
        float axisZ = b1y * b2x + c1y * c2x + sinPh1 * a2x - (b1x * b2y + c1x * c2y + a1x * sinPh2);
        double axisLengthSq = axisX * axisX + axisY * axisY + axisZ * axisZ;
        // The axis components come from the antisymmetric part of the relative rotation, so half
        // their length is the sine and half of (trace - 1) is the cosine. The angle therefore lies
        // in 0..π.
        float angle = (float) Math.atan2((float) (0.5 * Math.sqrt(axisLengthSq)),
                0.5f * (b1x * b2x + c1x * c2x + a1x * a2x + (b1y * b2y + c1y * c2y + sinPh1 * sinPh2)
                + (b2z * b1z + c1z * c2z + a2z * a1z) - 1));
        float deltaAngle = (angle == -(float) Math.PI ? (float) Math.PI : angle) * alpha;

        // take partial delta rotation
        float norm = (float) Math.sqrt(axisLengthSq);
        // A zero axis occurs both for equal orientations and for ones exactly half a turn apart,
        // since the antisymmetric part vanishes in both cases; the start orientation is returned.
        if (norm == 0) {
            res.th = _th1;
            res.ps = _ps1;
            res.ph = _ph1;
            return;
        }
        norm = 1 / norm;
        float bx = axisX * norm;
        float by = axisY * norm;
        float bz = axisZ * norm;
        float cosDelta = (float) Math.cos(deltaAngle);
        float sinDelta = (float) Math.sin(deltaAngle);
        float oneMinusCos = 1 - cosDelta;
        // Entries of the Rodrigues rotation about the unit axis b by deltaAngle, keeping only
        // those the conversion below needs.
        float r11 = by * by * oneMinusCos + cosDelta;
        float bxbyC = bx * by * oneMinusCos;
        float bzSin = bz * sinDelta;
        float r01 = bxbyC - bzSin;
        float bxbzC = bx * bz * oneMinusCos;
        float bySin = by * sinDelta;
        float bybzC = by * bz * oneMinusCos;
        float bxSin = bx * sinDelta;
        float r21 = bybzC + bxSin;

        // convert the rotated basis back to Euler angles
        float thetaRad = (float) Math.atan2(
                -((bx * bx * oneMinusCos + cosDelta) * a1x + sinPh1 * (bxbyC + bzSin) + (bxbzC - bySin) * a1z),
                a1x * (bxbzC + bySin) + sinPh1 * (bybzC - bxSin) + a1z * (cosDelta + bz * bz * oneMinusCos));
        // Theta, above, comes from the x and z of the rotated forward vector. psi comes from
        // projecting the rotation's middle column onto b1 and c1, and phi is the arcsine of the
        // rotated forward vector's y.
        float psiRad = (float) Math.atan2(b1x * r01 + b1y * r11 + b1z * r21, c1x * r01 + c1y * r11 + c1z * r21);
        float phiRad = (float) Math.asin(r01 * a1x + sinPh1 * r11 + r21 * a1z);

        // When theta or psi lands exactly on ±π, the same direction is re-expressed with both set
        // to 0 and phi reflected, so 30° becomes 150°. Otherwise -0 is normalised to 0.
        if (thetaRad != Math.PI && thetaRad != -Math.PI && psiRad != Math.PI && psiRad != -Math.PI) {
            if (thetaRad == -0.0f)
                thetaRad = 0;
            if (psiRad == -0.0f)
                psiRad = 0;
        } else {
            psiRad = 0;
            if (phiRad < 0)
                phiRad = -(float) Math.PI - phiRad;
            else
                phiRad = (float) Math.PI - phiRad;
            thetaRad = 0;
        }

        res.th = thetaRad / Lepton.DEG_TO_RAD;
        res.ph = phiRad / Lepton.DEG_TO_RAD;
        res.ps = psiRad / Lepton.DEG_TO_RAD;
    }

    /**
     * Sets the desired values to a blend of two views, where alpha is the weight of viewTo (0
     * gives viewFrom, 1 gives viewTo). A single null view is replaced by the other.
     */
    public void setInterpolated(LeptonView viewFrom, LeptonView viewTo, float alpha) {

        if (viewFrom == null)
            viewFrom = viewTo;

        if (viewTo == null)
            viewTo = viewFrom;

        // When transitioning from the current view, the angles ignore alpha and move 5 percent of
        // the shortest arc from viewFrom toward viewTo. The plain blend below works in raw
        // degrees, so 170 to -170 at 0.5 gives 0, the long way round.
        if (LeptonScript.VIEW_TRANSITION_FROM_CURRENT && LeptonScript.CURRENT_VIEW_SET) {
            interpolateAngles(res, viewFrom.theta, viewFrom.phi, viewTo.theta, viewTo.phi, 0.95f);
            desiredTheta = res.th;
            desiredPhi = res.ph;

        } else {
            desiredTheta = viewFrom.theta * (1 - alpha) + viewTo.theta * alpha;
            desiredPhi = viewFrom.phi * (1 - alpha) + viewTo.phi * alpha;
        }

        desiredCX = viewFrom.cx * (1 - alpha) + viewTo.cx * alpha;
        desiredCY = viewFrom.cy * (1 - alpha) + viewTo.cy * alpha;
        aspect = viewFrom.aspect * (1 - alpha) + viewTo.aspect * alpha;
        // FOV is blended in magnification space, like the easing in apply.
        desiredFOV = scaleToFOV(fovToScale(viewFrom.fov) * (1 - alpha)
                + fovToScale(viewTo.fov) * alpha);

        desiredDist = viewFrom.dist * (1 - alpha) + viewTo.dist * alpha;
        desiredX = viewFrom.x * (1 - alpha) + viewTo.x * alpha;
        desiredY = viewFrom.y * (1 - alpha) + viewTo.y * alpha;
        desiredZ = viewFrom.z * (1 - alpha) + viewTo.z * alpha;

        minPhi = viewFrom.minPhi * (1 - alpha) + viewTo.minPhi * alpha;
        maxPhi = viewFrom.maxPhi * (1 - alpha) + viewTo.maxPhi * alpha;
        minFOV = viewFrom.minFOV * (1 - alpha) + viewTo.minFOV * alpha;
        maxFOV = viewFrom.maxFOV * (1 - alpha) + viewTo.maxFOV * alpha;

        // A pending snap jumps the current values onto the new targets once and clears the flag.
        if (snapAfterChange) {
            snapCamera();
            snapAfterChange = false;
        }

        // Records the blended target so that reset and isZoomed refer to this view.
        saveDesired();
    }

    /**
     * Adds a scaled drag step and wraps once into ±180, so 170 plus 20 becomes -170. With a theta
     * range set, a step that leaves the range is undone.
     */
    public void addDesiredTheta(double dx) {
        double initialTheta = desiredTheta;

        desiredTheta += dx * (LeptonRenderer.VR_EMULATION ? -SCALE_THETA : SCALE_THETA);

        if (desiredTheta > 180)
            desiredTheta -= 360;

        if (desiredTheta < -180)
            desiredTheta += 360;

        if (THETA_RANGE_SET) {
            // A plain range has MIN below MAX. Otherwise the range wraps, so MIN 150 and MAX -150
            // accept 160 and -160 but reject 0.
            if (MIN_THETA < MAX_THETA) {
                if (lessThan(desiredTheta, MAX_THETA)
                        && greaterThan(desiredTheta, MIN_THETA)) {
                } else {
                    desiredTheta = initialTheta;
                }
            } else {
                if (greaterThan(desiredTheta, MIN_THETA)
                        || lessThan(desiredTheta, MAX_THETA)) {
                } else {
                    desiredTheta = initialTheta;
                }
            }
        }
    }

    /**
     * Sign-aware comparison for the wrapping check. For a non-negative border only non-negative
     * angles above it count; for a negative border any non-negative angle counts, so
     * greaterThan(10, -30) is true.
     */
    private boolean greaterThan(double angle, float border) {

        if (border >= 0) {
            if (angle >= 0 && angle > border)
                return true;
            return false;
        } else {
            if (angle < 0) {
                if (angle > border)
                    return true;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of greaterThan: for a non-negative border any negative angle counts as less, so
     * lessThan(-170, 30) is true; for a negative border no non-negative angle does.
     */
    private boolean lessThan(double angle, float border) {

        if (border >= 0) {
            if (angle >= 0 && !(angle < border))
                return false;
            return true;
        } else {
            if (angle < 0) {
                if (!(angle < border))
                    return false;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Scaled drag step, clamped to the current phi limits.
     */
    public void addDesiredPhi(double dy) {
        desiredPhi += dy * (LeptonRenderer.VR_EMULATION ? -SCALE_PHI : SCALE_PHI);

        if (desiredPhi > maxPhi)
            desiredPhi = maxPhi;

        if (desiredPhi < minPhi)
            desiredPhi = minPhi;
    }

    private void saveDesired() {
        zoomInitFOV = desiredFOV;
        zoomInitDist = desiredDist;
        zoomInitCX = desiredCX;
        zoomInitCY = desiredCY;
    }

    /**
     * Takes the snapshot reset returns to, then sets the target to a quarter of the current fov in
     * degrees (28 becomes 7, still above a minFOV of 6) and shifts the centre toward the tap.
     */
    public void doubleTapZoom(float touchX, float touchY) {
        saveDesired();
        desiredFOV = fov / 4;
        zoomIn(4, touchX, touchY);
        resetNonStableCount();
    }

    /**
     * First clamps desiredFOV to minFOV, then shifts the desired centre by two terms. One rescales
     * the current centre's offset from mid-screen by the zoom ratio; the other moves by the tap's
     * offset times s. With cx 0.5 the first term is 0, so a tap at x 0.6 with s 4 gives dX = -0.4,
     * halved to -0.2 on a framebuffer twice as wide as tall.
     */
    private void zoomIn(float s, float touchX, float touchY) {

        if (desiredFOV < minFOV)
            desiredFOV = minFOV;

        // The usable height excludes the toolbar.
        float aspect = (float) LeptonRenderer.framebufferWidth / (LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);

        float fovScale = (float) (Math.tan(desiredFOV / 2f * Lepton.DEG_TO_RAD) / Math.tan(fov / 2f * Lepton.DEG_TO_RAD));

        float dX = (float) (0.5f - cx - (0.5f - cx) / fovScale - (touchX - 0.5) * s);
        float dY = (float) (0.5f - cy - (0.5f - cy) / fovScale + (touchY - 0.5) * s);

        if (aspect > 1)
            dX = dX / aspect;

        if (aspect < 1)
            dY = dY * aspect;


        desiredCX += dX;
        desiredCY += dY;

        Log.w(TAG, "zoom desiredFOV=" + desiredFOV + " fx=" + touchX + " fy=" + touchY + " cx=" + cx + " cy=" + cy
                + " desCX=" + desiredCX + " desCY=" + desiredCY + " s=" + fovScale);
    }

    /**
     * Restores only the zoom snapshot (FOV, distance, centre); the angles and target point are
     * left as they are.
     */
    public void reset() {

        desiredFOV = zoomInitFOV;
        desiredDist = zoomInitDist;
        desiredCX = zoomInitCX;
        desiredCY = zoomInitCY;

        resetNonStableCount();
    }

    public void addDesiredCXCY(float deltaCX, float deltaCY) {
        desiredCX += deltaCX;
        desiredCY += deltaCY;
    }

    /**
     * Makes view the new target without touching the current values, so apply animates toward it.
     * zoomModeOnly also copies the orig* values and resets the starting centre from them.
     */
    public void setCurrent(LeptonView view, boolean zoomModeOnly) {
        desiredTheta = view.theta;
        desiredPhi = view.phi;

        desiredCX = view.cx;
        desiredCY = view.cy;
        aspect = view.aspect;
        desiredFOV = view.fov;
        desiredDist = view.dist;
        desiredX = view.x;
        desiredY = view.y;
        desiredZ = view.z;

        minPhi = view.minPhi;
        maxPhi = view.maxPhi;
        minFOV = view.minFOV;
        maxFOV = view.maxFOV;

        // Only CAMERA refreshes this cached tangent.
        if (this == CAMERA)
            TAN_MAX_FOV = (float) Math.tan(maxFOV / 2f * Lepton.DEG_TO_RAD);

        if (zoomModeOnly) {
            origFOV = view.origFOV;
            origDist = view.origDist;
            origCX = view.origCX;
            origCY = view.origCY;

            initCX = origCX;
            initCY = origCY;
        }

        // Restarting the motion clock keeps idle time out of the first elapsed time, which would
        // otherwise drive coef near 0 and jump straight to the target.
        Lepton.CURRENT_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton
                .getTime();

        saveDesired();
    }

    /**
     * Reports false as soon as a reset sets the target back to the snapshot, even while fov is
     * still easing out.
     */
    public boolean isZoomed() {
        return (fov < zoomInitFOV && desiredFOV != zoomInitFOV);
    }

    /**
     * zoomScale is the start distance over the current distance, so spreading the fingers from 0.2
     * to 0.4 halves the start FOV, for example 28 to 14. Zoom stays off until the ratio leaves
     * 0.8..1.2 and then stays on until stopSmoothPan. The result is clamped below at minFOV/2 and
     * above at 3 times maxFOV when pinch zoom-out is allowed, else at maxFOV.
     */
    public void setDesiredFOV(float touchDist) {
        float zoomScale = smoothPanInitDist / touchDist;

        if (!SMOOTH_ZOOM_MODE && (zoomScale > 1.2f || zoomScale < 0.8f)) {
            SMOOTH_ZOOM_MODE = true;
        }

        if (SMOOTH_ZOOM_MODE) {
            desiredFOV = smoothPanInitFOV * zoomScale;
            if (desiredFOV < minFOV / 2) // allow over-zoom
                desiredFOV = minFOV / 2;

            if (UI.getBooleanProp("zoomout-on-pinch", true) && !LeptonRenderer.VR_EMULATION) {
                if (desiredFOV > maxFOV * 3) // zoom out on pinch
                    desiredFOV = maxFOV * 3;
            } else {
                if (desiredFOV > maxFOV)
                    desiredFOV = maxFOV;
            }
        }
    }

    /**
     * Keeps the content under the pinch point fixed while zooming by shifting the centre by offset
     * × (1 - 1/scale). Zooming 28 to 14 gives scale ≈ 0.49, so an offset of 0.1 shifts the centre
     * by about -0.10. With doPan, the midpoint's movement divided by the scale is added.
     */
    public void adjustDesiredCXCY(float touchX, float touchY, boolean doPan) {

        float currentScale = (float) (Math.tan(desiredFOV / 2f * Lepton.DEG_TO_RAD) / Math.tan(smoothPanInitFOV / 2f * Lepton.DEG_TO_RAD));

        // Flipped to match cy and smoothPanInitPY.
        touchY = 1 - touchY;

        float deltaCX = (touchX - smoothPanInitCX) - ((touchX - smoothPanInitCX)) / currentScale;
        float deltaCY = (touchY - smoothPanInitCY) - ((touchY - smoothPanInitCY)) / currentScale;

        float deltaPX = 0;
        float deltaPY = 0;
        if (doPan) {
            deltaPX = (touchX - smoothPanInitPX) / currentScale; // divide by the scale meaning we want absolute pan on screen
            deltaPY = (touchY - smoothPanInitPY) / currentScale;
        }

        desiredCX = smoothPanInitCX + deltaCX + deltaPX;
        desiredCY = smoothPanInitCY + deltaCY + deltaPY;
    }

    /**
     * Must run before setDesiredFOV and adjustDesiredCXCY, since both read the snapshot taken here
     * from the first two touch points.
     */
    public void startSmoothPan() {
        smoothPanInitFOV = fov;

        smoothPanInitPX = (TouchController.touchx[0] + TouchController.touchx[1]) / 2;
        smoothPanInitPY = 1 - (TouchController.touchy[0] + TouchController.touchy[1]) / 2;
        smoothPanInitDist = (float) Math.sqrt((TouchController.touchx[0] - TouchController.touchx[1])
                * (TouchController.touchx[0] - TouchController.touchx[1])
                + (TouchController.touchy[0] - TouchController.touchy[1])
                * (TouchController.touchy[0] - TouchController.touchy[1]));

        smoothPanInitCX = cx;
        smoothPanInitCY = cy;

        SMOOTH_PAN_MODE = true;
    }

    /**
     * Clearing zoom mode means the next pinch has to leave the dead zone again.
     */
    public void stopSmoothPan() {
        SMOOTH_PAN_MODE = false;
        SMOOTH_ZOOM_MODE = false;
    }

    /**
     * Positional arguments with args[0] unused: fov, cx, cy, dist, theta, phi, x, y, z, minFOV,
     * maxFOV. "undefined" leaves a value unchanged, and dist also accepts "null" to mean
     * unchanged. cy is taken as given, without the flip the constructors apply.
     */
    public void setCameraFromUI(final String[] args) {

        Log.d(TAG, "*********** setCameraFromUI " + java.util.Arrays.toString(args));

        if (args.length >= 2 && !args[1].equals("undefined"))
            desiredFOV = Float.parseFloat(args[1]);

        if (args.length >= 3 && !args[2].equals("undefined"))
            desiredCX = Float.parseFloat(args[2]);

        if (args.length >= 4 && !args[3].equals("undefined"))
            desiredCY = Float.parseFloat(args[3]);

        // Under VR emulation the centre is pinned to mid-screen for both current and desired
        // values, so nothing eases.
        if (LeptonRenderer.VR_EMULATION) {
            desiredCY = 0.5f;
            cy = 0.5f;

            desiredCX = 0.5f;
            cx = 0.5f;
        }

        if (args.length >= 5 && !args[4].equals("undefined") && !args[4].equals("null"))
            desiredDist = Float.parseFloat(args[4]);

        if (args.length >= 6 && !args[5].equals("undefined"))
            desiredTheta = Float.parseFloat(args[5]);

        if (args.length >= 7 && !args[6].equals("undefined"))
            desiredPhi = Float.parseFloat(args[6]);

        if (args.length >= 8 && !args[7].equals("undefined"))
            desiredX = Float.parseFloat(args[7]);

        if (args.length >= 9 && !args[8].equals("undefined"))
            desiredY = Float.parseFloat(args[8]);

        if (args.length >= 10 && !args[9].equals("undefined"))
            desiredZ = Float.parseFloat(args[9]);

        // Under VR emulation with fewer than 12 arguments, the FOV limits become 35..70 and any
        // limit arguments are ignored.
        if (LeptonRenderer.VR_EMULATION && args.length < 12) { // safety hatch
            minFOV = 35;
            maxFOV = 70;
        } else {
            if (args.length >= 11 && !args[10].equals("undefined"))
                minFOV = Float.parseFloat(args[10]);

            if (args.length >= 12 && !args[11].equals("undefined"))
                maxFOV = Float.parseFloat(args[11]);
        }

        // The limits widen to include the requested FOV instead of clamping it; a desiredFOV of 4
        // with minFOV 6 makes minFOV 4.
        if (desiredFOV < minFOV)
            minFOV = desiredFOV;

        if (desiredFOV > maxFOV)
            maxFOV = desiredFOV;

        Log.d(TAG, "*********** setCamera fov=" + fov + " minFOV=" + minFOV
                + " maxFOV=" + maxFOV);

        if (LeptonRenderer.VR_EMULATION_ORI)
            LeptonVREmulation.reset();
    }

    /**
     * Exactly -180..180 turns range checks off; any other pair is stored, and MIN above MAX means
     * the range wraps through ±180.
     */
    public static void setRangeTheta(float minAngle, float maxAngle) {
        if (minAngle == -180 && maxAngle == 180) {
            THETA_RANGE_SET = false;
        } else {
            MIN_THETA = minAngle;
            MAX_THETA = maxAngle;
            THETA_RANGE_SET = true;
        }
    }

    /**
     * Parses both bounds, reports an error and changes nothing if parsing fails or a bound lies
     * outside ±89.9, and otherwise sets CAMERA's limits. When the current phi lies outside them,
     * only desiredPhi moves to the nearer bound, so apply eases there.
     */
    public static void setRangePhi(String argMinPhi, String argMaxPhi) {

        float _min;
        float _max;

        try {
            _min = Float.parseFloat(argMinPhi);
            _max = Float.parseFloat(argMaxPhi);
        } catch (Exception e) {
            UI.printError("Invalid argument of setRangePhi");
            return;
        }

        if (_min < -89.9f || _max > 89.9f) {
            UI.printError("Invalid Phi range " + _min + ".." + _max);
            return;
        }

        CAMERA.minPhi = _min;
        CAMERA.maxPhi = _max;

        if (CAMERA.phi < _min)
            CAMERA.desiredPhi = _min;

        if (CAMERA.phi > _max)
            CAMERA.desiredPhi = _max;
    }

    public static void setScaleTheta(float scale) {
        SCALE_THETA = scale;
    }

    public static void setScalePhi(float scale) {
        SCALE_PHI = scale;
    }

    /**
     * Accepts value only while the current theta is already in range and value is in range too. If
     * the current theta is out of range, both theta and desiredTheta jump to the range middle, for
     * example 0 for -60..60, or 180 for the wrapping range 150..-150.
     */
    private void setThetaIfValid(float value) {
        boolean currentThetaValid = false;
        if (MIN_THETA < MAX_THETA) {
            if (theta >= MIN_THETA && theta <= MAX_THETA) {
                currentThetaValid = true;
            }
        } else {
            if (!(theta >= MAX_THETA && theta <= MIN_THETA)) {
                currentThetaValid = true;
            }
        }

        if (currentThetaValid) {
            if (MIN_THETA < MAX_THETA) {
                if (value >= MIN_THETA && value <= MAX_THETA)
                    theta = value;
            } else {
                if (!(value >= MAX_THETA && value <= MIN_THETA))
                    theta = value;
            }
        } else {
            theta = (MIN_THETA + MAX_THETA) / 2;

            if (MIN_THETA > MAX_THETA) {
                theta += 180;
                if (theta > 180)
                    theta -= 360;

                if (theta < -180)
                    theta += 360;
            }
            desiredTheta = theta;
        }
    }

    /**
     * Sets current and desired values together, so the view jumps with no easing. initCX and
     * initCY end as view's origCX and origCY, replacing the earlier assignment; zoomInit* are left
     * unchanged.
     */
    public void copy(LeptonView view) {

        desiredTheta = theta = view.theta;
        desiredPhi = phi = view.phi;

        cx = initCX = desiredCX = view.cx;
        cy = initCY = desiredCY = view.cy;

        aspect = view.aspect;

        fov = desiredFOV = view.fov;
        dist = desiredDist = view.dist;

        x = desiredX = view.x;
        y = desiredY = view.y;
        z = desiredZ = view.z;

        minPhi = view.minPhi;
        maxPhi = view.maxPhi;
        minFOV = view.minFOV;
        maxFOV = view.maxFOV;

        origFOV = view.origFOV;
        origDist = view.origDist;
        initCX = origCX = view.origCX;
        initCY = origCY = view.origCY;
    }

    public static void setCameraMode(int mode) {

        if (mode == 1)
            CAMERA_MODE = mode;
        else
            CAMERA_MODE = 0;
    }
}
