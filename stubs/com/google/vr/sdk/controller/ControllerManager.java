// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.ControllerManager (not served by any
// registry). Once started it reports the API as ready and the controller as connected, then samples the
// controller (at rest) every 16 ms on the main looper and calls the controller listener's onUpdate.
package com.google.vr.sdk.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ControllerManager {

    public interface EventListener {
        void onApiStatusChanged(int state);
        void onRecentered();
    }

    private static final int API_STATUS_OK = 0;
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final long UPDATE_INTERVAL_MS = 16;

    private final EventListener listener;
    private final Controller controller = new Controller();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started)
                return;
            controller.sampleAtRest(SystemClock.elapsedRealtimeNanos());
            if (controller.listener != null)
                controller.listener.onUpdate();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public ControllerManager(Context context, EventListener listener) {
        this.listener = listener;
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        if (started)
            return;
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started)
                    return;
                listener.onApiStatusChanged(API_STATUS_OK);
                if (controller.listener != null)
                    controller.listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED);
                tick.run();
            }
        });
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }
}
