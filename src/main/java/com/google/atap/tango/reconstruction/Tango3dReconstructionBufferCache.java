package com.google.atap.tango.reconstruction;

import android.os.AsyncTask;
import android.util.Log;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import junit.framework.Assert;

/**
 * Class for storing data to reconstruct a space.
 *
 * <p>A buffer cache can hold a sequence of point clouds and RGB images, together with the
 * camera extrinsics and intrinsics.</p>
 *
 * <p>A buffer cache has a folder where its content is stored, so it can be emptied and reused.</p>
 *
 * <p>To delete a buffer cache, use {@link #delete}.</p>
 */
public class Tango3dReconstructionBufferCache {
    private final static String TAG = Tango3dReconstructionBufferCache.class.getSimpleName();

    // Cache folder path.
    private File mCacheFolder;

    // Native handle for point clouds cache.
    private long mNativeHandle;

    /**
     * Flag that turns true while the point clouds data cache is being reset. The reset is
     * asynchronous and copies the stored intrinsics and extrinsics to the reset cache once the
     * operation is completed.
     */
    private boolean mIsResetting = false;

    private final Object mSyncObject = new Object();


    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Creates a 3D Reconstruction cache.
     *
     * @param cacheFolder Folder to create the cache.
     *
     * @throws IOException
     */
    public Tango3dReconstructionBufferCache(File cacheFolder) throws IOException {
        // First, initialize the native handler.
        initCache(cacheFolder);
    }

    /**
     * Initializes buffer cache.
     *
     * @param cacheFolder Folder to create the cache.
     *
     * @throws IOException
     */
    private void initCache(File cacheFolder) throws IOException {
        // Check that the passed cache folder exists.
        if (!cacheFolder.exists()) {
            throw new IOException("Buffer cache folder doesn't exist");
        }

        // Store buffer cache folder.
        mCacheFolder = cacheFolder;

        // Create a native buffer cache.
        mNativeHandle = createHandle(mCacheFolder.getAbsolutePath());
        Assert.assertTrue("Native handle creation failed",
                mNativeHandle > Long.MIN_VALUE);
    }

