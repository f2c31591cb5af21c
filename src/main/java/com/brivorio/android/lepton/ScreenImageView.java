/*
 * Animates a page change by freezing the old page as a bitmap and moving, scaling or fading it
 * against the live UI web view and 3D renderer. setMode and setTouch store the effect and timing
 * in static fields that all methods share. captureScreen then screenshots the web view, waits for
 * the renderer's frame, merges and darkens the two, and stacks the views on the UI thread.
 * startTransition starts a thread whose run loop calls performTransition about every 33 ms. Each
 * call waits out the delay and any model loading, then posts slide, scale or fade steps to the UI
 * thread until the duration ends, when performComplete restores the views.
 */
package com.brivorio.android.lepton;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class ScreenImageView extends View implements Runnable {
    private static final String TAG = "Lepton";

    public static boolean PAGE_TRANSITIONS;
    public static boolean PAGE_TRANSITIONS_ENABLED_BY_UI = false;

    public static PAGE_TRANSITIONS_MODE mode = PAGE_TRANSITIONS_MODE.CROSSFADE;

    private static double startTime, startDelayTime;
    public static boolean PAGE_TRANSITION_STARTED = false;
    /**
     * Any value above zero makes captureScreen show a spinner dialog, which performTransition
     * dismisses once the delay and model loading are over.
     */
    public static float PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE = 0;

    public static float PAGE_TRANSITIONS_ALPHA = 1.0f;

    private static PAGE_TRANSITIONS_MODE mod;


    public enum PAGE_TRANSITIONS_MODE {CROSSFADE, SLIDE, SCALE}

    public static float PAGE_TRANSITIONS_DURATION_DEFAULT = 1f;
    public static float PAGE_TRANSITIONS_DURATION = PAGE_TRANSITIONS_DURATION_DEFAULT;

    public static float PAGE_TRANSITIONS_DELAY_TIME_DEFAULT = 0.75f;
    public static float PAGE_TRANSITIONS_DELAY_TIME = PAGE_TRANSITIONS_DELAY_TIME_DEFAULT;

    public static float DARKEN_DEFAULT = 0.75f;
    public static float DARKEN_VALUE = DARKEN_DEFAULT;
    /**
     * Starts at 191 (0.75 * 255 truncated). After that it is only recomputed from DARKEN_VALUE in
     * captureScreen, so a new darken value takes effect at the next capture.
     */
    public static int DARKEN = (int) (DARKEN_DEFAULT * 255f);

    private static boolean screenImageOnTop = false;
    public static boolean PAGE_TRANSITIONS_REVERSIBLE;
    private static boolean MOVE_VIEW_TO_SCREEN = false;
    private static int width, height;
    private static String effect;
    private static boolean slideRight = false;
    private static boolean slideLeft = false;

    private static boolean slideUp = false;
    private static boolean slideDown = false;

    private static boolean moveOld = false;
    private static boolean moveNew = false;

    private static boolean scaleOld = false;
    private static boolean scaleNew = false;

    private static boolean crossFade = false;
    private static boolean firstTransition = false;

    private static float TOUCH_X = 0.5f;
    private static float TOUCH_Y = 0.5f;
    /**
     * Transition progress from 0 to 1, written by the transition thread and read by the runnables
     * it posts, which see whatever value holds when they run.
     */
    private static float alpha;
    private static float SCALE_LIM = 0.2f;

    private ProgressDialog waitIndicator = null;

    public ScreenImageView(Context context) {
        super(context);
        Log.e(TAG, " ***** ScreenImageView created *****");
    }


    /**
     * Each timing argument may be the literal "undefined", which restores its default; any other
     * text goes through Float.parseFloat and throws NumberFormatException if it is not a number.
     * setEffect runs after the duration is parsed, so "momentary" overrides the parsed duration
     * with 0.
     */
    public static void setMode(String transitionName, String argTransitionsDelayTime, String argTransitionsDuration, String argDarkenValue, String ref) {
        if (argTransitionsDelayTime.equals("undefined"))
            PAGE_TRANSITIONS_DELAY_TIME = PAGE_TRANSITIONS_DELAY_TIME_DEFAULT;
        else
            PAGE_TRANSITIONS_DELAY_TIME = Float.parseFloat(argTransitionsDelayTime);

        if (argTransitionsDuration.equals("undefined"))
            PAGE_TRANSITIONS_DURATION = PAGE_TRANSITIONS_DURATION_DEFAULT;
        else
            PAGE_TRANSITIONS_DURATION = Float.parseFloat(argTransitionsDuration);

        if (argDarkenValue.equals("undefined"))
            DARKEN_VALUE = DARKEN_DEFAULT;
        else
            DARKEN_VALUE = Float.parseFloat(argDarkenValue);

        setEffect(transitionName);
        PAGE_TRANSITIONS_ENABLED_BY_UI = true;
    }

    /**
     * Coordinates are fractions of the view size, clamped to [0, 1]; for example "1.4" becomes 1.
     * "undefined" keeps the previous value, which starts at the centre 0.5.
     */
    public static void setTouch(String x, String y) {
        Log.d(TAG, "***** ScreenImageView setTouch " + x + " " + y);
        if (!x.equals("undefined")) TOUCH_X = Float.parseFloat(x);
        if (TOUCH_X < 0) TOUCH_X = 0;
        if (TOUCH_X > 1) TOUCH_X = 1;

        if (!y.equals("undefined")) TOUCH_Y = Float.parseFloat(y);
        if (TOUCH_Y < 0) TOUCH_Y = 0;
        if (TOUCH_Y > 1) TOUCH_Y = 1;
        Log.d(TAG, "***** ScreenImageView setTouch " + TOUCH_X + " " + TOUCH_Y);
    }

    /**
     * Zeroing the delay start makes time - startDelayTime equal the current time, so
     * performTransition leaves its delay phase at the next poll once that exceeds
     * PAGE_TRANSITIONS_DELAY_TIME.
     */
    public static void interruptDelay() {
        startDelayTime = 0;
    }

    /**
     * Clears every direction and target flag first, so only the branch chosen here is active.
     * "old" moves the captured image, "new" moves the live UI and renderer, and "both" moves each.
     * Unknown names fall back to a crossfade with moveOld left false.
     */
    private static void setEffect(String eff) {
        effect = eff;
        moveNew = false;
        moveOld = false;
        crossFade = false;
        scaleOld = false;
        scaleNew = false;
        mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        slideDown=false;
        slideUp=false;
        slideLeft=false;
        slideRight=false;

        Log.d(TAG, "Page transition " + effect);
        if (effect.equals("old-left")) {
            slideLeft = true;
            moveOld = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("new-left")) {
            slideLeft = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("both-left")) {
            slideLeft = true;
            moveOld = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("old-right")) {
            slideRight = true;
            moveOld = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("new-right")) {
            slideRight = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("both-right")) {
            slideRight = true;
            moveOld = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("old-up")) {
            slideUp = true;
            moveOld = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("new-up")) {
            slideUp = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("both-up")) {
            slideUp = true;
            moveOld = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("old-down")) {
            slideDown = true;
            moveOld = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("new-down")) {
            slideDown = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("both-down")) {
            slideDown = true;
            moveOld = true;
            moveNew = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (effect.equals("momentary")) {
            moveOld = true;
            moveNew = false;
            crossFade = true;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
            PAGE_TRANSITIONS_DURATION = 0;
        } else if (effect.equals("crossfade")) {
            moveOld = true;
            moveNew = false;
            crossFade = true;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        } else if (effect.equals("old-scale")) {
            mode = PAGE_TRANSITIONS_MODE.SCALE;
            scaleOld = true;
            scaleNew = false;
        } else if (effect.equals("new-scale")) {
            mode = PAGE_TRANSITIONS_MODE.SCALE;
            scaleOld = false;
            scaleNew = true;
        } else {
            Log.d(TAG, "Invalid page transition effect " + effect);
            crossFade = true;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        }

        Log.d(TAG, "Page Transition Mode set: '" +
                effect + "' mode=" + mode +
                " " + PAGE_TRANSITIONS_DELAY_TIME +
                " " + PAGE_TRANSITIONS_DURATION +
                " " + DARKEN +
                " " + PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE);

        mod=mode;
    }

    /**
     * Swaps old/new and the direction so the next transition plays the opposite way. For example,
     * "old-left" becomes "new-left" and then "new-right", and "both-up" becomes "both-down".
     * "crossfade" stays unchanged.
     */
    private void setReversed() {
        if (effect == null) return;
        String s = effect;
        if (s.startsWith("old")) s = "new" + effect.substring(3);
        // The equality check runs this swap only when the "old" prefix was not already replaced,
        // so a name is never flipped twice.
        if (s.equals(effect)) if (effect.startsWith("new")) s = "old" + effect.substring(3);
        if (s.endsWith("left")) s = s.substring(0, s.length() - 4) + "right";
        else if (s.endsWith("right")) s = s.substring(0, s.length() - 5) + "left";
        else if (s.endsWith("up")) s = s.substring(0, s.length() - 2) + "down";
        else if (s.endsWith("down")) s = s.substring(0, s.length() - 4) + "up";
        setEffect(s);
    }

    /**
     * Blocks the calling thread until the renderer clears CAPTURE_SCREEN. Only after that does it
     * merge bitmaps and post the view stacking, so the image holds both the UI and the 3D frame
     * before it is shown.
     */
    public static void captureScreen() {
        Log.d(TAG, "****** ScreenImageView.captureScreen()");
        DARKEN = (int) (DARKEN_VALUE * 255f);
        if (DARKEN > 255) DARKEN = 255;
        if (DARKEN < 0) DARKEN = 0;
        // The overlay is created once and added last to Lepton.views, so it starts above its
        // siblings, which is what screenImageOnTop records.
        if (screenImageView == null) {
            screenImageView = new ScreenImageView(Lepton.views.getContext());
            Lepton.views.addView(screenImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            screenImageOnTop = true;
        }

        if (PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE > 0) {
            screenImageView.waitIndicator = ProgressDialog.show(Lepton.views.getContext(), null, "", true, true);
            screenImageView.waitIndicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }


        screenImageView.screenShot();

        // A 3D frame is requested only when a model exists and none is held yet; performTransition
        // clears bitmap3D at completion, so each transition asks for a fresh one.
        if (Lepton.MODEL != null && screenImageView.bitmap3D == null) {
            LeptonRenderer.CAPTURE_SCREEN = true;
        }

        // Polls every 33 ms; an interrupt is swallowed and polling continues.
        while (LeptonRenderer.CAPTURE_SCREEN) {
            try {
                Log.d(TAG, "****** ScreenImageView waits");
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
        }
        screenImageView.combineBitmaps();

        screenImageView.setAlpha(1);
        screenImageView.setTranslationX(0);
        screenImageView.setTranslationY(0);
        screenImageView.setScaleX(1f);
        screenImageView.setScaleY(1f);

        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                performInitAndReorder();
            }
        });
    }


    public static void stopDelay() {
        if (PAGE_TRANSITION_STARTED)
            startDelayTime = 0;
        Log.e(TAG, " ***** ScreenImageView stopDelay *****");
    }

    public static ScreenImageView screenImageView;
    public Bitmap bitmap3D;

    public synchronized void setBitmap3D(Bitmap bitmap) {
        bitmap3D = bitmap;
        Log.d(TAG, "****** ScreenImageView.setBitmap3D " + bitmap + " " + LeptonRenderer.framebufferWidth + "x" + LeptonRenderer.framebufferHeight);
    }

    private Bitmap bitmap;

    /**
     * Sizes the bitmap from the container Lepton.views but draws only UI.webView into it. It also
     * stores width and height in the static fields that combineBitmaps and the animation steps
     * use.
     */
    public Bitmap screenShot() {
        width = Lepton.views.getWidth();
        height = Lepton.views.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        UI.webView.draw(canvas);
        Log.d(TAG, "****** ScreenImageView.screenShot " + width + "x" + height);
        return bitmap;
    }

    private void combineBitmaps() {
        // Parsed as (CAPTURE_3D && bitmap3D != null) || DARKEN > 0. With DARKEN at 0 and no 3D
        // frame, the raw screenshot is kept untouched.
        if (CAPTURE_3D && bitmap3D != null || DARKEN > 0) {
            double startTime = Lepton.getTime();
            // The buffer is reused while the size is unchanged. IntBuffer.allocate gives an
            // array-backed buffer, which buf.array() requires.
            if (buf == null || buf.capacity() != width * height)
                buf = IntBuffer.allocate(width * height);
            ((Buffer) buf).position(0);
            bitmap.copyPixelsToBuffer(buf);
            int[] ai = buf.array();
            // Must hold at least width * height ints laid out with the same width, since it is
            // indexed with the UI bitmap's geometry.
            int[] ai3D = LeptonRenderer.PIXEL_BUFFER;
            int[] ai1 = new int[ai.length];

            int m = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    // transparent UI pixels are filled from the vertically flipped 3D frame
                    if (ai[i] == 0 && bitmap3D != null) {
                        m++;
                        // The 3D rows run bottom-up. With height 100, UI row 0 reads 3D row 99.
                        int j = (height - y - 1) * width + x;
                        ai1[i] = swapBytes(ai3D[j]);
                    } else ai1[i] = swapBytes(ai[i]);
                }
            }
            bitmap = Bitmap.createBitmap(ai1, width, height, Bitmap.Config.ARGB_8888);
            double time = Lepton.getTime() - startTime;
            Log.w(TAG, "****************** Copied " + m + " 3D pixels. Time=" + time+" mode="+mode);
        }
    }

    /**
     * Swaps the lowest and third bytes (red and blue) between the copied buffer layout and the
     * ARGB ints createBitmap expects. Below 255 it also scales each channel by DARKEN/256 and
     * forces opaque alpha: with DARKEN 191, a channel of 200 becomes 200*191>>8 = 149. At DARKEN 0
     * every pixel turns opaque black.
     */
    private int swapBytes(int i) {
        if (DARKEN < 255) {
            int r = (i & 0xff) * DARKEN >> 8;
            int b = (i >> 16 & 0xff) * DARKEN >> 8;
            int g = (i >> 8 & 0xff) * DARKEN >> 8;
            return 0xff000000 | r << 16 | g << 8 | b;
        } else return i & ~0xff00ff | (i & 0xff) << 16 | i >> 16 & 0xff;
    }

    private IntBuffer buf;

    /**
     * Each draw posts performInitPost, which only acts while the UI, not this image, is on top.
     */
    public void onDraw(Canvas canvas) {
        Log.d(TAG, "****** ScreenImageView.drawBitmap");
        canvas.drawBitmap(bitmap, new Matrix(), null);
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                performInitPost();
            }
        });
    }

    public static void startTransition() {
        Log.w(TAG, "**** startTransition");
        if (screenImageView == null) {
            Log.w(TAG, "**** startTransition IGNORED");
            return;
        }
       // Delay and animation start share one timestamp; performTransition resets startTime when
       // the delay ends.
       startDelayTime=startTime = Lepton.getTime();
            firstTransition = true;
            PAGE_TRANSITION_STARTED = true;
        Log.w(TAG, "**** startTransition PAGE_TRANSITION_STARTED="+PAGE_TRANSITION_STARTED+" mode="+mode);
            // Each call starts a new thread running run() on this shared instance.
            new Thread(screenImageView).start();
    }

    private static void performInitAndReorder() {
        screenImageView.setTranslationX(0);
        screenImageView.setTranslationY(0);
        screenImageView.setScaleX(1f);
        screenImageView.setScaleY(1f);
        screenImageView.setAlpha(1);
        Log.d(TAG, "screenImageView initialized on the screen");
        // When only the new page moves or scales in, the live UI and renderer must lie above the
        // frozen image. When the old page moves, scales out or fades, the image must lie above
        // them. For "both-*" neither holds and the stacking is left as it is.
        if ((moveNew && !moveOld) || scaleNew) // UI and Renderer have to be brought to top !
        {
            if (screenImageOnTop) {
                Lepton.renderer.bringToFront();
                UI.webView.getWebView().bringToFront();
                Log.d(TAG, "********************** UI and Renderer brought to top");
                screenImageOnTop = false;
            }
        }
        if ((moveOld && !moveNew) || scaleOld || crossFade) // screenImageView to top !
        {
            if (!screenImageOnTop) {
                screenImageView.bringToFront();
                Log.d(TAG, "********************** ScreenImageView brought to top");
                screenImageOnTop = true;
            }
        }
        screenImageView.setVisibility(VISIBLE);
    }

    private static void performInitPost() {
        // Parks the new UI off screen at (width, height) before its first slide step. performSlide
        // then sets both axes from alpha. For scaleNew, scale 0 hides the UI until it grows.
        if (moveNew && !screenImageOnTop) {
            setUITranslationScale(width, height, 1f);
            Log.d(TAG, "UI and Renderer initialized outside the screen");
        }
        if (scaleNew && !screenImageOnTop) {
            setUITranslationScale(0f, 0f, 0f);
        }
    }

    private static void setUITranslation(float x, float y) {
        setUITranslationScale(x, y, 1f);
    }

    private static void setUITranslationScale(float x, float y, float scale) {
        UI.webView.setScaleX(scale);
        Lepton.renderer.setScaleX(scale);
        UI.webView.setScaleY(scale);
        Lepton.renderer.setScaleY(scale);
        UI.webView.setTranslationX(x);
        UI.webView.setTranslationY(y);
        Lepton.renderer.setTranslationX(x);
        Lepton.renderer.setTranslationY(y);
    }

    /**
     * The old image moves alpha * size in the named direction. The new UI starts (1 - alpha) *
     * size away on the opposite side and reaches 0 at alpha 1. With slideLeft, width 1000 and
     * alpha 0.25, the image sits at -250 and the UI at 750.
     */
    private void performSlide() {
        if (moveOld) {
            if (slideRight) {
                screenImageView.setTranslationX(alpha * width);
                screenImageView.setTranslationY(0);
            } else if (slideLeft) {
                screenImageView.setTranslationX(-alpha * width);
                screenImageView.setTranslationY(0);
            } else if (slideUp) {
                screenImageView.setTranslationY(-alpha * height);
                screenImageView.setTranslationX(0);
            } else if (slideDown) {
                screenImageView.setTranslationY(alpha * height);
                screenImageView.setTranslationX(0);
            }
        }
        if (moveNew) {
            if (slideRight) {
                setUITranslation(-(1 - alpha) * width, 0);
            } else if (slideLeft) {
                setUITranslation((1 - alpha) * width, 0);
            } else if (slideUp) {
                setUITranslation(0, (1 - alpha) * height);
            } else if (slideDown) {
                setUITranslation(0, -(1 - alpha) * height);
            }
        }
    }

    /**
     * ux and uy are the touch point's offset from the centre; TOUCH_X 0.75 with width 1000 gives
     * ux 250. The new UI grows from scale 0 out of that point as its translation shrinks to 0. The
     * old image shrinks toward the same point.
     */
    private void performScale() {
        float ux = (TOUCH_X - 0.5f) * width;
        float uy = (TOUCH_Y - 0.5f) * height;
        if (scaleNew) {
            setUITranslationScale((1 - alpha) * ux, (1 - alpha) * uy, (alpha));
        }
        if (scaleOld) {
            screenImageView.setScaleX(1 - alpha);
            screenImageView.setScaleY(1 - alpha);
            screenImageView.setTranslationX(alpha * ux);
            screenImageView.setTranslationX(alpha * ux);
            screenImageView.setTranslationY(alpha * uy);
            screenImageView.setTranslationY(alpha * uy);
        }
    }

    /**
     * Restores the identity transform on the UI and renderer and hides the overlay, leaving the
     * live page in place.
     */
    private void performComplete() {
        Lepton.renderer.setTranslationX(0);
        UI.webView.setTranslationX(0);
        Lepton.renderer.setTranslationY(0);
        UI.webView.setTranslationY(0);
        Lepton.renderer.setScaleX(1f);
        UI.webView.setScaleX(1f);
        Lepton.renderer.setScaleY(1f);
        UI.webView.setScaleY(1f);
        screenImageView.setVisibility(INVISIBLE);
        Log.d(TAG, "performComplete");
    }


    /**
     * Returns true while the run loop should keep polling and false once the transition is
     * finished.
     */
    public boolean performTransition() {
        double time = Lepton.getTime();
        if (time - startDelayTime < PAGE_TRANSITIONS_DELAY_TIME)
        {
            // After 0.1 s of delay the renderer is allowed to unload.
            if (time - startDelayTime > 0.1)
                LeptonRenderer.ALLOWED_TO_UNLOAD = true;
            return true;
        }
        if (LeptonRenderer.MODEL_LOADING) return true;

        if (screenImageView.waitIndicator != null) {
            screenImageView.waitIndicator.dismiss();
            screenImageView.waitIndicator = null;
        }

        // The animation clock restarts at the first poll after the delay and model loading, so
        // alpha starts at 0 then.
        if (firstTransition) {
            Log.w(TAG, "***** performTransition delay ended");
            startTime = time;
        }
        firstTransition = false;

        // A duration of 0, as set by "momentary", fails this test at once and completes on the
        // first poll. With duration 1 and 0.25 s elapsed, alpha is 0.25 and a crossfade draws the
        // image at 0.75 opacity.
        if (time - startTime < PAGE_TRANSITIONS_DURATION) {
            alpha = (float) (time - startTime) / PAGE_TRANSITIONS_DURATION;
            if (alpha > 1) alpha = 1;
            if (mode == PAGE_TRANSITIONS_MODE.CROSSFADE)
                Lepton.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        screenImageView.setAlpha(1 - alpha);
                    }
                });
            if (mode == PAGE_TRANSITIONS_MODE.SLIDE)
                Lepton.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        screenImageView.performSlide();
                    }
                });
            if (mode == PAGE_TRANSITIONS_MODE.SCALE)
                Lepton.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        screenImageView.performScale();

                    }
                });
            return true;
        }
        else{
            screenImageView.bitmap3D = null;
            PAGE_TRANSITION_STARTED = false;
            Lepton.activity.runOnUiThread(new Runnable() {
               public void run() {
                   performComplete();
               }
           });
            // Reversing here makes the next transition use the mirrored effect without another
            // setMode call.
            if (PAGE_TRANSITIONS_REVERSIBLE)
                setReversed();
            return false;}

    }

    public void run() {
        Log.d(TAG, "****** ScreenImageView thread started mode="+mode+" mod="+mod);
        while (performTransition()) {
            try {
                // About 30 polls per second; interrupts are ignored.
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
        }
        Log.d(TAG, "****** ScreenImageView thread ended");
    }

    /**
     * Gates merging the renderer frame in combineBitmaps; darkening still runs when this is false.
     */
    public static boolean CAPTURE_3D = true;
}
