/*
 * Draws a controller-attached laser beam, works out what the beam points at, and turns controller
 * input into script events and gamepad updates. update() runs once per frame: it refreshes the
 * GenericController wrapper and fires a click event when the click button is released. It then
 * pushes the full controller state to the script side through updateUI. render(eye) runs per eye
 * and draws the beam. On eye 0 outside the mirror pass it also hit-tests hotspots and then
 * sensors, using the beam base and tip points saved by the previous eye-0 render. All state is
 * static and shared between update and render. init must have built the mesh and the controller
 * wrapper before either runs; on Oculus, render builds them itself.
 */
package com.brivorio.android.lepton;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import java.nio.FloatBuffer;

public class VR_Controller implements Runnable {

    /**
     * Wrapper created by init; update reads button and orientation state from it each frame.
     */
    private static GenericController controller;
    /**
     * Distance to the current hotspot or sensor hit. Zero means no hit, and render then falls back
     * to the mirror distance or the full default length.
     */
    private static float beamLengthToSensor;

    public static boolean BEAM_VISIBLE = true;

    /**
     * Lets render load the laserbeam-* properties lazily on its first call, and only once unless
     * something else calls getLaserBeamProperties.
     */
    private static boolean propertiesAreSet;
    private static String TAG="Lepton";
    private static float BEAM_THICK = 3.0f;
    private static float HAND_LENGTH = 50f;
    private static float BEAM_LENGTH = 100000f;
    private static float BEAM_R = 0f;
    private static float BEAM_G = 0.5f;
    private static float BEAM_B = 1.0f;
    private static float BEAM_A = 0.5f;
    private static float OCCLUDED_BEAM_R = 1f;
    private static float OCCLUDED_BEAM_G = 1f;
    private static float OCCLUDED_BEAM_B = 0f;
    private static float ACTIVE_BEAM_R = 0f;
    private static float ACTIVE_BEAM_G = 1f;
    private static float ACTIVE_BEAM_B = 0f;
    private static float BEAM_POS_X = 150;
    private static float BEAM_POS_Y = -450;
    public  static float BEAM_POS_Z = -150;

    /**
     * Number of nested concentric tubes. init gives tube k the radius 0.5 / CYLINDER_COUNT * k, so
     * with 4 tubes the radii are 0.125, 0.25, 0.375 and 0.5.
     */
    private static int CYLINDER_COUNT = 2;
    private static int SEGMENTS_AROUND = 8;
    /**
     * Ring of SEGMENTS_AROUND vertices, 8 floats each, in the layout render declares: 3 position
     * floats, then 2 floats at byte 12, then 3 floats at byte 20. Each tube in init overwrites the
     * first SEGMENTS_AROUND entries.
     */
    private static float[] vert;
    /**
     * Triangle list holding 6 vertices per segment per tube, sized CYLINDER_COUNT *
     * SEGMENTS_AROUND * 6 * 8 floats.
     */
    private static float[] mesh;
    /**
     * Count of vertices appended by copyVertex. A value of 0 makes init rebuild the mesh, and
     * render passes the count to glDrawArrays.
     */
    private static int vertCount;

    /**
     * Set when a new laserbeam-cylinder-count differs from the current one; render then frees the
     * buffer and rebuilds the mesh.
     */
    private static boolean cylinderCountChanged;
    private static boolean gamepadsSet;

    /**
     * One-element array because glGenBuffers writes the id into an array; -1 means no GL buffer is
     * allocated.
     */
    private static int[] vboID = new int[]{-1};
    /**
     * Scratch matrix: render fills it first with the model placement and then overwrites it with
     * eye transform times model, which is the model-view it uploads.
     */
    public static float[] worldTransform = new float[16];
    private static float[] rotationTransform = new float[16];//quaternion translated to rotation matrix
    private static float[] tempMatrix = new float[16];
    public static float[] tempVec0 = new float[4];
    public static float[] tempVec1 = new float[4];
    public static float[] tempVec2 = new float[4];
    private static float[] projectionModelViewMatrix = new float[16];
    private static float beamLength;
    /**
     * Beam base and tip in the space produced by worldTransform, saved on eye 0 and read by the
     * next hit test.
     */
    private static float[] controllerPos = new float[3];
    private static float[] directionPos = new float[3];
    private static float[] angles = new float[3];

