package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivorio.android.lepton.waters.Waters;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** VR images, in the app started directly in VR (the VR-only start: VR_Activity reads
 *  assets/AndroidManifest.xml and creates the main activity itself). No content is installed here: the content
 *  service is not run, as Waters' only content address in VR-only mode is its CDN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class VRImageJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void createsMovesAndPointsAtImages() throws Exception
    {
        Robolectric.buildActivity(VR_Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Waters.class, ManifestParser.mainClass);
        assertTrue(Lepton.activity instanceof Waters && VR_Activity.VR_ONLY_MODE);

        // a HUD panel 1 m ahead, where the controller at rest points (its beam starts 450 mm below the eye and goes
        // 15 degrees down: it meets the panel's plane 17.9 mm below its centre), one sensor over all of it
        WatersHost.exec("createVRImage hud panel null 400 400 camera 0 -700 1000");
        WatersHost.exec("setVRImageSensor panel s1 0 0 1 1");
        WatersHost.exec("setVRImageActivity panel true");
        frames(2);
        assertTrue(WatersHost.paged("sensorOver(panel,s1,0.5,0.5448"));
        // clicked: the button is down for one update, up again at the controller's next tick
        VR_Activity.controller.clickButtonState = true;
        VR_Controller.update();
        frames(1);
        assertTrue(WatersHost.paged("sensorActivated(panel,s1,0.5,0.5448"));

        // moved in 0.2 s (50 mm up), then twice as large: the beam meets it elsewhere; drawn on layer 3
        LeptonVRImage panel = LeptonVRImage.images.get("panel");
        WatersHost.exec("setVRImagePosition panel 0 -650 1000 0.2");
        int[] halfway = {0};
        VRModeJobTest.vrWaitFor(() -> {
            if (panel.y > -700 && panel.y < -650) halfway[0]++;
            return panel.y == -650;
        });
        assertTrue(halfway[0] > 0);
        assertEquals(1 - 132.05f / 400, panel.pointedUV[1], 0.0005f);
        WatersHost.exec("setVRImageScale panel 2");
        WatersHost.exec("setVRImageLayer panel 3");
        frames(2);
        assertEquals(1 - 332.05f / 800, panel.pointedUV[1], 0.0005f);
        assertEquals(3, panel.layer);

        // a sprite sheet of 4 x 2 frames played from frame 1 to 5 at 20 fps
        WatersHost.exec("createVRImage 3D sheet null 100 100 scene 0 0 -3000");
        WatersHost.exec("setVRImageSheet sheet 4 2 20");
        WatersHost.exec("playVRImageSheet sheet 1 5 undefined undefined");
        frames(1);
        VRModeJobTest.vrWaitFor(() -> LeptonVRImage.images.get("sheet").currentIndex == 5);

        // a cube map of 2 m: six faces, the back one 1 m behind; a panorama sphere of 5 m
        WatersHost.exec("createVRImageCM sky sky*.png 2000 undefined undefined");
        WatersHost.exec("createVRImageER epanoramic pano null 5000");
        frames(1);
        assertEquals(-1000, LeptonVRImage.images.get("$CM_sky_3").z, 0);
        assertTrue(LeptonVRImage.images.get("sky").cubemap && LeptonVRImage.RENDER_CUBEMAP);
        assertEquals(5000, LeptonVRImage.images.get("pano").width, 0);

        // the frame rate shown while a dialog is up: the dialog, its image and its message stay
        LeptonVRImage dialog = LeptonVRDialog.createVRDialog(0, 0, 0, 1, 1, 1, "Hello", "Arial", 24);
        LeptonVRDialog.showFPS(60);
        assertSame(dialog, LeptonVRDialog.dialog);
        assertSame(dialog, LeptonVRImage.images.get(LeptonVRDialog.dialogName));
        assertEquals("Hello", LeptonVRDialog.getMessage());

        // deleted: the beam leaves the sensor; an unknown image is reported
        WatersHost.exec("deleteVRImage panel");
        WatersHost.exec("setVRImageAlpha panel 0.5");
        frames(2);
        assertNull(LeptonVRImage.images.get("panel"));
        assertTrue(WatersHost.scripts.stream().anyMatch(s -> s.contains("sensorOver(panel,s1,0.5,0.584") && s.contains(",false)")));
        assertTrue(WatersHost.paged("Invalid imageID panel in setVRImageAlpha"));
    }

    private static void frames(int n)
    {
        VRModeJobTest.vrFrames(n);
    }
}
