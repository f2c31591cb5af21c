// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.Controller (not served by any registry).
// A Daydream controller at rest: identity orientation, no touch, no button pressed. The manager records
// each sample; update() copies the latest one into the public fields.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {

    public static class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onUpdate() {
        }
    }

    public long timestamp;
    public final Orientation orientation = new Orientation();
    public final PointF touch = new PointF();
    public boolean isTouching;
    public boolean clickButtonState;
    public boolean appButtonState;
    public boolean homeButtonState;
    public boolean volumeDownButtonState;
    public boolean volumeUpButtonState;

    EventListener listener;

    // latest sample, written by the manager
    private long sampleTimestamp;
    private final Orientation sampleOrientation = new Orientation();
    private final PointF sampleTouch = new PointF();
    private boolean sampleTouching;
    private boolean sampleClick, sampleApp, sampleHome, sampleVolumeDown, sampleVolumeUp;

    Controller() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    // a sample of a controller lying still
    synchronized void sampleAtRest(long timestampNanos) {
        sampleTimestamp = timestampNanos;
        sampleOrientation.set(0f, 0f, 0f, 1f);
        sampleTouch.set(0f, 0f);
        sampleTouching = false;
        sampleClick = sampleApp = sampleHome = sampleVolumeDown = sampleVolumeUp = false;
    }

    public synchronized void update() {
        timestamp = sampleTimestamp;
        orientation.set(sampleOrientation.x, sampleOrientation.y, sampleOrientation.z, sampleOrientation.w);
        touch.set(sampleTouch.x, sampleTouch.y);
        isTouching = sampleTouching;
        clickButtonState = sampleClick;
        appButtonState = sampleApp;
        homeButtonState = sampleHome;
        volumeDownButtonState = sampleVolumeDown;
        volumeUpButtonState = sampleVolumeUp;
    }
}
