/*
 * Turns raw touch events into camera gestures for a rendered scene. touchStart, touchMove and
 * touchEnd parse string arrays of coordinates into shared static state: normalized positions, down
 * positions, finger count and tap times. handleTouches, called separately, reads that state and
 * drives rotation, panning, pinch zoom, double-tap zoom and a two-finger hold that enters measure
 * mode. All four are synchronized on the class, so event parsing and gesture handling never
 * interleave. Between calls, prevx/prevy and TOUCH_MODE carry a gesture across frames, and -1 in
 * prevx/prevy marks that no previous position exists yet.
 */
package com.brivorio.android.lepton;

import android.util.Log;
import android.view.WindowManager;

public class TouchController {
    /**
     * Per-gesture switches; setModes overwrites them from a command array and initialize turns
     * them all back on.
     */
    private static boolean MEASURE_MODE_ENABLED = true;
    private static boolean ZOOM_MODE_ENABLED    = true;
    private static boolean PAN_MODE_ENABLED     = true;
    private static boolean ROTATE_MODE_ENABLED  = true;
    /**
     * When false, handleTouches ignores all touches while a script is running.
     */
    public static boolean HANDLE_TOUCH_ON_ANIMATION = false;
    
    /**
     * Current gesture held in TOUCH_MODE; it stays set until every finger lifts, so a pinch that
     * drops to one finger does not turn into a rotation.
     */
    private static final int TOUCH_MODE_NONE = 0; 
    private static final int TOUCH_MODE_ROTATE = 1; 
    private static final int TOUCH_MODE_ZOOM = 2;
    private static final int TOUCH_MODE_MOVE = 3;
    private static final int TOUCH_MODE_MEASURE = 4;
    /**
     * Seconds two fingers must stay down, and the largest summed x and y drift per finger in
     * normalized units, for a two-finger hold to start measuring.
     */
    private static final float MEASURE_TAP_TIMEOUT = 0.5f;
    private static final float MEASURE_TAP_TOLERANCE = 0.03f;
    private static double startTwoFingerTapTime;
    /**
     * Seconds within which a touch must end, counted from the previous single-touch start, to
     * count as a double tap.
     */
    private static final double DOUBLE_TAP_TIME = 0.4;
    
    private static String TAG = "Lepton";
    private static int TOUCH_MODE;
    /**
     * Rotation added for a drag across the full screen width (theta) or height (phi) at maximum
     * field of view; scaled down as the view zooms in.
     */
    private static final float STEP_THETA = 180.0f;
    private static final float STEP_PHI = 120.0f;
    
    // NOTE: Touch coordinates are normalized for compatibility with preview and angle
    // calculations will not work if framebuffer is rotated.
    public static int touchCount;
    /**
     * Only the first two fingers are tracked: initx/inity keep where each finger went down,
     * touchx/touchy the latest position, both as fractions of framebuffer size.
     */
    public static float [] initx = new float[2];
    public static float [] inity = new float[2];
    public static float [] touchx = new float[2];
    public static float [] touchy = new float[2];
    /**
     * Positions seen by the previous handleTouches call; -1 means none, so the next move only
     * records a position instead of applying a delta.
     */
    private static float [] prevx = new float[2];
    private static float [] prevy = new float[2];
    private static int prevTouchCount;
    
    /**
     * Forces the reset path on the next handleTouches call, as if all fingers had lifted.
     */
    private static boolean GESTURE_ENDED;
    private static boolean DOUBLE_TAP;
    private static double firstTapTime;
    private static double secondTapTime;
    /**
     * Set when a measure gesture ends so that the next touch fires hideMeasure.
     */
    private static boolean HIDE_MEASURE_ON_NEXT_TOUCH;
    private static boolean detectMeasureGestureMode;
    
    /**
     * Re-enables every gesture and clears the finger count; positions, tap times and TOUCH_MODE
     * keep their values.
     */
    public static void initialize() {
        MEASURE_MODE_ENABLED = true;
        ZOOM_MODE_ENABLED = true;
        PAN_MODE_ENABLED = true;
        ROTATE_MODE_ENABLED = true;
        touchCount = 0;
    }
    
