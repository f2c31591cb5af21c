// Stand-in for ARCore's com.google.ar.core.Anchor (ARCore is not served by any registry).
// A fixed pose in the world; on a device that doesn't move it stays where it was created.
package com.google.ar.core;

public class Anchor {

    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void detach() {
        trackingState = TrackingState.STOPPED;
    }
}
