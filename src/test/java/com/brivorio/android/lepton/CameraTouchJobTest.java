package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera driven by the page's touches: a drag turns it, a pinch zooms, modes switch rotation to pan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class CameraTouchJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    private static void touch(String command)
    {
        WatersHost.exec(command);
        WatersHost.frames(2);
    }

    @Test
    public void dragTurnsAndPinchZooms() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        WatersHost.exec("snapCamera");
        WatersHost.frames(2);
        LeptonView camera = LeptonView.CAMERA;
        // The field of view starts at maxFOV, so the pinch below halves it from there.
        assertEquals(camera.maxFOV, camera.fov, 0);
        float w = LeptonRenderer.framebufferWidth / Lepton.scaledDensity;
        float h = LeptonRenderer.framebufferHeight / Lepton.scaledDensity;
        double theta = camera.desiredTheta, phi = camera.desiredPhi;

        // a drag right and down by a tenth of the screen: theta up by 18 degrees, phi down by 12
        touch("touchstart 100 100");
        touch("touchmove " + (100 + w / 10) + " " + (100 + h / 10));
        touch("touchend");
        // A tenth of the width turns 18 degrees (180 per width). A tenth of the height turns 12
        // (120 per height). Dragging down lowers phi.
        assertEquals(theta + 18, camera.desiredTheta, 1e-3);
        assertEquals(phi - 12, camera.desiredPhi, 1e-3);
        WatersHost.waitFor(() -> Math.abs(camera.theta - camera.desiredTheta) < 0.1, 120000);

        // two fingers spread to twice their distance: half the field of view
        float fov = camera.fov;
        // Two fingers 100 apart (x 100 and 200) move to 200 apart (x 50 and 250): the distance
        // doubles, so the fov halves.
        touch("touchstart 100 200 200 200");
        touch("touchmove 50 200 250 200");
        // One touchend per finger.
        touch("touchend");
        touch("touchend");
        assertEquals(fov / 2, camera.desiredFOV, 1e-3);

        // rotation off: a drag pans the view instead
        touch("modes false true true false");
        theta = camera.desiredTheta;
        float cx = camera.desiredCX;
        touch("touchstart 100 100");
        touch("touchmove " + (100 + w / 10) + " 100");
        touch("touchend");
        assertEquals(theta, camera.desiredTheta, 0);
        // A pan of a tenth of the width moves cx by 0.1, so panning is in fractions of the screen.
        assertEquals(cx + 0.1f, camera.desiredCX, 1e-3);

        touch("touchmove a b");
        // A bad number does not escape exec; the exception text goes to the page's console.
        assertTrue(WatersHost.paged("console.error('Exception java.lang.NumberFormatException: For input string: \"a\" in touchmove')"));
    }
}
