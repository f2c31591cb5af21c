package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rendering paused and resumed by the page, the alpha sort mode, and the per-second FPS line of the frame tick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class RenderingJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void pauseResumeAndAlphaSort() throws Exception
    {
        ColladaJobTest.loadModel("collada");

        // paused: two more frames are drawn, then only the page's commands run
        WatersHost.exec("pause undefined");
        // The pause lets two frames through, so frameNo is read after the third.
        WatersHost.frames(3);
        int drawn = LeptonRenderer.frameNo;
        WatersHost.exec("bgcolor 1 0 0");
        WatersHost.frames(4);
        assertTrue(LeptonRenderer.RENDERING_PAUSED && LeptonRenderer.BGCOLOR_RED == 1);
        // Commands such as bgcolor still apply while no frame is drawn.
        assertEquals(drawn, LeptonRenderer.frameNo);
        WatersHost.exec("resume");
        WatersHost.frames(3);
        assertFalse(LeptonRenderer.RENDERING_PAUSED);
        // After resume, three ticks give two drawn frames.
        assertEquals(drawn + 2, LeptonRenderer.frameNo);
        // a timed pause ends by itself
        WatersHost.exec("pause 1");
        WatersHost.frames(1);
        assertTrue(LeptonRenderer.RENDERING_PAUSED);
        // 1100 ms outlasts the 1 s pause.
        Thread.sleep(1100);
        WatersHost.frames(1);
        assertFalse(LeptonRenderer.RENDERING_PAUSED);

        // unsorted alpha: the translucent box is drawn in alpha batches, as the FPS line tells
        WatersHost.exec("setMaterialProp box undefined 0.5 undefined undefined undefined undefined");
        WatersHost.exec("setAlphaSort 1");
        // Mode 3 is rejected and logged. Mode 1 stays, which leaves sorting off.
        WatersHost.exec("setAlphaSort 3");
        WatersHost.frames(2);
        assertFalse(Lepton.USE_ALPHA_SORT);
        assertTrue(MaterialJobTest.logged("Invalid alpha sort mode: 3"));
        // The FPS line is written once a second, so the wait makes the next frames log it.
        Thread.sleep(1100);
        WatersHost.frames(2);
        assertTrue(MaterialJobTest.logged("FPS. 2 triangles. 2 refl.tris. 36 alpha tris."));
        WatersHost.exec("setAlphaSort 0");
        WatersHost.frames(1);
        // Mode 0 turns sorting on and renders the alpha batches in parallel.
        assertTrue(Lepton.USE_ALPHA_SORT && LeptonAlphaSort.ALPHA_RENDER_IN_PAR);
    }
}
