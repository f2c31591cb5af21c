/*
 * Loads a model folder and exercises the COLLADA transform commands on its box object: set, add
 * and multiply, animations with easing and page callbacks, pause, resume, stop and reset. Values
 * are read back through get commands that call a named page function with three numbers. Setting
 * commands take the object, three components where undefined keeps the current value, a duration
 * in seconds, an easing name and a callback name. loadModel is shared with the background test.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** COLLADA transforms of the collada demo model, set, animated, read back by the page and reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ColladaJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    // Starts the host, waits for the page to see the collada live segment at status 1.0, loads the
    // folder, waits for the model to finish loading and then runs five frames.
    static void loadModel(String dir) throws Exception
    {
        WatersHost.start();
        // the collada folder is a live segment, downloaded after the start
        WatersHost.waitFor(() -> WatersHost.paged("lepton.liveSegmentStatus['collada']=1.0"), 120000);
        WatersHost.exec("load " + dir);
        // A non-null model alone is not enough; loading must also have ended before the objects
        // are used.
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);
        WatersHost.frames(5);
    }

    @Test
    public void transformsAnimateAndReset() throws Exception
    {
        loadModel("collada");
        LeptonObject box = Lepton.MODEL.objects.get("box");

        WatersHost.exec("getColladaTranslate box onTranslate");
        WatersHost.exec("getColladaRotate box onRotate");
        WatersHost.frames(2);
        // The box starts with translate 10,0,0 and rotate 30,0,0, the base for the values below.
        assertTrue(WatersHost.paged("onTranslate(10.0,0.0,0.0);"));
        assertTrue(WatersHost.paged("onRotate(30.0,0.0,0.0);"));

        // set, then add; the frame applies the translate to the object's transform
        WatersHost.exec("setColladaTranslate box 20 undefined 5 0 undefined undefined");
        WatersHost.exec("incrColladaTranslate box 5 5 5 0 undefined undefined");
        // The scale starts at 1,1,1, so multiplying by 2, 3 and undefined gives 2,3,1, as onScale
        // reports below.
        WatersHost.exec("multColladaScale box 2 3 undefined 0 undefined undefined");
        WatersHost.exec("setColladaRotate box 90 undefined undefined 0 linear undefined");
        WatersHost.frames(2);
        float[] translate = box.transforms.get(0).vector;
        // Trace: from 10,0,0, setting 20, undefined, 5 gives 20,0,5, and adding 5,5,5 gives
        // 25,5,10.
        assertArrayEquals(new float[] {25, 5, 10}, new float[] {translate[0], translate[1], translate[2]}, 0);
        // Index 12 of the 4x4 matrix is its x translation, so it must match the translate's 25.
        assertEquals(25, box.localTransform[12], 1e-4);
        WatersHost.exec("getColladaScale box onScale");
        WatersHost.exec("getColladaRotate box onRotate");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged("onScale(2.0,3.0,1.0);"));
        assertTrue(WatersHost.paged("onRotate(90.0,0.0,0.0);"));

        // animations reach their end and call the page back; paused, they stand still; stopped, they end there
        WatersHost.exec("setColladaTranslate box 0 0 0 1 ease moved");
        WatersHost.exec("setColladaRotate box 0 undefined undefined 1 linear turned");
        WatersHost.frames(2);
        WatersHost.exec("pauseColladaAnimations box");
        WatersHost.frames(1);
        float x = box.transforms.get(0).vector[0];
        // The 1100 ms sleep outlasts the 1 s animations, so a paused animation that kept running
        // would have ended and called back.
        Thread.sleep(1100);
        WatersHost.frames(3);
        assertEquals(x, box.transforms.get(0).vector[0], 0);
        // An x above 0 shows that the pause caught the translate partway from 25 down to 0.
        assertTrue(x > 0 && !WatersHost.paged("moved('box');") && !WatersHost.paged("turned('box');"));
        WatersHost.exec("resumeColladaAnimations box");
        WatersHost.waitFor(() -> WatersHost.paged("moved('box');") && WatersHost.paged("turned('box');"), 120000);
        WatersHost.exec("getColladaRotate box onTurned");
        // This one is stopped before it reaches 100, so x must stay below 100, remain unchanged
        // after the sleep and never call stopped.
        WatersHost.exec("setColladaTranslate box 100 0 0 1 linear stopped");
        WatersHost.frames(2);
        WatersHost.exec("stopColladaAnimations box");
        WatersHost.frames(1);
        x = box.transforms.get(0).vector[0];
        Thread.sleep(1100);
        WatersHost.frames(3);
        // The earlier rotate animation finished at its target, 0.
        assertTrue(WatersHost.paged("onTurned(0.0,0.0,0.0);"));
        assertTrue(x < 100 && x == box.transforms.get(0).vector[0] && !WatersHost.paged("stopped('box');"));

        WatersHost.exec("resetColladaTransforms box");
        WatersHost.exec("getColladaTranslate box onReset");
        WatersHost.exec("setColladaRotate box 10 undefined undefined 0 bounce undefined");
        WatersHost.frames(2);
        // The reset brings the translate back to its starting 10,0,0.
        assertTrue(WatersHost.paged("onReset(10.0,0.0,0.0);"));
        // bounce is not an easing name, so the rotate is refused with a console error.
        assertTrue(WatersHost.paged("console.error('Invalid easing function name: bounce')"));
    }
}
