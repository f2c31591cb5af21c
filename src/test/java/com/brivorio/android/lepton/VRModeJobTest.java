package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** VR mode on a tablet (VR stays enabled from 7 inches): Waters swaps into VR_Activity, where the GvrView
 *  stand-in draws stereo frames and the controller stand-in (at rest) ticks every 16 ms, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class}, qualifiers = "w1280dp-h800dp")
public class VRModeJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    /** Stereo frames as the GvrView's GL thread draws them, with the main looper (the controller's ticks) between. */
    static void vrFrames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            VR_Activity.vr.getGvrView().drawFrame();
            // 16 ms of looper clock per frame, so the controller ticks once between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Stereo frames until the condition holds; fails after two minutes. */
    static void vrWaitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            vrFrames(1);
            Thread.sleep(5);
        }
    }

    @Test
    public void swapsIntoVRAndBack() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);

        // into VR: the model is unloaded, VR_Activity is started and loads it again in its own GL context
        WatersHost.scripts.clear();
        WatersHost.exec("activateVR true");
        WatersHost.frames(2);
        // activateVR started VR_Activity through Waters; the test builds that activity itself from
        // the intent Waters sent.
        Intent intent = shadowOf(WatersHost.controller.get()).getNextStartedActivity();
        assertEquals(VR_Activity.class.getName(), intent.getComponent().getClassName());
        WatersHost.controller.pause();
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class, intent).setup();
        WatersHost.controller.stop();
        vrWaitFor(() -> WatersHost.paged("renderingStarted"));
        assertTrue(VR.ACTIVE && LeptonRenderer.RENDERING_FOR_VR);
        assertNotNull(Lepton.MODEL);
        assertTrue(WatersHost.paged("vrHeadsetOn(true,Daydream)"));
        assertTrue(WatersHost.paged("leptonGamepad( {\nid:'Daydream Controller'"));

        // walking mode: the camera stands 100,200,300 from the scene's origin; tracked once from the right eye
        // (x is off by both eyes' half distance, 32 mm each); a wrong argument is reported
        WatersHost.exec("enableVR true walk");
        WatersHost.exec("setVRCameraPosition scene 100 200 300 undefined");
        WatersHost.exec("trackVRCamera once");
        WatersHost.exec("trackVRCamera sideways");
        vrFrames(3);
        // x: 100 - 2 × 32 = 36, as tracked from the right eye. z comes back negated, -300.
        assertTrue(WatersHost.paged("trackVRCamera(36.0,200.0,-300.0,-0.0,0.0)"));
        // "once" reports exactly one position over the three frames, and the rejected "sideways"
        // adds none.
        assertEquals(1, WatersHost.scripts.stream().filter(s -> s.contains("trackVRCamera(")).count());
        assertTrue(WatersHost.paged("Invalid argument of lepton.trackVRCamera: sideways"));

        // a hotspot on the controller's beam (it starts below the eye and points 15 degrees down), clicked: the
        // button is down for one update, and up again at the controller's next tick
        WatersHost.exec("hotspot h1 box 68 -470 521 10 true false");
        vrFrames(2);
        VR_Activity.controller.clickButtonState = true;
        // update() reads the button as down. The controller's tick during the next frame's 16 ms
        // sets it up again, so exactly one frame sees the click.
        VR_Controller.update();
        vrFrames(1);
        assertTrue(WatersHost.paged("vrHotspotActivated(h1)"));

        // out of VR: VR_Activity finishes, Waters resumes and draws in its own context again
        WatersHost.exec("activateVR false");
        vrWaitFor(() -> vr.get().isFinishing());
        assertFalse(VR.ACTIVE);
        // Android's order when the top activity finishes: it pauses, the one below restarts and
        // resumes, and then the finished one stops and is destroyed.
        vr.pause();
        WatersHost.controller.restart().resume();
        vr.stop().destroy();
        WatersHost.frames(3);
        assertFalse(LeptonRenderer.RENDERING_FOR_VR);
        assertTrue(WatersHost.paged("vrHeadsetOn(false,Daydream)"));
    }
}
