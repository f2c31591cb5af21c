// Stand-in for ARCore's com.google.ar.core.Frame (ARCore is not served by any registry).
// One camera frame of the session: the camera, hit tests against the plane, and the mapping of the
// display onto the camera image (the stand-in camera image is aligned with the display).
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame {

    private final Camera camera;
    private final Plane plane;
    private final int width;
    private final int height;
    private final boolean displayGeometryChanged;

    Frame(Camera camera, Plane plane, int width, int height, boolean displayGeometryChanged) {
        this.camera = camera;
        this.plane = plane;
        this.width = width;
        this.height = height;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        uvCoords.position(0);
        outUvCoords.position(0);
        outUvCoords.put(uvCoords);
        uvCoords.position(0);
        outUvCoords.position(0);
    }

    // x, y: pixels on the display
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING || width == 0 || height == 0)
            return hits;

        float tanY = (float) Math.tan(Math.toRadians(Camera.VERTICAL_FOV_DEG / 2f));
        float tanX = tanY * camera.getAspect();
        float[] dir = {(2f * x / width - 1f) * tanX, (1f - 2f * y / height) * tanY, -1f, 0f};
        float[] worldDir = new float[4];
        android.opengl.Matrix.multiplyMV(worldDir, 0, camera.pose, 0, dir, 0);
        float ox = camera.pose[12], oy = camera.pose[13], oz = camera.pose[14];

        if (worldDir[1] == 0f)
            return hits;
        float t = (plane.y - oy) / worldDir[1];
        if (t <= 0f)
            return hits;
        Pose hitPose = new Pose(new float[]{ox + t * worldDir[0], plane.y, oz + t * worldDir[2]},
                new float[]{0f, 0f, 0f, 1f});
        hits.add(new HitResult(hitPose, plane));
        return hits;
    }
}
