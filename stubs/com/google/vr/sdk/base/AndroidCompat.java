// Stand-in for the Google VR SDK's com.google.vr.sdk.base.AndroidCompat (not served by any registry).
// A phone without a VR system mode: VR mode and sustained performance mode are remembered and reported.
package com.google.vr.sdk.base;

import android.app.Activity;
import android.util.Log;

public class AndroidCompat {

    private static final String TAG = "AndroidCompat";

    public static boolean vrModeEnabled = false;
    public static boolean sustainedPerformanceMode = false;

    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        Log.d(TAG, "setVrModeEnabled " + enabled + " " + activity);
        vrModeEnabled = enabled;
        return true;
    }

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        Log.d(TAG, "setSustainedPerformanceMode " + enabled + " " + activity);
        sustainedPerformanceMode = enabled;
    }
}