    /**
     *  Releases the resources associated with this class.
     *
     * See {@link Object#finalize}.
     */
    public void release() {
        if (mNativeHandle != 0) {
            destroyHandle(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    /**
     * Deletes this buffer cache. This will delete the contents of this cache as well as free the
     * associated internal memory.
     * @throws IOException
     */
    public void delete() throws IOException {
        release();
        deleteFolder(mCacheFolder);
    }

    /**
     * Asynchronously resets the buffer cache, clearing the previous contents of the cache. The reset
     * method first copies the calibration (extrinsics and intrinsics) information and re-adds it
     * once the cache has been reset.
     *
     * @throws IOException
     */
    public void reset() throws IOException {
        synchronized (mSyncObject) {
            if (!mIsResetting) {
                mIsResetting = true;

                // Reset point clouds cache asynchronously.
                new AsyncTask<Void, Void, Void>() {

                private TangoCameraIntrinsics intrinsics;
                private TangoPoseData extrinsics;
                private File folderReset;

                @Override
                protected Void doInBackground(Void... params) {
                    // Retrieve the calibration from the cache.
                    intrinsics = getIntrinsicsData();
                    extrinsics = getExtrinsicsPose();

                    // Delete prior point clouds cache folder.
                    try {
                        folderReset = new File(mCacheFolder.getAbsolutePath());
                        delete();

                        if (!folderReset.exists()) {
                            folderReset.mkdirs();
                            folderReset.setReadable(true, false);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Error deleting cache: " + e.getLocalizedMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Re-init cache and recover calibration (extrinsics and intrinsics).
                    try {
                        initCache(folderReset);
                        addIntrinsicsData(intrinsics);
                        addExtrinsicsData(extrinsics);
                        mIsResetting = false;
                    } catch (IOException e) {
                        Log.w(TAG, "Error resetting cache: " + e.getLocalizedMessage());
                    }
                }
            }.execute();
            }
        }
    }

    /**
     * Recursively deletes a folder in the device storage.
     *
     * @param folder Folder to be deleted
     */
    private void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            if (folder.listFiles() != null) {
                File[] files = folder.listFiles();
                for (File child : files) {
                  deleteFolder(child);
                }
            }
        }
        folder.delete();
    }

    /**
     * Adds a {@link TangoPoseData} containing the pose (position and orientation) of the
     * camera with respect to the device.
     *
     * <p>Ignored while the cache is being reset.</p>
     *
     * @param extrinsics Pose of the camera with respect to the device.
     */
    public void addExtrinsics(TangoPoseData extrinsics) {
        Assert.assertNotNull(extrinsics);

        synchronized (mSyncObject) {
            if (!mIsResetting) {
                addExtrinsicsData(extrinsics);
            }
        }
    }

    private void addExtrinsicsData(TangoPoseData extrinsics) {
        if (mNativeHandle != 0) {
            int status = addExtrinsics(mNativeHandle, extrinsics);
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        }
    }

    /**
     * Adds the {@link TangoCameraIntrinsics} of the camera.
     *
     * <p>Ignored while the cache is being reset.</p>
     *
     * @param intrinsics Intrinsics of the camera.
     */
    public void addIntrinsics(TangoCameraIntrinsics intrinsics) {
        Assert.assertNotNull(intrinsics);
        synchronized (mSyncObject) {
            if (!mIsResetting) {
                addIntrinsicsData(intrinsics);
            }
        }
    }

    private void addIntrinsicsData(TangoCameraIntrinsics intrinsics) {
        if (mNativeHandle != 0) {
            int status = addIntrinsics(mNativeHandle, intrinsics);
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        }
    }

    /**
     * Adds a {@link TangoPointCloudData} to the buffer cache.
     *
     * The intrinsics can be registered by using {@link #addIntrinsics}
     * The extrinsics can be registered by using {@link #addExtrinsics}
     *
     * On a call to {@link #reset()}, point clouds are discarded
     *
     * @param pointCloud
     */
    public void addPointCloud(TangoPointCloudData pointCloud) {
        Assert.assertNotNull(pointCloud);
        Assert.assertTrue(pointCloud.points.capacity() > 0);
        synchronized (mSyncObject) {
            if (!mIsResetting && mNativeHandle != 0) {
                int status = addPointCloud(mNativeHandle, pointCloud);
                TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
            }
        }
    }

    /**
     * Adds a {@link TangoImageBuffer} to the buffer cache.
     *
     * The intrinsics can be registered by using {@link #addIntrinsics}
     * The extrinsics can be registered by using {@link #addExtrinsics}
     *
     * On a call to {@link #reset()}, image buffers are discarded
     *
     * @param imageBuffer Buffer of color frames.
     */
    public void addImageBuffer(TangoImageBuffer imageBuffer) {
        Assert.assertNotNull(imageBuffer);
        Assert.assertTrue(imageBuffer.data.capacity() > 0);
        synchronized (mSyncObject) {
            if (!mIsResetting && mNativeHandle != 0) {
                int status = addImageBuffer(mNativeHandle, imageBuffer);
                TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
            }
        }
    }

    /**
     * Get the {@link TangoPoseData} of the camera registered in this buffer cache.
     *
     * @return TangoPoseData containing the extrinsics, or null while the cache is being reset.
     */
    public TangoPoseData getExtrinsics() {
        if (!mIsResetting) {
            return getExtrinsicsPose();
        }
        return null;
    }

    private TangoPoseData getExtrinsicsPose() {
        TangoPoseData pose = new TangoPoseData();
        int status = getExtrinsics(mNativeHandle, pose);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        return pose;
    }

    /**
     * Get the {@link TangoCameraIntrinsics} of the camera of this buffer cache.
     *
     * @return TangoCameraIntrinsics containing the intrinsics, or null while the cache is being
     * reset.
     */
    public TangoCameraIntrinsics getIntrinsics() {
        if (!mIsResetting) {
            return getIntrinsicsData();
        }
        return null;
    }

    private TangoCameraIntrinsics getIntrinsicsData() {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        int status = getIntrinsics(mNativeHandle, intrinsics);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        return intrinsics;
    }

    /**
     * Get the {@link TangoPointCloudData} registered in this buffer cache
     * at index "frame index".
     *
     * @param frameIndex Index of the frame to retrieve.
     * @return TangoPointCloudData containing the point cloud
     */
    public TangoPointCloudData getPointCloud(int frameIndex) {
        if (!mIsResetting) {
            int capacity = getPointCloudSize(mNativeHandle, frameIndex);
            if (capacity > 0) {
                TangoPointCloudData pointCloud = new TangoPointCloudData();
                pointCloud.points = ByteBuffer.allocateDirect(
                        0x4 /* sizeof(float) */ * 0x4 /* components: x,y,z,c */ * capacity)
                        .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                int status = getPointCloud(mNativeHandle, frameIndex, pointCloud);
                TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
                return pointCloud;
            }
        }
        return null;
    }

    /**
     * Get the {@link TangoImageBuffer} registered in this buffer cache
     * at index "frame index".
     *
     * @param frameIndex Index of the frame to retrieve.
     * @return TangoImageBuffer containing the RGB image
     */
    public TangoImageBuffer getImageBuffer(int frameIndex) {
        if (!mIsResetting) {
            int capacity = getImageSize(mNativeHandle, frameIndex);
            if (capacity > 0) {
                TangoImageBuffer imageBuffer = new TangoImageBuffer();
                imageBuffer.data = ByteBuffer.allocateDirect(capacity);
                int status = getImageBuffer(mNativeHandle, frameIndex, imageBuffer);
                TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
                return imageBuffer;
            }
        }
        return null;
    }

    /**
     * Get the number of point clouds in the cache.
     * @return the number of point clouds.
     */
    public int size() {
        return size(mNativeHandle);
    }

    /**
     * Move the cache to another folder.
     * @param newFolder The new location for the cache.
     * @return true if the move succeeded.
     */
    public boolean moveTo(File newFolder) {
        return mCacheFolder.renameTo(newFolder);
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private static native long createHandle(String directory);

    private static native void destroyHandle(long cache);

    private static native int addExtrinsics(long cache, TangoPoseData extrinsics);

    private static native int addIntrinsics(long cache, TangoCameraIntrinsics intrinsics);

    private static native int addPointCloud(long cache, TangoPointCloudData pointCloud);

    private static native int addImageBuffer(long cache, TangoImageBuffer imageBuffer);

    private static native int getExtrinsics(long cache, TangoPoseData outExtrinsics);

    private static native int getIntrinsics(long cache, TangoCameraIntrinsics outIntrinsics);

    private static native int getPointCloud(long cache, int index, TangoPointCloudData outPointCloud);

    private static native int getPointCloudSize(long cache, int index);

    private static native int getImageBuffer(long cache, int index, TangoImageBuffer outImageBuffer);

    private static native int getImageSize(long cache, int index);

    private static native int size(long cache);

}
