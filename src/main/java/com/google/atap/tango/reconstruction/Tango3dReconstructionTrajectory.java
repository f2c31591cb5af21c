package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * Class for accessing a trajectory.
 *
 * <p>A 3D reconstruction trajectory can be used to obtain poses from an area
 * description's pose history.</p>
 *
 * <p>To release a trajectory, use {@link #release}.</p>
 */
public class Tango3dReconstructionTrajectory {
    private final static String TAG = Tango3dReconstructionTrajectory.class.getSimpleName();

    private long mNativeHandle = Long.MIN_VALUE;


    /**
     * Loads the native library.
     */
    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Creates a 3D Reconstruction Trajectory from an area description.
     *
     * @return a handler for the trajectory. If it's unable to create the
     * trajectory handler, it's going to raise an exception.
     */
    public static Tango3dReconstructionTrajectory createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription) {
        Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
        int status = createFromAreaDescription(areaDescription, trajectory);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        return trajectory;
    }

    /**
     * Loads the trajectory from the input area description file.
     *
     * @param areaDescription Area description to load trajectory from.
     */
    public static Tango3dReconstructionTrajectory loadFromAdf(
            File areaDescription) throws FileNotFoundException {
        return createFromAreaDescription(
                Tango3dReconstructionAreaDescription.loadFromAdf(areaDescription));
    }

    /**
     * Gets the trajectory pose at a specific timestamp.
     *
     * <p>Base and target frames of the returned pose are COORDINATE_FRAME_AREA_DESCRIPTION
     * and COORDINATE_FRAME_DEVICE.</p>
     *
     * @param timestamp Timestamp to obtain TangoPoseData from.
     */
    public TangoPoseData getPoseAtTime(double timestamp) {
        Assert.assertTrue(TAG + " is invalid or was already released",
                mNativeHandle > Long.MIN_VALUE);
        TangoPoseData pose = new TangoPoseData();
        int status = getPoseAtTime(mNativeHandle, timestamp, pose);
        pose.timestamp = timestamp;
        pose.baseFrame = TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION;
        pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        pose.statusCode = status == 0 ?
                TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
        return pose;
    }

    /**
     *  Releases the resources associated with this class.
     *
     * See {@link Object#finalize}.
     */
    public void release() {
        if(mNativeHandle > Long.MIN_VALUE) {
            destroy(mNativeHandle);
            mNativeHandle = Long.MIN_VALUE;
        }
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private static native int createFromAreaDescription(Tango3dReconstructionAreaDescription areaDescription, Tango3dReconstructionTrajectory trajectory);

    private static native int destroy(long handle);

    private static native int getPoseAtTime(long handle, double timestamp, TangoPoseData pose);
}