    public static LeptonVRImage.Sensor pointsToSensor;
    private static LeptonVRImage.Sensor lastPointsToSensor;
    private static LeptonHotspot pointsToHotspot;
    private static float imageU;
    private static float imageV;
    private static LeptonObject pointsToObject;
    /**
     * Time the home button was first seen held, or 0 while it is released.
     */
    private static double homeButtonPressed;
    /**
     * Last time a hotspot was hit; a hotspot stays selected for 0.5 after this.
     */
    private static double startPointingTime;
    /**
     * Click button state from the previous update, used to detect the release edge.
     */
    private static boolean lastClickButtonState;
    private static Orientation oriQuaternion;
    private static boolean firstClick=true;
    /**
     * True when the sensor hit was dropped because an object blocks it; render then draws the beam
     * in the occluded colour.
     */
    private static boolean occluded;

    /**
     * Reads the beam settings from UI properties, using the defaults shown when a property is
     * absent. A malformed hex colour or number throws a NumberFormatException, and fewer than
     * three xyz items throws an ArrayIndexOutOfBoundsException.
     */
    public static void getLaserBeamProperties() {
        // The colour is RRGGBB hex, split into 0–1 channels; for example "0077ff" gives R 0, G
        // 0x77/255 ≈ 0.467 and B 1.
        int color = Integer.parseInt(UI.getStringProp("laserbeam-color","0077ff"),16);
        BEAM_R = ((color >> 16) & 0xff) / 255f;
        BEAM_G = ((color >> 8) & 0xff) / 255f;
        BEAM_B = (color & 0xff) / 255f;
        color = Integer.parseInt(UI.getStringProp("laserbeam-color-active","00ff00"),16);
        ACTIVE_BEAM_R = ((color >> 16) & 0xff) / 255f;
        ACTIVE_BEAM_G = ((color >> 8) & 0xff) / 255f;
        ACTIVE_BEAM_B = (color & 0xff) / 255f;
        // Float.parseFloat trims the spaces around items, so " 0" parses. Z is stored negated, so
        // a configured 150 becomes -150, on the side the beam mesh extends toward.
        String[] xyz = UI.getStringProp("laserbeam-xyz","0,-450, 0").split(",");
        BEAM_POS_X = Float.parseFloat(xyz[0]);
        BEAM_POS_Y = Float.parseFloat(xyz[1]);
        BEAM_POS_Z = -Float.parseFloat(xyz[2]);
        BEAM_A = UI.getFloatProp("laserbeam-alpha",0.25f);
        BEAM_THICK = UI.getFloatProp("laserbeam-thickness-mm",3f);
        // On Oculus the thickness is capped at 7 mm, so a setting of 10 draws as 7.
        if (Lepton.OCULUS_DEVICE) {
            BEAM_THICK = Math.min(BEAM_THICK,7);
        }
        HAND_LENGTH = UI.getFloatProp("laserbeam-hand-mm",150f);
        int cylinderCount = UI.getIntProp("laserbeam-cylinder-count",4);
        // Only a real change raises the flag, so calling this again with the same count does not
        // trigger a rebuild in render.
        if (cylinderCount != CYLINDER_COUNT) {
            CYLINDER_COUNT = cylinderCount;
            cylinderCountChanged = true;
        }
        BEAM_VISIBLE = UI.getBooleanProp("laserbeam-visible",true);
        propertiesAreSet = true;
    }

    public static void headsetRecentered() {
    }

