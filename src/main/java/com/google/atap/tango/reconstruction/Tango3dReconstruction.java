/*
 * Wraps a native 3D reconstruction context that is identified by a long handle. The constructor
 * creates the context from a config's native handle. Every public operation asserts the handle is
 * still live, calls a static native method and passes the returned status to
 * throwTangoExceptionIfNeeded. The update calls share one direct index buffer, which native code
 * fills with a count followed by packed indices; these are copied out into lists of triples (mesh)
 * or pairs (floorplan). The extract calls let native code fill a new TangoMesh or a result list.
 * release(), which finalize also runs, destroys the context once, and any later call fails the
 * validity assertion.
 */
package com.google.atap.tango.reconstruction;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * This is the Tango 3D Reconstruction API.
 *
 * The 3D Reconstruction API allow developers to perform 3D reconstruction using different sources
 * such as datasets or live streaming data from the sensors. 3D reconstruction results include
 * different kinds of extracted geometric primitives such as meshes and floorplans.
 */
public class Tango3dReconstruction {
    /**
     * Error code for invalid operation.
     */
    public static final int TANGO_3DR_INVALID = -1;

    /**
     * Error code for insufficient input or output data.
     */
    public static final int TANGO_3DR_INSUFFICIENT_SPACE = -2;

    /**
     * Error code for operation that encountered an error.
     */
    public static final int TANGO_3DR_ERROR = -3;

    /**
     * Success code for an operation.
     */
    public static final int TANGO_3DR_SUCCESS = 0;

    /**
     * Capacity of the shared index buffer in ints. The buffer is allocated at 3000 * 4 = 12000
     * bytes, and the same 3000 is passed to the native update calls as their limit.
     */
    private static final int MAX_INDICES = 3000;
    private static final int INDEX_BUFFER_SIZE = 1000;
    private static final int SIZE_OF_INT = 4;
    private static final int SIZE_OF_INDEX = 3 * SIZE_OF_INT;
    /**
     * Receives integer progress values during updateFromTrajectoryAndDataset, which passes the
     * callback to native code.
     */
    public interface ProgressCallback {
        void onProgress(int progress);
    }

    static {
        // Runs when the class is initialized, so the native library is bound before any native
        // method below can be called; if it cannot be loaded, class initialization fails.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    private static final String TAG = Tango3dReconstruction.class.getSimpleName();

    /**
     * Long.MIN_VALUE is the sentinel for no live context; assertValidContext and release both
     * compare against it.
     */
    private long mContextHandle = Long.MIN_VALUE;
    /**
     * Shared by update, getActiveIndices and updateFloorplan, so each call overwrites what the
     * last one wrote. The returned lists hold newly allocated int arrays, so they stay valid after
     * the next call.
     */
    private ByteBuffer mIndexBuffer = null;

    public Tango3dReconstruction(Tango3dReconstructionConfig config) {
        // Allocated direct so native code can write straight into its memory. Little-endian order
        // is set here, and the int views made from it later take this order.
        mIndexBuffer = ByteBuffer.allocateDirect(MAX_INDICES * SIZE_OF_INT).order(
                ByteOrder.LITTLE_ENDIAN);
        mContextHandle = createContext(config.getNativeHandle());
        // Fails construction if createContext returned the sentinel, rather than leaving an
        // unusable object.
        assertValidContext();
    }

    public void release() {
        // Makes release idempotent, because the handle is reset to the sentinel after destruction.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(destroyContext(mContextHandle));
            mContextHandle = Long.MIN_VALUE;
        }
    }

