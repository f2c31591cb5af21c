// Stand-in for com.projecttango.tangosupport.TangoSupport of the Tango support library (Google's
// Tango SDK, served by no registry): poses converted between engines, and a depth image made from
// a point cloud. Its poses come from the Tango stand-in, so the device is at rest.
package com.projecttango.tangosupport;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TangoSupport {
    public static final int TANGO_SUPPORT_ENGINE_OPENGL = 1;

    private static Tango sTango;

    public static class DepthBuffer {
        public FloatBuffer depths;
        public int width;
        public int height;
    }

    public static void initialize(Tango tango) {
        sTango = tango;
    }

    /**
     * The pose of targetFrame in baseFrame at the given time. A device at rest has no rotation
     * between frames, so the engines and the display rotation change nothing.
     */
    public static TangoPoseData getPoseAtTime(double timestamp, int baseFrame, int targetFrame,
            int baseEngine, int targetEngine, int displayRotation) {
        return sTango.getPoseAtTime(timestamp, new TangoCoordinateFramePair(baseFrame, targetFrame));
    }

    /**
     * Projects the point cloud into a width x height image of the colour camera; each pixel hit
     * holds the depth of its nearest point, the rest 0.
     */
    public static DepthBuffer upsampleImageNearestNeighbor(TangoPointCloudData pointCloud,
            int width, int height, TangoPoseData colorCameraTPointCloud) {
        TangoCameraIntrinsics intrinsics =
                sTango.getCameraIntrinsics(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        double sx = (double) width / intrinsics.width;
        double sy = (double) height / intrinsics.height;
        double[] t = colorCameraTPointCloud.translation;
        double[] q = colorCameraTPointCloud.rotation;

        DepthBuffer buffer = new DepthBuffer();
        buffer.width = width;
        buffer.height = height;
        buffer.depths = ByteBuffer.allocateDirect(width * height * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < pointCloud.numPoints; i++) {
            float px = pointCloud.points.get(4 * i);
            float py = pointCloud.points.get(4 * i + 1);
            float pz = pointCloud.points.get(4 * i + 2);
            // p' = q p q* + t
            double cx = q[1] * pz - q[2] * py + q[3] * px;
            double cy = q[2] * px - q[0] * pz + q[3] * py;
            double cz = q[0] * py - q[1] * px + q[3] * pz;
            double x = px + 2 * (q[1] * cz - q[2] * cy) + t[0];
            double y = py + 2 * (q[2] * cx - q[0] * cz) + t[1];
            double z = pz + 2 * (q[0] * cy - q[1] * cx) + t[2];
            if (z <= 0) continue;
            int u = (int) Math.round((intrinsics.fx * x / z + intrinsics.cx) * sx);
            int v = (int) Math.round((intrinsics.fy * y / z + intrinsics.cy) * sy);
            if (u < 0 || u >= width || v < 0 || v >= height) continue;
            float depth = buffer.depths.get(v * width + u);
            if (depth == 0 || z < depth) {
                buffer.depths.put(v * width + u, (float) z);
            }
        }
        return buffer;
    }
}
