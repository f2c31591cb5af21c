/*
 * Exercises the reconstruction classes while their natives do nothing and return 0, the success
 * status. Config, update and segment extraction run without error, and once released the object
 * refuses further calls. Texturing rejects a null image, a camera with id 3 for colour calibration
 * and a dataset with a malformed id. Status codes map to exceptions: INVALID gets its own
 * subclass, other failing codes get the base class.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The natives are inert here (instrumentedPackages): loadLibrary does nothing and every native
 * returns 0, i.e. TANGO_3DR_SUCCESS and empty results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.atap.tango.reconstruction", "com.google.atap.tango.dataset"})
public class Tango3dReconstructionTest {
    @Test
    public void reconstructsThroughTheNatives() {
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig();
        config.putDouble(Tango3dReconstructionConfig.MIN_RESOLUTION, 0.01);
        config.putBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING, true);
        Tango3dReconstruction reconstruction = new Tango3dReconstruction(config);
        TangoPointCloudData cloud = new TangoPointCloudData();
        // 16 bytes is four floats, one point's worth, matching numPoints 1.
        cloud.points = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        cloud.numPoints = 1;

        // The natives fill nothing, so update returns an empty result.
        assertTrue(reconstruction.update(cloud, new TangoPoseData()).isEmpty());
        TangoMesh segment = reconstruction.extractMeshSegment(new int[] {1, 2, 3});
        // The extracted segment keeps the index array passed in.
        assertArrayEquals(new int[] {1, 2, 3}, segment.index);
        reconstruction.release();
        // After release, clear fails with AssertionFailedError.
        assertThrows(AssertionFailedError.class, reconstruction::clear);
    }

    @Test
    public void texturingChecksItsInput() {
        Tango3dReconstructionTexturing texturing = new Tango3dReconstructionTexturing(
                new Tango3dReconstructionConfig(Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING),
                new TangoMesh());
        // A null image is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> texturing.updateTexture(new TangoPoseData(), null));
        TangoCameraIntrinsics depth = new TangoCameraIntrinsics();
        // A calibration whose cameraId is 3 is refused with AssertionFailedError.
        depth.cameraId = 3;
        assertThrows(AssertionFailedError.class, () -> texturing.setColorCalibration(depth));
        // A dataset id that does not parse gives the invalid-input subclass.
        assertThrows(TangoMeshProcessingInvalidException.class, () -> texturing.textureMeshFromDataset(
                null, null, new TangoDataset("datasets", "not-a-uuid"), new TangoMesh(), null));
    }

    @Test
    public void statusCodesBecomeExceptions() {
        // Success throws nothing.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(Tango3dReconstruction.TANGO_3DR_SUCCESS);
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> TangoMeshProcessingException.throwTangoExceptionIfNeeded(Tango3dReconstruction.TANGO_3DR_INVALID));
        // INSUFFICIENT_SPACE, ERROR and the unlisted -7 each give the base exception, never the
        // invalid subclass.
        for (int status : new int[] {Tango3dReconstruction.TANGO_3DR_INSUFFICIENT_SPACE,
                Tango3dReconstruction.TANGO_3DR_ERROR, -7}) {
            TangoMeshProcessingException e = assertThrows(TangoMeshProcessingException.class,
                    () -> TangoMeshProcessingException.throwTangoExceptionIfNeeded(status));
            assertFalse(e instanceof TangoMeshProcessingInvalidException);
        }
        // A dataset file path that does not exist gives the base exception.
        assertThrows(TangoMeshProcessingException.class,
                () -> Tango3dReconstructionAreaDescription.createFromDataset(null, "no/such/lcdb", null));
    }
}
