// Stand-in for com.google.atap.tangoservice.Tango, the client of the Tango service (Google's Tango
// SDK, served by no registry). It acts as a Tango device lying at rest: the service is ready at
// once, the device stays at the origin with no rotation, the colour camera is 1920x1080.
// Camera frames and point clouds are not delivered.
package com.google.atap.tangoservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class Tango {
    private static final String TAG = "Tango";

    private TangoConfig mConfig;
    private TangoUpdateCallback mCallback;
    private boolean mConnected;
    private long mConnectTimeNs;
    private int mTextureId = -1;

    /**
     * Callbacks of a connected service. Every method does nothing unless overridden.
     */
    public abstract static class TangoUpdateCallback {
        public TangoUpdateCallback() {
        }

        public void onPoseAvailable(TangoPoseData pose) {
        }

        public void onFrameAvailable(int cameraId) {
        }

        public void onPointCloudAvailable(TangoPointCloudData pointCloud) {
        }

        public void onTangoEvent(TangoEvent event) {
        }
    }

    /**
     * Binds to the service. The Runnable is run once the service is ready: on the main thread,
     * after this constructor has returned (the binding answers there, as on a device).
     */
    public Tango(Context context, final Runnable onReady) {
        if (onReady != null) {
            new Handler(Looper.getMainLooper()).post(onReady);
        }
    }

    public TangoConfig getConfig(int configType) {
        return new TangoConfig();
    }

    public void connect(TangoConfig config) {
        mConfig = config;
        mConnected = true;
        mConnectTimeNs = System.nanoTime();
        Log.d(TAG, "connected");
    }

    public void connectListener(List<TangoCoordinateFramePair> framePairs, TangoUpdateCallback callback) {
        mCallback = callback;
    }

    public void disconnect() {
        mConnected = false;
        mCallback = null;
        mConfig = null;
    }

    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.cameraId = cameraId;
        intrinsics.width = 1920;
        intrinsics.height = 1080;
        intrinsics.fx = 1040;
        intrinsics.fy = 1040;
        intrinsics.cx = 960;
        intrinsics.cy = 540;
        return intrinsics;
    }

    /**
     * The pose of the target frame in the base frame: all frames coincide on a device at rest.
     */
    public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair) {
        TangoPoseData pose = new TangoPoseData();
        pose.baseFrame = framePair.baseFrame;
        pose.targetFrame = framePair.targetFrame;
        pose.timestamp = timestamp;
        pose.statusCode = mConnected ? TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
        return pose;
    }

    public void connectTextureId(int cameraId, int textureId) {
        mTextureId = textureId;
    }

    /**
     * Latches the newest camera frame into the connected texture; returns its timestamp in
     * seconds since the connection.
     */
    public double updateTexture(int cameraId) {
        return (System.nanoTime() - mConnectTimeNs) / 1e9;
    }
}
