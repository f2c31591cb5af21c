// Stand-in for ARCore's com.google.ar.core.Trackable (ARCore is not served by any registry).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
