package com.google.atap.tango.reconstruction;

import android.opengl.GLES11Ext;
import android.text.TextUtils;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteOrder;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * A texturing context can generate textured meshes.
 *
 * Once the calibration of the color camera has been set using setColorCalibration, the
 * texture can be updated.
 *
 * If the camera is application-managed, use updateTexture with the raw imagery. If the camera is
 * system-managed, use updateTextureGl with the gl texture id instead.
 */
public class Tango3dReconstructionTexturing {
    private final static String TAG = Tango3dReconstructionTexturing.class.getSimpleName();

    private long mContextHandle = Long.MIN_VALUE;

    private boolean mColorCalibrationSet = false;

    public static interface ProgressCallback {
        void onProgress(int percentage);
    }
    
    /**
     * Loads the native library.
     */
    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Creates a context for generating textured meshes from raw color imagery from the color
     * camera.
     *
     * @param config
     * @param mesh Mesh to be textured.
     */
    public Tango3dReconstructionTexturing(Tango3dReconstructionConfig config, TangoMesh mesh) {
        mContextHandle = createTexturingContext(config.getNativeHandle(), mesh);
        assertValidContext();
    }

    /**
     * Set the calibration of the color camera.
     *
     * @param calib The calibration parameters from the color camera.
     */
    public void setColorCalibration(TangoCameraIntrinsics calib) {
        assertValidContext();
        Assert.assertEquals("The calibration parameters should be from the color camera",
                TangoCameraIntrinsics.TANGO_CAMERA_COLOR, calib.cameraId);
        mColorCalibrationSet = true;
        int status = setColorCalibration(mContextHandle, calib);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
    }

    private void assertCalibrationSet() {
        if (!mColorCalibrationSet) {
            throw new RuntimeException("setColorCalibration needs to be called first.");
        }
    }

    /**
     * Update the texture with an image buffer.
     *
     * @param pose TangoPoseData which contains the pose information.
     * @param imageBuffer TangoImageBuffer that contains the image buffer.
     */
    public void updateTexture(TangoPoseData pose, TangoImageBuffer imageBuffer) {
        assertValidContext();
        assertCalibrationSet();
        int status = updateTexture(mContextHandle, pose, imageBuffer);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
    }

    /**
     * Update the texture with an external texture of target GL_TEXTURE_EXTERNAL_OES.
     *
     * @param textureId Data for the respective external texture.
     * @param pose Pose data associated to the buffer
     */
    public void updateTextureGl(int textureId, TangoPoseData pose) {
        assertValidContext();
        assertCalibrationSet();
        updateTextureGl(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, pose);
    }

    /**
     * Update the texture with a GL texture.
     *
     * @param targetId GL texture target.
     * @param textureId Data for the respective texture.
     * @param pose Pose data associated to the buffer
     */
    public void updateTextureGl(int targetId, int textureId, TangoPoseData pose) {
        assertValidContext();
        int status = updateTextureGl(mContextHandle, targetId, textureId, pose);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
    }

    /**
     * Extracts the color from the imagery and applies it to the input mesh.
     *
     * @return A textured mesh based on the input mesh and the previous updateTextureXXX calls.
     */
    public TangoMesh getTexturedMesh() {
        assertValidContext();
        TangoMesh mesh = new TangoMesh();
        int status = getTexturedMesh(mContextHandle, mesh);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        buildMesh(mesh);
        return mesh;
    }

    private void assertValidContext() {
        Assert.assertTrue(TAG + " is invalid or was already released",
                mContextHandle > Long.MIN_VALUE);
    }

    private void buildMesh(TangoMesh mesh) {
        // Build each of the mesh arrays with the allocated ByteBuffers.
        if(mesh.verticesByteBuffer != null) {
            mesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        }
        if(mesh.normalsByteBuffer != null) {
            mesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        }
        if(mesh.texCoordsByteBuffer != null) {
            mesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if(mesh.facesByteBuffer != null) {
            mesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        }
    }

    /**
     * Project a texture into a input mesh and returns a textured mesh.
     * Colors are taken from the input TangoDataset.
     *
     * @param config Configuration for the texturing context.
     * @param trajectory A 3D trajectory.
     * @param dataset A TangoDataset with the color imagery.
     * @param inputMesh The initial mesh.
     * @param callback The progress callback object.
     * @return TangoMesh Mesh with colored textures included.
     */
    public TangoMesh textureMeshFromDataset(
            Tango3dReconstructionConfig config,
            Tango3dReconstructionTrajectory trajectory,
            TangoDataset dataset,
            TangoMesh inputMesh,
            ProgressCallback callback) {
        if (dataset == null ||
                TextUtils.isEmpty(dataset.getUUID()) ||
                TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoDatasetNotFoundException();
        }

        // Check that the dataset is a valid UUID.
        if(!Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]" +
                "{4}-[a-fA-F0-9]{12}", dataset.getUUID())) {
            throw new TangoMeshProcessingInvalidException();
        }

        Assert.assertNotNull(config);
        Assert.assertNotNull(trajectory);
        Assert.assertNotNull(inputMesh);

        long cacheHandle = config.getNativeHandle();

        TangoMesh textureMesh = new TangoMesh();
        int status = textureMeshFromDataset(cacheHandle,
                trajectory,
                dataset.getDatasetPath(),
                inputMesh,
                textureMesh,
                callback);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
        buildMesh(textureMesh);
        return textureMesh;
    }

    /**
     *  Releases the resources associated with this class.
     *
     * See {@link Object#finalize}.
     */
    public void release() {
        if(mContextHandle > Long.MIN_VALUE) {
            int status = destroyTexturingContext(mContextHandle);
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(status);
            mContextHandle = Long.MIN_VALUE;
        }
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private static native long createTexturingContext(long config, TangoMesh inputMesh);

    private static native int destroyTexturingContext(long context);

    private static native int setColorCalibration(long context, TangoCameraIntrinsics calib);

    private static native int updateTexture(
            long context, TangoPoseData pose, TangoImageBuffer imageBuffer);

    private static native int updateTextureGl(
            long context, int targetId, int textureId, TangoPoseData pose);

    private static native int getTexturedMesh(long context, TangoMesh outputMesh);

    private static native int textureMeshFromDataset(
            long cacheHandle,
            Tango3dReconstructionTrajectory trajectory,
            String datasetPath,
            TangoMesh inputMesh,
            TangoMesh outTextureMesh,
            ProgressCallback callback);
}
