// Stand-in for ARCore's com.google.ar.core.Session (ARCore is not served by any registry).
// A device that doesn't move: the camera stays at the world origin tilted 45 degrees down, and one
// horizontal plane (a floor 1 m below the camera, 3 m x 3 m) lies in front of it. The camera image
// goes to the texture named by setCameraTextureName; this stand-in has no image to write there.
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {

    private static final float CAMERA_PITCH_DEG = -45f;

    private final Context context;
    private final Camera camera = new Camera(CAMERA_PITCH_DEG);
    private final Plane plane = new Plane(-1f, 0f, -1f, 1.5f, 1.5f);
    private boolean resumed = false;
    private int cameraTextureName = -1;
    private int displayWidth;
    private int displayHeight;
    private boolean displayGeometryChanged = false;

    public Session(Context context) throws UnavailableException {
        if (!ArCoreApk.getInstance().checkAvailability(context).isSupported())
            throw new UnavailableException("This device does not support AR");
        this.context = context;
    }

    public void resume() throws CameraNotAvailableException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Camera permission is not granted");
        resumed = true;
    }

    public void pause() {
        resumed = false;
        camera.setTrackingState(TrackingState.PAUSED);
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    // the stand-in camera image is aligned with the display whatever its rotation
    public void setDisplayGeometry(int rotation, int width, int height) {
        displayWidth = width;
        displayHeight = height;
        displayGeometryChanged = true;
        if (height > 0)
            camera.setAspect((float) width / height);
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed)
            throw new IllegalStateException("Session is paused");
        if (cameraTextureName == -1)
            throw new IllegalStateException("No camera texture name set");
        camera.setTrackingState(TrackingState.TRACKING);
        Frame frame = new Frame(camera, plane, displayWidth, displayHeight, displayGeometryChanged);
        displayGeometryChanged = false;
        return frame;
    }
}
