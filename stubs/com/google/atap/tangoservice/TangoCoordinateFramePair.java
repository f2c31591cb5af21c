// Stand-in for com.google.atap.tangoservice.TangoCoordinateFramePair of the Tango service client
// (Google's Tango SDK, served by no registry): the base and target frame of a pose query.
package com.google.atap.tangoservice;

public class TangoCoordinateFramePair {
    public int baseFrame;
    public int targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
