// Stand-in for ARCore's com.google.ar.core.Plane (ARCore is not served by any registry).
// A horizontal rectangle (a table top or floor) at height y, centred on (centerX, centerZ).
package com.google.ar.core;

public class Plane implements Trackable {

    final float y;
    private final float centerX;
    private final float centerZ;
    private final float halfExtentX;
    private final float halfExtentZ;

    Plane(float y, float centerX, float centerZ, float halfExtentX, float halfExtentZ) {
        this.y = y;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.halfExtentX = halfExtentX;
        this.halfExtentZ = halfExtentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.tx() - centerX) <= halfExtentX && Math.abs(pose.tz() - centerZ) <= halfExtentZ;
    }
}