    public static boolean isMeasuring() {
        return TOUCH_MODE == TOUCH_MODE_MEASURE;
    }
    
    private static void endGesture() {
        GESTURE_ENDED = true;
    }
    
    /**
     * Element 0 of notesAndLocs is skipped and the rest are x,y pairs in pixels, so 5 entries give
     * two fingers. Fingers beyond two still count in touchCount but their positions are dropped.
     */
    public synchronized static void touchStart(String [] notesAndLocs) {
        if(LeptonRenderer.RENDERING_PAUSED) return;
        
        LeptonRenderer.touchEventCount++;
        
        float x, y;
        int tc = (notesAndLocs.length - 1) / 2;
        
        for(int i = 1, j = 0; i < notesAndLocs.length; i += 2, j++) {
            x = Float.parseFloat(notesAndLocs[i]);
            y = Float.parseFloat(notesAndLocs[i+1]);
            
            // Scale touch coordinates to implement scale to fit
            if(UI.USE_SCALED_DENSITY) {
                x *= Lepton.scaledDensity;
                y *= Lepton.scaledDensity;
            }
            
            if(j < 2) {
                // Dividing by framebuffer size maps, for example, x = 540 on a 1080-wide buffer to
                // 0.5.
                touchx[j] = x / (float)LeptonRenderer.framebufferWidth;
                touchy[j] = y / (float)LeptonRenderer.framebufferHeight;
                initx[j] = touchx[j];
                inity[j] = touchy[j];
            }
        }
        
        touchCount = tc;
        
        // Shift tap times so firstTapTime holds the previous single-touch start and secondTapTime
        // this one.
        if(touchCount == 1) {
            firstTapTime = secondTapTime; 
            secondTapTime = Lepton.getTime();
        }
        
        // A single tap following the previous one within DOUBLE_TAP_TIME leaves the scene's stable
        // flag alone; a slower tap or any multi-finger touch marks it unstable.
        if(secondTapTime - firstTapTime > DOUBLE_TAP_TIME || touchCount > 1) {
            UI.setSceneStable(false);
            if(LeptonView.CAMERA != null) LeptonView.CAMERA.resetNonStableCount();
        }
        
        // Touching a running script pauses it, except in VR emulation.
        if(LeptonScript.isRunning() && !LeptonRenderer.VR_EMULATION) {
            // Don't stop script if touch is near the edges
            float edge = 0.05f;
            
            // With edge 0.05, a finger at x = 0.03 or 0.97 returns here, leaving the script
            // running and also skipping the hot-zone check below.
            if(touchx[0] < edge ||
               touchx[0] > 1.0f-edge) {
                return; 
            }
            
            if(touchCount > 1) {
                 if (touchx[1] < edge ||
                     touchx[1] > 1.0f-edge) {
                     return; 
                 }                 
            }

            LeptonScript.pauseScript(true);
        }

        if(touchCount == 1) {
            // Handle touch for hot zones in the VR image
            LeptonVRImage.handleTouch(touchx[0], touchy[0], true);
        }
    }
    
    /**
     * Same parsing as touchStart but only current positions change, so initx/inity keep the down
     * positions that pinch ratio and measure drift are judged against.
     */
    public synchronized static void touchMove(String [] notesAndLocs) {
        if(LeptonRenderer.RENDERING_PAUSED) return;
        
        LeptonRenderer.touchEventCount++;

        // Any movement marks the scene unstable.
        UI.setSceneStable(false);
        if(LeptonView.CAMERA != null) LeptonView.CAMERA.resetNonStableCount();
        
        float x, y;
        int tc = (notesAndLocs.length - 1) / 2;
        
        for(int i = 1, j = 0; i < notesAndLocs.length; i += 2, j++) {
            x = Float.parseFloat(notesAndLocs[i]);
            y = Float.parseFloat(notesAndLocs[i+1]);
           
            // Scale touch coordinates to implement scale to fit
            if(UI.USE_SCALED_DENSITY) {
                x *= Lepton.scaledDensity;
                y *= Lepton.scaledDensity;
            }
            
            if(j < 2)  {
                touchx[j] = x / (float)LeptonRenderer.framebufferWidth;
                touchy[j] = y / (float)LeptonRenderer.framebufferHeight;
            }
            
            
        }
            
        touchCount = tc;
        if(touchCount == 2) {
            if(touchCount == 2) {
                touchCount = tc;
            }
        }
    }
    