    /**
     * Builds the beam mesh only while vertCount is 0, so repeated calls keep the existing
     * geometry. Every call marks the GL buffer unallocated and replaces the controller wrapper. On
     * Oculus the wrapper gets no Daydream controller, because its state is filled natively.
     */
    public static void init() {
        if (vertCount == 0) {
            VR_Controller.vert = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 8];
            VR_Controller.mesh = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 2 * 3 * 8];
            for (int k = 1; k <= CYLINDER_COUNT; k++) {
                // Tube k of n has a radius of k/n of 0.5, so the outermost tube is 1 unit across
                // before render scales it by BEAM_THICK.
                float size = 0.5f / CYLINDER_COUNT * k;
                for (int j = 0; j < SEGMENTS_AROUND; j++) {
                    // The ring is split evenly; with 8 segments, vertex j sits at j * 45 degrees.
                    double angle = (float) (2 * Math.PI / SEGMENTS_AROUND * j);
                    VR_Controller.vert[j * 8 + 0] = (float) Math.sin(angle) * size;
                    VR_Controller.vert[j * 8 + 1] = (float) Math.cos(angle) * size;
                    VR_Controller.vert[j * 8 + 7] = 1;
                }
                // Each segment becomes two triangles joining the base ring at z 0 to the tip ring
                // at z -1. Index j+1 wraps to 0 in copyVertex, which closes the last segment onto
                // the first.
                for (int j = 0; j < SEGMENTS_AROUND; j++) {
                    VR_Controller.copyVertex(VR_Controller.mesh, j, 0);
                    VR_Controller.copyVertex(VR_Controller.mesh, j, -1.0f);
                    VR_Controller.copyVertex(VR_Controller.mesh, j+1, -1.0f);
                    VR_Controller.copyVertex(VR_Controller.mesh, j, 0);
                    VR_Controller.copyVertex(VR_Controller.mesh, j+1, -1.0f);
                    VR_Controller.copyVertex(VR_Controller.mesh, j+1, 0);
                }
            }
        }
        vboID[0] = -1;
        if (Lepton.OCULUS_DEVICE) {
            controller = new GenericController(null);
        } else {
            controller = new GenericController(VR_Activity.controller);
        }
    }

    /**
     * Appends one ring vertex to mesh at position vertCount, wrapping the index modulo
     * SEGMENTS_AROUND. It replaces the vertex's z with the given value and advances vertCount.
     */
    private static void copyVertex(float[] mesh, int offset, float z) {
        int start = VR_Controller.vertCount * 8;
        System.arraycopy(VR_Controller.vert, offset % SEGMENTS_AROUND * 8, mesh, start, 8);
        mesh[start + 2] = z;
        VR_Controller.vertCount++;
    }

    /**
     * Deletes the GL buffer only when one was allocated, then marks it unallocated so render
     * generates a new one.
     */
    public static void releaseBuffer() {
        if (vboID[0] != -1) {
            GLES20.glDeleteBuffers(1, vboID, 0);
        }
        vboID[0] = -1;
    }

    /**
     * Per-frame input step. It refreshes the controller, handles a click on release, then forwards
     * the state through updateUI. Click handling uses the pointing state left by the most recent
     * eye-0 render.
     */
    public static void update() {
        if (controller != null) {
            controller.updateGeneric();
        }
        LeptonRenderer.VR_FPS++;

        oriQuaternion = controller.orientation;

        if (!VR_Activity.VR_ONLY_MODE) {
            // Records only the first moment the home button is held; releasing it resets the time
            // to 0.
            if (controller.homeButtonState) {
                if (homeButtonPressed == 0) {
                    homeButtonPressed = Lepton.getTime();
                }
            } else {
                homeButtonPressed = Lepton.getTime();
                homeButtonPressed = 0;
            }
        }

        // A click fires only on the frame the button goes from pressed to released, and only while
        // the beam is visible. A hotspot takes precedence over a sensor.
        if (BEAM_VISIBLE && !controller.clickButtonState && lastClickButtonState) {

            //======check for single click button input
            Log.d(TAG," pointsToSensor=" +pointsToSensor +" pointsToHotspot=" +pointsToHotspot);
            if (pointsToHotspot != null) { //User clicked on a hotspot
                VR_Controller.vibrateController(1f);
                String a = "vrHotspotActivated("+pointsToHotspot.hotspotID+")";
                Log.w(TAG,"***** Fire event: " +a);
                // A VR client does not fire the event locally. It forwards a lepton.fireEvent
                // script to the server, over Bluetooth when that is enabled or otherwise by
                // running lepton.sendToServer.
                if (Lepton.VR_CLIENT) {
                    String b = "lepton.fireEvent('vrHotspotActivated(" + pointsToHotspot.hotspotID + ")')";
                    if (Lepton.BLUETOOTH_ENABLED) {
                        Log.w(TAG,"***** Send to server: " +b);
                        Bluetooth.sendToServer(b, true, true);
                    }
                    else {
                        String c = "lepton.sendToServer(\"" +b +"\")";
                        Log.w(TAG,"***** Execute command: " +c);
                        UI.thisUI.execute(c);
                    }
                }
                else {
                    UI.fireEvent(a);
                }
            }

            else if (pointsToSensor != null) { //User clicked on an image plane
                LeptonVRImage img = pointsToSensor.image;
                // The event carries the image id, the sensor id and the pointed U and V on that
                // image.
                String arg = "sensorActivated(" + img.imageID + "," + pointsToSensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ")";

                //VR menu handling:
                if (Bluetooth.menu != Bluetooth.MENU.NONE) {
                    Log.w(TAG,"sensorID=" +pointsToSensor.sensorID +" Bluetooth.menu=" +Bluetooth.menu);
                    if ((Bluetooth.menu == Bluetooth.MENU.CONNECTION_MENU_MODE && pointsToSensor.sensorID.equals("0")) ||
                        (Bluetooth.menu == Bluetooth.MENU.LEPTONVR_MENU_MODE && pointsToSensor.sensorID.equals("2"))) {
                        //do not dismiss dialog box
                    } else {
                        LeptonVRDialog.dismissVRDialog();
                        try {
                            Bluetooth.handleMenuItem(Integer.parseInt(pointsToSensor.sensorID));
                        } catch (NumberFormatException e) {}
                        Bluetooth.menu = Bluetooth.MENU.NONE;
                    }

                }

                else if (Lepton.VR_CLIENT) {
                    // In client menu mode the sensor id selects a connection instead of being sent
                    // as an event.
                    if (VR_Client.VR_MENU_MODE) {
                        String b = "lepton.fireEvent('sensorActivated(" + img.imageID + ","  + pointsToSensor.sensorID +  "," + img.pointedUV[0] + "," + img.pointedUV[1] + ")')";
                        Log.w(TAG,"Handle VR menu event " +b);
                        VR_Client.connectionSelected(pointsToSensor.sensorID);
                    }
                    else {
                        // On a teleport plane the click moves the viewer there instead of
                        // notifying the server.
                        if (pointsToSensor.image.isTeleportPlane) {
                            VR_Teleport.teleportTo(pointsToSensor.image);
                        }
                        else {
                            String b = "lepton.fireEvent('sensorActivated(" + img.imageID + "," + pointsToSensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ")')";
                            String c = "lepton.sendToServer(\"" +b +"\")";
                            Log.w(TAG,"***** Execute command: " +c);
                            if (Lepton.BLUETOOTH_ENABLED) {
                                Bluetooth.sendToServer(b, true, true);
                            }
                            else {
                                UI.thisUI.execute(c);
                            }
                        }
                    }
                }

                else {
                    Log.w(TAG,"***** Fire event: " +arg);
                    UI.fireEvent(arg);
                }
            }
        }

        updateUI(controller);

        // Stored after the click check so the next frame can compare against this frame's state.
        lastClickButtonState = controller.clickButtonState;
    }

    public static void resetGamepad() {
        gamepadsSet = false;
    }

    /**
     * Draws the beam for one eye; on eye 0 outside the mirror pass it first updates what the beam
     * points at and how long it is. On Oculus it also draws the controller model, and does so even
     * when the beam is hidden.
     */
    public static void render(int eye) {
        if (Lepton.OCULUS_DEVICE && vert == null) {init();}

        if (Lepton.OCULUS_DEVICE && LeptonRenderer.CONTROLLER_MODEL) {
            ControllerModel.render(OculusQuestJNI.controllerNo, tempVec0, rotationTransform);
        }

        // Millimetre settings are divided by mm to get model units; for example, with mm 10 a 3 mm
        // thickness becomes 0.3. Without a model, mm is 1.
        float mm = Lepton.MODEL == null ? 1 : Lepton.MODEL.mm;
        if (!BEAM_VISIBLE) {return;}

        Shaders.useProgram(Shaders.MAIN_SHADER);
        if (!propertiesAreSet) {getLaserBeamProperties();}

        // Either no buffer exists yet or the tube count changed. In the second case the old buffer
        // is freed and vertCount is zeroed so init rebuilds the mesh before it is uploaded. The
        // upload is mesh.length * 4 bytes, one float each.
        if (vboID[0] == -1 || cylinderCountChanged) {
            if (cylinderCountChanged) {
                releaseBuffer();
                vertCount = 0;
                init();
            }
            GLES20.glGenBuffers(1, vboID, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VR_Controller.mesh.length * 4, FloatBuffer.wrap(VR_Controller.mesh), GLES20.GL_STATIC_DRAW);
            LeptonRenderer.currentVBO = vboID[0];
            Log.d(TAG, "Laser beam geometry loaded");
            cylinderCountChanged = false;
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
        LeptonRenderer.currentVBO = vboID[0];
        GLES20.glEnableVertexAttribArray(0);
        // The stride is 32 bytes, one 8-float vertex, and matches the layout written into vert.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(true);

        Uniforms.setUniform1i(15, 0);
        Uniforms.setUniform1i(20, 0);
        Uniforms.setUniform1i(3, 0);
        if (Lepton.USE_ISLIT_UNIFORM) {
            Uniforms.setUniform1i(4, 0);
        }
        else {
            Uniforms.setUniform1f(9, 1);
        }

        float bPosX = BEAM_POS_X / mm;
        float bPosY = BEAM_POS_Y / mm;
        float bPosZ = BEAM_POS_Z / mm;

        //======find out if we are pointing to a sensor/object:
        if (eye == 0 && !LeptonMirror.MIRROR_PASS) {

            float distToMirror = 0;
            if (Lepton.MODEL != null && Lepton.MODEL.hasMirrors) {
                distToMirror = LeptonMirror.distToMirror(controllerPos, directionPos);
            }

            // The old hotspot stops blinking before the test and resumes if it is hit again.
            if (pointsToHotspot != null) {pointsToHotspot.blinkFast(false);}
            LeptonHotspot hotspot = LeptonHotspot.pointingToHotspot(controllerPos,directionPos);
            if (hotspot != null) {
                pointsToHotspot = hotspot;
                pointsToHotspot.blinkFast(true);
                beamLengthToSensor = pointsToHotspot.resXY[2];
                startPointingTime =Lepton.getTime();
            }
            else {
                // After a miss the hotspot stays selected until 0.5 has passed since the last hit,
                // so brief misses keep it clickable; only then are the hotspot and distance
                // cleared.
                if (Lepton.getTime() - startPointingTime > .5) {
                    pointsToHotspot = null;
                    beamLengthToSensor = 0;
                }
            }

            if (pointsToHotspot == null) {

                // Sensors are tested only when no hotspot is selected.
                pointsToSensor = LeptonVRImage.pointingToSensor(controllerPos,directionPos);

                //======add occlusion testing if we're in client mode:
                if (pointsToSensor != null && Lepton.TELEPORT_ANYWHERE && Lepton.VR_CLIENT && !VR_Client.VR_MENU_MODE) {
                    occluded = VR_Teleport.occludedWithObject(controllerPos,directionPos);
                    if (occluded) {pointsToSensor = null;}
                }
                else {occluded = false;}

                // On a change of target, sensorOver(...,false) fires for the old sensor before
                // sensorOver(...,true) fires for the new one, with a short vibration on Oculus. In
                // VR menu mode no events fire and the last sensor is left unchanged.
                if (pointsToSensor != lastPointsToSensor) {
                  if (!VR_Client.VR_MENU_MODE) {
                    String oldArg = null;
                    if (lastPointsToSensor != null) {
                            LeptonVRImage img = lastPointsToSensor.image;
                            oldArg = "sensorOver(" + img.imageID + "," + lastPointsToSensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ",false)";
                            if (Lepton.OCULUS_DEVICE) {VR_Controller.vibrateController(.5f);}
                    }
                    String newArg = null;
                    if (pointsToSensor != null) {
                        LeptonVRImage img = pointsToSensor.image;
                        newArg = "sensorOver(" + img.imageID + "," + pointsToSensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ",true)";
                        if (Lepton.OCULUS_DEVICE) {VR_Controller.vibrateController(.7f);}
                    }
                        if (oldArg != null) {
                            UI.fireEvent(oldArg);

                        }
                        if (newArg != null) {
                            UI.fireEvent(newArg);

                        }
                        lastPointsToSensor = pointsToSensor;
                    }
                  }

                  if (pointsToSensor != null) {
                    beamLengthToSensor = pointsToSensor.image.pointedUV[2];
                  }
                }

              // Beam length priority: hit distance first, then distance to a mirror, otherwise
              // BEAM_LENGTH / mm; with mm 1 that is 100000.
              if (beamLengthToSensor  > 0) {beamLength = beamLengthToSensor;}
              else if (distToMirror > 0) {beamLength = distToMirror;}
              else {beamLength = BEAM_LENGTH / mm;}
            }


        // For the mirror reflection the beam is moved into the camera-relative frame, reflected,
        // and moved back to the camera position.
        if (LeptonMirror.MIRROR_PASS) {
            // moveViewToWorldTransform
            MatrUtil.loadTranslate(tempMatrix,-StereoRenderer.vrCameraCurrentPos[0],-StereoRenderer.vrCameraCurrentPos[1],-StereoRenderer.vrCameraCurrentPos[2]);

            MatrUtil.multiply(worldTransform,tempMatrix,LeptonMirror.mirrorReflectionTransform); // mirror reflection transform

            MatrUtil.translateApply(worldTransform, StereoRenderer.vrCameraCurrentPos[0], StereoRenderer.vrCameraCurrentPos[1], StereoRenderer.vrCameraCurrentPos[2]); // final place of the object
        }
        else {
            MatrUtil.loadIdentity(worldTransform);
        }

        // Oculus reports the controller position natively, scaled here by 1000/mm; with mm 1 a
        // reading of 0.3 becomes 300. Other devices use the fixed BEAM_POS offset.
        if (Lepton.OCULUS_DEVICE) {
            OculusQuestJNI.getControllerPosition(tempVec0);
            float TEMPSCALE=1000/mm;
            tempVec0[0]*=TEMPSCALE;
            tempVec0[1]*=TEMPSCALE;
            tempVec0[2]*=TEMPSCALE;

            MatrUtil.translateApply(worldTransform, tempVec0[0], tempVec0[1], tempVec0[2]);
        }
        else {MatrUtil.translateApply(worldTransform,bPosX,bPosY,bPosZ);}

        if (Lepton.OCULUS_DEVICE) {
            OculusQuestJNI.getControllerOrientation(rotationTransform);
        }
        else {
            // Without an orientation reading the beam is not drawn this frame.
            if (oriQuaternion == null) return;
            oriQuaternion.toRotationMatrix(rotationTransform);
        }
        if (!Lepton.OCULUS_DEVICE)
            MatrUtil.rotateXApply(rotationTransform, -15);

        // Combines placement and rotation into tempMatrix, leaving worldTransform free for the
        // final product.
        MatrUtil.multiply(tempMatrix, worldTransform, rotationTransform);

        //offset it from the eye by the hand length
        if (!Lepton.OCULUS_DEVICE) {
            // Moves the beam start out along its local -Z by the hand length, on non-Oculus
            // devices only.
            MatrUtil.translateApply(tempMatrix, 0,0, -HAND_LENGTH/mm);
        }

        // Scales the unit mesh so the outer tube is BEAM_THICK across and its z range of 0 to -1
        // spans the full beam length.
        MatrUtil.scaleApply(tempMatrix, BEAM_THICK / mm, BEAM_THICK / mm, beamLength);
        MatrUtil.multiply(worldTransform, VR.EYE_TRANSFORM_MATRIX, tempMatrix);

        //======potential hit testing: find position and direction of controller in world space (only once, on left eye)
        // Potential strike testing dont do this when capturing mirror
        if (eye == 0 && !LeptonMirror.MIRROR_PASS) {
            // Transforms the mesh base (0,0,0) and tip (0,0,-1) for the next hit test.
            MatrUtil.multiplyByVec3XYZ(controllerPos, worldTransform, 0, 0, 0);
            MatrUtil.multiplyByVec3XYZ(directionPos, worldTransform, 0, 0, -1);
        }

        // The RGB is multiplied by alpha before upload; for example, a colour of 0, 0.5, 1 with
        // alpha 0.25 becomes 0, 0.125, 0.25, 0.25. The beam is the active colour when pointing at
        // something, the occluded colour when blocked, and the base colour otherwise.
        if (pointsToSensor == null && pointsToHotspot == null) {
            if (occluded) {
                Uniforms.setUniform4f(2, OCCLUDED_BEAM_R * BEAM_A, OCCLUDED_BEAM_G * BEAM_A, OCCLUDED_BEAM_B * BEAM_A, BEAM_A);
            }
            else {
                Uniforms.setUniform4f(2, BEAM_R * BEAM_A, BEAM_G * BEAM_A, BEAM_B * BEAM_A, BEAM_A);
            }
        }
        else {
            Uniforms.setUniform4f(2, ACTIVE_BEAM_R * BEAM_A, ACTIVE_BEAM_G * BEAM_A, ACTIVE_BEAM_B * BEAM_A, BEAM_A);
        }

        MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        Uniforms.setUniformMatrix4x4(1, worldTransform);//modelview
        Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);//modelviewprojection

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);

        LeptonMaterial.enableCullFace(true);
        // Leaves buffer object 0 bound once the beam is drawn.
        LeptonRenderer.setGlobalBufferObject(0, true);
    }

    /**
     * Moves the hotspot's local point into world space with its transform and returns its distance
     * from controllerPos.
     */
    private static float distanceToHotspot(LeptonHotspot hotspot) {
        MatrUtil.multiplyByVec3XYZ(tempVec0, hotspot.worldTransform, hotspot.x, hotspot.y, hotspot.z);
        MatrUtil.vec3Subtract(tempVec1, tempVec0, controllerPos);
        return MatrUtil.vec3Length(tempVec1);
    }

    /**
     * Only Oculus vibrates. Each call starts the motor and a new thread that stops it about 100 ms
     * later, so overlapping calls each get their own stopper.
     */
    private static void vibrateController(float amplitude) {
        if (!Lepton.OCULUS_DEVICE) {return;}
        else {
            OculusQuestJNI.vibrateController(amplitude);
            // stop the vibration shortly afterwards on a separate thread
            Thread t = new Thread(new VR_Controller());
            t.start();
        }
    }

    @Override
    public void run() {
        try {Thread.sleep(100);} catch (Exception e) {}
        OculusQuestJNI.vibrateController(0);
    }

    /**
     * Buffer reused by updateUI; it is cleared at the start of each use.
     */
    private static StringBuilder sb = new StringBuilder(1000);

    /**
     * Sends controller state to the script side in one of two forms. With SINGLE_INTERACTION it
     * calls leptonGamepadHandler with positional arguments: timestamp, quaternion, click,
     * touching, touch x and y, app, home, volume down and volume up. Otherwise it calls
     * leptonGamepad with an object only if that function is defined; the object has a timestamp, a
     * four-value orientation and five buttons. On Oculus the orientation comes from
     * orientationQuaternionOculus in stored order.
     */
    private static void updateUI(GenericController controller) {
        if (UI.SINGLE_INTERACTION) {
            String cmd ="leptonGamepadHandler(" + controller.timestamp +"," +
                (!Lepton.OCULUS_DEVICE ?
                controller.orientation.w + "," + controller.orientation.x + "," + controller.orientation.y + "," + controller.orientation.z + "," :
                controller.orientationQuaternionOculus[0] + "," + controller.orientationQuaternionOculus[1] + "," + controller.orientationQuaternionOculus[2] + "," + controller.orientationQuaternionOculus[3] + ",") +
                    controller.clickButtonState +"," + controller.isTouching +"," +controller.touch.x +"," + controller.touch.y + "," +
                    controller.appButtonState + "," + controller.homeButtonState + "," + controller.volumeDownButtonState + "," + controller.volumeUpButtonState + ");";

            UI.execute(cmd,false);
        }
        else {
            sb.setLength(0);
            sb.append("if (typeof leptonGamepad !== 'undefined') \nleptonGamepad( {\n");
                    sb.append("id:'Daydream Controller',\n");
                    sb.append("timestamp:").append(controller.timestamp).append(",\n");
                    sb.append("orientation:[\n");
                    if (!Lepton.OCULUS_DEVICE) {
                        sb.append(controller.orientation.w).append(",\n");
                        sb.append(controller.orientation.x).append(",\n");
                        sb.append(controller.orientation.y).append(",\n");
                        sb.append(controller.orientation.z);
                    }
                    else {
                        sb.append(controller.orientationQuaternionOculus[0]).append(",\n");
                        sb.append(controller.orientationQuaternionOculus[1]).append(",\n");
                        sb.append(controller.orientationQuaternionOculus[2]).append(",\n");
                        sb.append(controller.orientationQuaternionOculus[3]);
                    }
                sb.append("],\n");
                sb.append("buttons:[\n");
                        sb.append("{ id:'Pad',\n");
                        sb.append("pressed:").append(controller.clickButtonState).append(",\n");
                        sb.append("touched:").append(controller.isTouching).append(",\n");
                        if (!Lepton.OCULUS_DEVICE) {
                            sb.append("touchX:").append(controller.touch.x).append(",\n");
                            sb.append("touchY:").append(controller.touch.y).append("},\n");
                        } else {
                            sb.append("touchX:").append(controller.oculusTouchX).append(",\n");
                            sb.append("touchY:").append(controller.oculusTouchY).append("},\n");
                        }
                        sb.append("{ id:'App',\n");
                        sb.append("pressed:").append(controller.appButtonState).append("},\n");
                        sb.append("{ id:'Home',\n");
                        sb.append("pressed:").append(controller.homeButtonState).append("},\n");
                        sb.append("{ id:'Vol-',\n");
                        sb.append("pressed:").append(controller.volumeDownButtonState).append("},\n");
                        sb.append("{ id:'Vol+',\n");
                        sb.append("pressed:").append(controller.volumeUpButtonState).append("}\n");
                        sb.append("] } );\n");

                        UI.execute(sb.toString(),true);
        }
    }


    /**
     * Holds one device-independent set of controller fields. On Oculus,
     * OculusQuestJNI.updateController fills them; otherwise updateGeneric copies them from the
     * Daydream controller.
     */
    static class GenericController {
        double timestamp;
        Orientation orientation;
        boolean clickButtonState;
        boolean isTouching;
        PointF touch;
        boolean appButtonState;
        float oculusTouchX;
        float oculusTouchY;
        float [] orientationQuaternionOculus= new float[4];
        boolean homeButtonState;
        boolean volumeDownButtonState;
        boolean volumeUpButtonState;
        /**
         * Time the app button was first seen held; 0 while it is released.
         */
        double appButtonPressTime = 0;
        Controller daydream;

        public void updateGeneric() {
            if (Lepton.OCULUS_DEVICE) {
                OculusQuestJNI.updateController(this);
            }
            else {
                timestamp = daydream.timestamp;
                orientation = daydream.orientation;
                clickButtonState = daydream.clickButtonState;
                isTouching = daydream.isTouching;
                touch = daydream.touch;
                appButtonState = daydream.appButtonState;
                // Holding the app button for more than 5 time units ends the activity and exits
                // the process; releasing it earlier resets the timer.
                if (appButtonState) {
                    double now = Lepton.getTime();
                    if (appButtonPressTime == 0) {
                        appButtonPressTime =now;
                    }
                    else if (now - appButtonPressTime > 5) {
                        VR_Activity.activity.terminate();
                        System.exit(1);
                    }
                }
                else {
                    appButtonPressTime = 0;
                }
                homeButtonState = daydream.homeButtonState;
                volumeDownButtonState = daydream.volumeDownButtonState;
                volumeUpButtonState = daydream.volumeUpButtonState;
            }
        }

        /**
         * On Oculus the Daydream controller is null, which works because updateGeneric reads it
         * only on the non-Oculus path.
         */
        public GenericController(Controller daydream) {
            this.daydream = daydream;
        }
    }

}