    public void clear() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(clear(mContextHandle));
    }

    public void setColorCameraCalibration(TangoCameraIntrinsics cameraIntrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(setColorCalibration(mContextHandle, cameraIntrinsics));
    }

    public void setDepthCameraCalibration(TangoCameraIntrinsics cameraIntrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(setDepthCalibration(mContextHandle, cameraIntrinsics));
    }

    public List<int[]> update(TangoPointCloudData pointCloud, TangoPoseData pose) {
        assertValidContext();
        // Passes null for the color image and color camera pose, so only depth and pose feed the
        // update.
        return update(pointCloud, pose, null, null);
    }

    public List<int[]> update(TangoPointCloudData pointCloud, TangoPoseData pose, TangoImageBuffer colorImage,
            TangoPoseData colorCameraPose) {
        assertValidContext();

        // Rewinds before the native call, so native writes and the later reads both start at byte
        // 0.
        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(update(mContextHandle, pointCloud, pose, colorImage,
                colorCameraPose, mIndexBuffer, MAX_INDICES));

        // Rewound again before asIntBuffer, because the view begins at the buffer's current
        // position.
        mIndexBuffer.position(0);
        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();
        // Slot 0 holds the number of index ints that follow, not the number of triples. For
        // example, a count of 6 yields two triples, read from slots 1–3 and 4–6.
        int count = intBuffer.get(0);
        List<int[]> list = new ArrayList<int[]>(count / 3);
        for (int i = 1; i < count + 1; i += 3) {
            list.add(new int[] {intBuffer.get(i), intBuffer.get(i + 1), intBuffer.get(i + 2)});
        }
        return list;
    }

    /**
     * Reads back the same count-then-triples layout as update, but no maximum is passed to native
     * code here.
     */
    public List<int[]> getActiveIndices() {
        assertValidContext();

        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(getActiveIndices(mContextHandle, mIndexBuffer));

        mIndexBuffer.position(0);
        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();
        int count = intBuffer.get(0);
        List<int[]> list = new ArrayList<int[]>(count / 3);
        for (int i = 1; i < count + 1; i += 3) {
            list.add(new int[] {intBuffer.get(i), intBuffer.get(i + 1), intBuffer.get(i + 2)});
        }
        return list;
    }

    /**
     * Index must hold at least three ints; they are copied into the mesh's own index after the
     * native call has filled the mesh.
     */
    public TangoMesh extractMeshSegment(int[] index) {
        assertValidContext();

        TangoMesh tangoMesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractMeshSegment(mContextHandle, index, tangoMesh));
        buildMesh(tangoMesh);
        // store the index related to this tangoMesh.
        tangoMesh.index[0] = index[0];
        tangoMesh.index[1] = index[1];
        tangoMesh.index[2] = index[2];
        return tangoMesh;
    }

    public TangoMesh extractMesh(List<int[]> indices) {
        assertValidContext();

        TangoMesh tangoMesh = new TangoMesh();
        // toArray yields an Object[] whose elements are the int[] triples, matching the native
        // Object[] parameter.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractMesh(mContextHandle, indices.toArray(), tangoMesh));
        buildMesh(tangoMesh);
        return tangoMesh;
    }

    public TangoMesh extractFullMesh() {
        assertValidContext();
        TangoMesh tangoMesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractFullMesh(mContextHandle, tangoMesh));
        buildMesh(tangoMesh);
        return tangoMesh;
    }

    /**
     * Sets native byte order on each buffer before wrapping it, because asFloatBuffer and
     * asIntBuffer take the order in effect when the view is made. A buffer that native code left
     * null gets no typed view.
     */
    private void buildMesh(TangoMesh tangoMesh) {
        if (tangoMesh.verticesByteBuffer != null) {
            tangoMesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.vertices = tangoMesh.verticesByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.normalsByteBuffer != null) {
            tangoMesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.normals = tangoMesh.normalsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.texCoordsByteBuffer != null) {
            tangoMesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.texCoords = tangoMesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.facesByteBuffer != null) {
            tangoMesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.faces = tangoMesh.facesByteBuffer.asIntBuffer();
        }
    }

    /**
     * junit's assertTrue throws an AssertionFailedError carrying this message when the handle is
     * the sentinel, that is, before construction succeeded or after release.
     */
    private void assertValidContext() {
        Assert.assertTrue(TAG + " is invalid or was already released", mContextHandle > Long.MIN_VALUE);
    }

    /**
     * Uses the same shared buffer, but each entry is a pair. For example, a count of 4 in slot 0
     * gives two pairs, read from slots 1–2 and 3–4, and the list's initial capacity is 4 / 2 = 2.
     */
    public List<int[]> updateFloorplan(TangoPointCloudData pointCloud, TangoPoseData pose) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(updateFloorplan(mContextHandle, pointCloud, pose,
                mIndexBuffer, MAX_INDICES));
        mIndexBuffer.position(0);
        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();
        int count = intBuffer.get(0);
        List<int[]> list = new ArrayList<int[]>(count / 2);
        for (int i = 1; i < count + 1; i += 2) {
            list.add(new int[] {intBuffer.get(i), intBuffer.get(i + 1)});
        }
        return list;
    }

    /**
     * Native code adds polygons to the empty list passed in, so an empty result means no polygons
     * were produced.
     */
    public List<TangoPolygon> extractFloorplan() {
        assertValidContext();
        ArrayList<TangoPolygon> polygonsList = new ArrayList<TangoPolygon>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractFullFloorplan(mContextHandle, polygonsList));
        return polygonsList;
    }

    /**
     * Same as extractFloorplan, but limited to the given vertex indices.
     */
    public List<TangoPolygon> extractFloorplanSegment(int[] vertexIndices) {
        assertValidContext();
        ArrayList<TangoPolygon> polygonsList = new ArrayList<TangoPolygon>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractFloorplanSegment(mContextHandle, vertexIndices,
                polygonsList));
        return polygonsList;
    }

    /**
     * Native code adds one entry per detected level to the list it is given.
     */
    public List<TangoFloorplanLevel> extractFloorplanLevels() {
        assertValidContext();
        ArrayList<TangoFloorplanLevel> floorplanLevelsList = new ArrayList<TangoFloorplanLevel>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(extractFloorplanLevels(mContextHandle,
                floorplanLevelsList));
        return floorplanLevelsList;
    }

    public void selectFloorplanLevel(TangoFloorplanLevel floorplanLevel) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(selectFloorplanLevel(mContextHandle, floorplanLevel));
    }

    public void resetFloorplanLevelsEstimator() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(resetFloorplanLevelsEstimator(mContextHandle));
    }

    /**
     * Updates the mesh from trajectory and dataset.
     *
     * @param dataset      The dataset loaded from disk, contains RGB frames and depth frames
     * @param trajectory   The Tango 3D reconstruction trajectory that includes frame number array
     *                     and related calibration information
     * @param callback     An instance to the ProgressCallback for clients to receive progress update
     */
    public void updateFromTrajectoryAndDataset(TangoDataset dataset,
                                               Tango3dReconstructionTrajectory trajectory,
                                               ProgressCallback callback) {
        assertValidContext();
        // Only the dataset's path string crosses to native code, together with the trajectory and
        // callback; the call returns after the native update reports its status.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(updateFromTrajectoryAndDataset(mContextHandle, dataset.getDatasetPath(), trajectory,
                callback));
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * All natives are static and take the context handle explicitly, so the Java object holds no
     * state for native code beyond that handle and the buffers it passes in.
     */
    private static native long createContext(long configHandle);

    private static native int destroyContext(long contextHandle);

    private static native int clear(long contextHandle);

    private static native int setColorCalibration(long contextHandle, TangoCameraIntrinsics cameraIntrinsics);

    private static native int setDepthCalibration(long contextHandle, TangoCameraIntrinsics cameraIntrinsics);

    private static native int update(long contextHandle, TangoPointCloudData pointcloud, TangoPoseData poseData,
            TangoImageBuffer colorImage, TangoPoseData colorCameraPose, ByteBuffer indexBuffer, int maxIndices);

    private static native int updateFloorplan(long contextHandle, TangoPointCloudData pointcloud, TangoPoseData poseData,
            ByteBuffer indexBuffer, int maxIndices);

    private static native int getActiveIndices(long contextHandle, ByteBuffer mIndexBuffer);

    private static native int extractMeshSegment(long contextHandle, int[] vertexIndices, TangoMesh tangomesh);

    private static native int extractMesh(long contextHandle, Object[] vertexIndices, TangoMesh tangomesh);

    private static native int extractFullMesh(long contextHandle, TangoMesh tangoMesh);

    private static native int extractFullFloorplan(long contextHandle, List<TangoPolygon> outPolygons);

    private static native int extractFloorplanSegment(long contextHandle, int[] updateIndices, List<TangoPolygon> outPolygons);

    private static native int extractFloorplanLevels(long contextHandle, List<TangoFloorplanLevel> outLevels);

    private static native int selectFloorplanLevel(long contextHandle, TangoFloorplanLevel floorplanLevel);

    private static native int resetFloorplanLevelsEstimator(long contextHandle);

    private static native int updateFromTrajectoryAndDataset(long contextHandle,
                                                            String datasetPath,
                                                            Tango3dReconstructionTrajectory trajectory,
                                                            ProgressCallback callback);
}
