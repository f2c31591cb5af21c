// Stand-in for the Google VR SDK's com.google.vr.ndk.base.DaydreamApi (not served by any registry).
// Without a Daydream system, entering VR starts the named activity and leaving VR brings the given
// activity back to the front.
package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DaydreamApi {

    private final Context context;

    private DaydreamApi(Context context) {
        this.context = context;
    }

    public static DaydreamApi create(Context context) {
        return new DaydreamApi(context);
    }

    public void launchInVr(ComponentName componentName) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void exitFromVr(Activity activity, int requestCode, Intent data) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
}
