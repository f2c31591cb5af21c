// Stand-in for the Google VR SDK's com.google.vr.sdk.base.GvrActivity (not served by any registry).
// An Activity that keeps the GvrView it shows and passes pause/resume to it.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {

    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gvrView != null)
            gvrView.onResume();
    }

    @Override
    protected void onPause() {
        if (gvrView != null)
            gvrView.onPause();
        super.onPause();
    }
}
