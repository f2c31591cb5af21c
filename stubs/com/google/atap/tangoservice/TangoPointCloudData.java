// Stand-in for com.google.atap.tangoservice.TangoPointCloudData of the Tango service client
// (Google's Tango SDK, served by no registry): a depth point cloud.
package com.google.atap.tangoservice;

import java.nio.FloatBuffer;

public class TangoPointCloudData {
    // x, y, z, confidence of each point.
    public FloatBuffer points;
    public int numPoints;
}
