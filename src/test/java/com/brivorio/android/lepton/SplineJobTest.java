package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A textured 3D spline in the demo model, copies of it, its UV offset animation and depth flags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class SplineJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void splineCopiesAndUVOffset() throws Exception
    {
        // The texture is loaded with the model, so ../geo/line.png resolves from it.
        GlobeLatticeJobTest.loadModel("demo", "geo/line.png");
        // a straight ribbon along x, 2 wide, turned 90 degrees about its line: it stands upright
        WatersHost.exec("create3DSpline sp ../geo/line.png 4 1 true 90 11 undefined 0 0 0 2 50 0 0 2 100 0 0 2 alphafunc 0 0 0.5 1 1 0");
        // Three coordinates make no whole point, so the spline is refused and the page is told.
        WatersHost.exec("create3DSpline bad ../geo/line.png undefined undefined undefined undefined undefined undefined 0 0 0 alphafunc undefined");
        WatersHost.frames(2);
        LeptonObject object = Lepton.MODEL.objects.get("sp");
        Spline3D spline = object.spline3D;
        assertTrue(WatersHost.paged("console.error('Invalid length of coordinates array in create3DSpline')"));
        // The first vertex is at (0, ±1, 0): half the 2 width is on y, so the ribbon stands
        // upright.
        assertEquals(0, spline.meshArray.get(0), 1e-4);
        assertEquals(1, Math.abs(spline.meshArray.get(1)), 1e-4);
        assertEquals(0, spline.meshArray.get(2), 1e-4);
        // This bounding-box corner reaches the line's end at x 100.
        assertEquals(100, object.bb[7][0], 1e-3);
        int single = spline.vertCount;

        // a copy 10 higher, then a bunch of shifted copies
        WatersHost.exec("add3DSpline sp 0 0.5 1 2 0 10 0 0");
        WatersHost.frames(1);
        // One copy doubles the vertex count.
        assertEquals(2 * single, spline.vertCount);
        // The copy's offset of 10 in y raises the box's top to 10.
        assertEquals(10, object.bb[7][1], 1e-3);
        WatersHost.exec("add3DSplineBunch sp 3 0 1 1 2 1 1 1 0");
        WatersHost.frames(1);
        assertTrue(spline.vertCount > 2 * single);

        // UV offset: set at once, then moved by 1 in u over 1 s as the spline is drawn
        WatersHost.exec("set3DSplineUVOffset sp 0 1 undefined");
        WatersHost.exec("set3DSplineDepth sp true false");
        WatersHost.frames(1);
        // With no duration, dv is set at once.
        assertEquals(1, spline.dv, 0);
        assertTrue(spline.depthMask && !spline.depthTest);
        WatersHost.exec("set3DSplineUVOffset sp 1 0 1");
        WatersHost.frames(2);
        // Halfway through the 1 s animation, du lies strictly between 0 and 1.
        assertTrue(spline.du > 0 && spline.du < 1);
        Thread.sleep(1100);
        WatersHost.frames(2);
        // Once the second is over, du lands exactly on 1, and dv keeps its value.
        assertEquals(1, spline.du, 0);
        assertEquals(1, spline.dv, 0);
        assertFalse(WatersHost.paged("Exception"));
    }
}
