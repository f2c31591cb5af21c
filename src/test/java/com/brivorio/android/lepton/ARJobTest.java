package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.brivorio.android.lepton.waters.Waters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** AR on an ARCore phone (the ARCore stand-in: a phone held still 45 degrees down, a floor 1 m below). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ARJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void placesTheModelOnAnAnchorAndScalesIt() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The phone reports the ARCore feature and has one camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Waters waters = WatersHost.start();

        // the permission dialog: the activity pauses, the user grants, the answer comes, it resumes with a new surface
        ShadowActivity.PermissionsRequest request = shadowOf(waters).getLastRequestedPermission();
        // This is the order of a real dialog: pause, grant, answer, resume, then a new surface.
        WatersHost.controller.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // An all-zero result array means every permission is PERMISSION_GRANTED (0).
        waters.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        WatersHost.controller.resume();
        Lepton.renderer.onSurfaceCreated(WatersHost.gl, null);
        Lepton.renderer.onSurfaceChanged(WatersHost.gl, 1080, 1920);
        assertNotNull(Lepton.arcore);

        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        WatersHost.exec("enableAR true true");
        WatersHost.waitFor(() -> WatersHost.paged("ARInitialized"), 120000);
        WatersHost.frames(1);
        // the model's base stands on the anchor, where the screen centre meets the floor: sqrt(2) m ahead
        assertEquals(-1414.2f, baseInView()[2], 0.5f);
        WatersHost.exec("setScaleAR 2");
        WatersHost.frames(2);
        // Scale 2 halves the view depth: 1414.2 / 2 = 707.1.
        assertEquals(-707.1f, baseInView()[2], 0.5f);

        // one object anchored on its own stays on its anchor when moved in the model, then rejoins the model;
        // an unknown object is reported
        LeptonObject box = Lepton.MODEL.objects.get("box");
        WatersHost.exec("repositionAR box");
        WatersHost.exec("setPosition box 300 0 0");
        WatersHost.frames(3);
        assertNotNull(box.anchor);
        // Columns 12 and 14 are the world x and z. The box keeps its anchor's spot and ignores its
        // 300 offset.
        assertEquals(0f, box.worldTransform[12], 0.01f);
        assertEquals(-707.1f, box.worldTransform[14], 0.5f);
        WatersHost.exec("repositionAR nosuch");
        WatersHost.exec("deleteAR box");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged("Object nosuch not found for repositionAR"));
        assertNull(box.anchor);
        // Without its own anchor, the box follows the model again, and its 300 offset shows.
        assertTrue(Math.abs(box.worldTransform[12]) > 100);

        // deleting the model's anchor places it again
        WatersHost.exec("deleteAR undefined");
        WatersHost.frames(2);
        // The first ARInitialized came from enableAR. The second comes when the model is placed
        // again.
        assertEquals(2, WatersHost.scripts.stream().filter(s -> s.contains("ARInitialized")).count());
        WatersHost.exec("enableAR false false");
        WatersHost.frames(1);
        assertTrue(WatersHost.paged("ARFinished"));
    }

    private static float[] baseInView()
    {
        float[] p = new float[4];
        // This is the base centre: the middle of the floor box in x and z, at its lowest y.
        MatrUtil.multiplyByVec3XYZ(p, Lepton.MODELVIEW_MATRIX_ORIG, (Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2,
                Lepton.FLOOR_MIN_Y, (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2);
        return p;
    }
}