    public synchronized static void touchEnd(String [] notesAndLocs) {
        if(LeptonRenderer.RENDERING_PAUSED) return;
        
        LeptonRenderer.touchEventCount++;
        
        // One end event removes one finger, whatever the array holds.
        touchCount--;
        // Compared with the previous tap's start: taps starting at 10.0 and 10.2, the second
        // ending at 10.35, give 0.35, under 0.4, so a double tap is queued for handleTouches.
        if(Lepton.getTime() - firstTapTime < DOUBLE_TAP_TIME)
            DOUBLE_TAP = true;
        
        // The script resumes only once the last finger lifts.
        if(LeptonScript.isRunning() && !LeptonRenderer.VR_EMULATION && touchCount == 0) {
            LeptonScript.continueScript(true);
        }
        
        if(touchCount == 0) {
            LeptonVRImage.handleTouch(0, 0, false);
        }
    }
    
    /**
     * Applies touch state to the camera once per call, building each gesture from the difference
     * between current positions and those stored on the previous call.
     */
    public synchronized static void handleTouches() {
        if(LeptonRenderer.RENDERING_PAUSED) return;
        if(LeptonScript.isRunning() && !HANDLE_TOUCH_ON_ANIMATION) return;
        
        float dx = 0, dy = 0;
        
        // Gesture for entering measure mode (2 finger tap) 
        if(MEASURE_MODE_ENABLED && !Lepton.ARMode() && !Lepton.ARCoreMode()) {
            // Two-finger hold: detection starts when the count rises to two; once more than 0.5
            // seconds pass, each finger's |dx|+|dy| from its down position must be under 0.03
            // (0.01 + 0.015 = 0.025 qualifies). Detection stops after that check, or as soon as
            // the count is no longer two.
            if(detectMeasureGestureMode) {
                if(touchCount == 2) {
                    if(Lepton.getTime() - startTwoFingerTapTime > MEASURE_TAP_TIMEOUT) {
                        float d1 = Math.abs(touchx[0] - initx[0]) + Math.abs(touchy[0] - inity[0]);
                        float d2 = Math.abs(touchx[1] - initx[1]) + Math.abs(touchy[1] - inity[1]);
                        if(d1 < MEASURE_TAP_TOLERANCE &&
                           d2 < MEASURE_TAP_TOLERANCE) {
                            // Measure mode initiated
                            DepthMap.initMeasure(initx[0], inity[0], initx[1], inity[1]);
                            TOUCH_MODE = TOUCH_MODE_MEASURE;
                        }
                        detectMeasureGestureMode = false;
                    }
                }
                else {
                    detectMeasureGestureMode = false;
                }
            }
            else {
                if(touchCount == 2) {
                    if(prevTouchCount < 2) {
                        startTwoFingerTapTime = Lepton.getTime();
                        detectMeasureGestureMode = true;
                    }
                }
            }
        }
        
        // A double tap resets a zoomed camera, otherwise asks the renderer to start a double-tap
        // zoom.
        if (DOUBLE_TAP) {
            if(ZOOM_MODE_ENABLED) {
                if (LeptonView.CAMERA.isZoomed()) {
                    // TODO: set camera mode
                    LeptonView.CAMERA.reset();
                } else {
                    LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = true;
                }
            }
            DOUBLE_TAP = false;
        }
        // Gesture reset: previous positions go to -1 and smooth panning started by a pinch or
        // measure is stopped.
        if (touchCount == 0 || GESTURE_ENDED) {
            prevx[0] = prevx[1] = prevy[0] = prevy[1] = -1;
            if (TOUCH_MODE == TOUCH_MODE_ZOOM) {
                // Angle was set by hand. Start easing scale.
                LeptonView.CAMERA.stopSmoothPan();
            }
            if(TOUCH_MODE == TOUCH_MODE_MEASURE) {
                HIDE_MEASURE_ON_NEXT_TOUCH = true;
                LeptonView.CAMERA.stopSmoothPan();
            }
            TOUCH_MODE = TOUCH_MODE_NONE;
            prevTouchCount = touchCount;
            GESTURE_ENDED = false;
            return;
        }
        // While measuring, touches do nothing else until all fingers lift.
        if(TOUCH_MODE == TOUCH_MODE_MEASURE) return;
        if(touchCount > 0 && HIDE_MEASURE_ON_NEXT_TOUCH) {
            UI.fireEvent("hideMeasure");
            HIDE_MEASURE_ON_NEXT_TOUCH = false;
        }
        if(touchCount > 0) UI.setSceneStable(false);
        if (touchCount == 1) {
            GESTURE_ENDED = false;
            // no single-touch rotation during pinch-zoom
            if (TOUCH_MODE == TOUCH_MODE_ZOOM) {
                return;
            }
            
            boolean arMode = Lepton.ARMode();
            boolean arCoreMode = Lepton.ARCoreMode();
            
            // Horizontal drag. With fov a sixteenth of maxFOV, (1/16)^0.25 = 0.5, so the step is
            // 90 and a drag over 0.1 of the width adds 9 to theta.
            if (touchx[0] != prevx[0]) {
                // only rotate if pinch was not just released
                // otherwise, 1 finger touch will rotate the scene as soon as pinch is done
                if (prevx[0] != -1) {
                    if(ROTATE_MODE_ENABLED) {
                        float scaledThetaStep = STEP_THETA * (float) Math.pow(
                                LeptonView.CAMERA.fov / LeptonView.CAMERA.maxFOV, .25);
                        if(LeptonRenderer.VR_EMULATION_ORI) {
                            ((WindowManager) Lepton.context.getSystemService("window"))
                                    .getDefaultDisplay().getRotation();
                            // In orientation emulation the x and y drag are projected onto an axis
                            // rotated by PSI_RAD, so one theta change covers both directions and
                            // the vertical branch below skips phi.
                            double dTheta = (- (touchx[0] - prevx[0]) * Math.cos(LeptonVREmulation.PSI_RAD)
                                    - (touchy[0] - prevy[0]) * Math.sin(LeptonVREmulation.PSI_RAD));
                            LeptonView.CAMERA.addDesiredTheta((float) (scaledThetaStep * dTheta));
                        }
                        else
                        if(!arMode) 
                            LeptonView.CAMERA.addDesiredTheta(scaledThetaStep * (touchx[0] - prevx[0]));
                    }
                    else if(PAN_MODE_ENABLED && !LeptonRenderer.VR_EMULATION) { // TODO: handle pan on a non-equirect photosphere
                        // With rotation disabled, a horizontal drag pans the centre instead,
                        // outside AR modes and VR emulation.
                        float cx1, cx2;
                        cx1 = prevx[0];
                        cx2 = touchx[0];
                        if(!arMode  && !arCoreMode) {
                            LeptonView.CAMERA.addDesiredCXCY(cx2 - cx1, 0);
                        }
                    }
                    // dx and dy are kept whichever branch ran, for the AR pan calls below.
                    dx = touchx[0] - prevx[0];
                }
                prevx[0] = touchx[0];
            }
            if (touchy[0] != prevy[0]) {
                // only rotate if pinch was not just released
                // otherwise, 1 finger touch will rotate the scene as soon as pinch is done
                if (prevy[0] != -1) {
                    if(ROTATE_MODE_ENABLED) {
                        if(!LeptonRenderer.VR_EMULATION_ORI) {
                            float scaledPhiStep = STEP_PHI * (float) Math.pow(
                                    LeptonView.CAMERA.fov / LeptonView.CAMERA.maxFOV, .25);
                            if(!arMode  && !arCoreMode) {
                                // Negated, so a drag toward growing y decreases phi.
                                LeptonView.CAMERA.addDesiredPhi(-scaledPhiStep * (touchy[0] - prevy[0]));
                            }
                        }
                    }
                    else if(PAN_MODE_ENABLED && !LeptonRenderer.VR_EMULATION) { // TODO: handle pan on a non-equirect photosphere
                        float cy1, cy2;
                        cy1 = prevy[0];
                        cy2 = touchy[0];
                        if(!arMode  && !arCoreMode) LeptonView.CAMERA.addDesiredCXCY(0, -(cy2 - cy1));
                    }
                    dy = touchy[0] - prevy[0];
                }
                prevy[0] = touchy[0];
            }
            
            // Tango
            // Perform pan in AR mode
            if(arMode) {
                // AR modes pan through their tracking session with the raw normalized drag.
                if(dx != 0 || dy != 0)
                    Lepton.tango.dXdY(dx, dy);
            }
            
            // ARCore
            // Perform pan in AR mode
            if(arCoreMode) {
                if(dx != 0 || dy != 0)
                    Lepton.arcore.dXdY(dx, dy);
            }
            
            if(ROTATE_MODE_ENABLED) TOUCH_MODE = TOUCH_MODE_ROTATE;
        } // end touches == 1
        else if (touchCount == 2) {
            GESTURE_ENDED = false; 
            // Skipped on the first two-finger frame after a reset, while prevx[1]/prevy[1] are
            // still -1; that frame only stores positions.
            if (prevx[1] != -1 && prevy[1] != -1) {
                // TODO: update for additional fingers
                float d1 = (float)Math.sqrt(  
                    (touchx[0]-touchx[1])*(touchx[0]-touchx[1])
                    +
                    (touchy[0]-touchy[1])*(touchy[0]-touchy[1])
                );
                
                if(ZOOM_MODE_ENABLED) {
                    double ratio = d1 / 
                         (float)Math.sqrt(  
                            (initx[0]-initx[1])*(initx[0]-initx[1])
                            +
                            (inity[0]-inity[1])*(inity[0]-inity[1])
                        );
                    
                    // Zoom applies only past a 20% change in spread: a down spread of 0.3 growing
                    // to 0.39 gives 1.3, so 0.39 goes to setDesiredFOV. Fingers that went down at
                    // one point give an infinite ratio, or NaN while they still coincide, which
                    // skips zoom.
                    if((ratio > 1.2) ||
                      (ratio < 0.8)) { 
                        LeptonView.CAMERA.setDesiredFOV(d1);
                    }
                }
                
                if (!LeptonRenderer.VR_EMULATION) {
                    // TODO: handle pan on a non-equirect photosphere
                    float cx,cy;
                    // The midpoint of the two fingers is handed to the camera together with the
                    // pan flag.
                    cx = (touchx[0] + touchx[1])/2f;
                    cy = (touchy[0] + touchy[1])/2f;
                    LeptonView.CAMERA.adjustDesiredCXCY(cx, cy, PAN_MODE_ENABLED);
                }
            }
            prevx[0] = touchx[0];
            prevy[0] = touchy[0];
            prevx[1] = touchx[1];
            prevy[1] = touchy[1];
            if(ZOOM_MODE_ENABLED) TOUCH_MODE = TOUCH_MODE_ZOOM;
            
            // Smooth panning starts once per pinch and is stopped again in the reset path.
            if(!LeptonView.SMOOTH_PAN_MODE)
                LeptonView.CAMERA.startSmoothPan();
        } // end touches == 2
        // Lets the measure detector see the count rise to two; the returns for measure mode and
        // for a pinch reduced to one finger leave it unchanged.
        prevTouchCount = touchCount;
    }
    
    /**
     * Elements 1 to 4 set rotate, pan, zoom and measure; only the exact string "true" enables, so
     * any other value, including "TRUE", disables.
     */
    public static void setModes(String [] notesAndLocs) {
        ROTATE_MODE_ENABLED = notesAndLocs[1].equals("true");
        PAN_MODE_ENABLED    = notesAndLocs[2].equals("true");
        ZOOM_MODE_ENABLED   = notesAndLocs[3].equals("true");
        MEASURE_MODE_ENABLED   = notesAndLocs[4].equals("true");
        
        Log.d(TAG, "Set touch modes ROTATE_MODE_ENABLED="+ROTATE_MODE_ENABLED+" PAN_MODE_ENABLED="+PAN_MODE_ENABLED+" ZOOM_MODE_ENABLED="+ZOOM_MODE_ENABLED+" MEASURE_MODE_ENABLED="+MEASURE_MODE_ENABLED);
    }

    
}
