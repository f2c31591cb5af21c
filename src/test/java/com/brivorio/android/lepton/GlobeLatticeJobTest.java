/*
 * Tests the globe lattice by sending script commands to WatersHost under Robolectric, with the
 * page and GL classes shadowed. Results are checked against both the calls the page logged and the
 * model's static registries. The first test calls loadModel before any command. Its steps depend
 * on one another, since one lattice carries the quads, splines, cascade and projection change. The
 * second test runs CatmullRom directly, without the host.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The globe lattice over the geo map (8x4 pixels, 45 degrees each): projections, lattice, splines, quads, cascade. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class GlobeLatticeJobTest
{
    @After
    public void stop()
    {
        // This runs after each test even when an assertion fails, so the host started by loadModel
        // is always stopped.
        WatersHost.stop();
    }

    /** Starts Waters, waits for the files and loads the model from them. */
    static void loadModel(String dir, String... files) throws Exception
    {
        WatersHost.start();
        // The predicate returns false at the first listed file that is missing or incomplete, so
        // load is sent only when all of them are ready.
        WatersHost.waitFor(() -> {
            for (String f : files)
                if (!ContentManagerQS.fileExistsAndComplete(f)) return false;
            return true;
        }, 120000);
        WatersHost.exec("load " + dir);
        // The test waits until a model exists and is no longer loading. The frames that follow let
        // it draw before any command refers to it.
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);
        WatersHost.frames(3);
    }

    @Test
    public void latticeSplinesQuadsAndCascade() throws Exception
    {
        loadModel("geo/globe", "geo/map.png", "geo/line.png", "geo/globe/lepton.xml");
        WatersHost.exec("createLatticeMap world geo/map.png -180 180 -90 90");
        WatersHost.exec("createProjectionSystem flat plate-carree 360 180 10 0 0");
        WatersHost.exec("createProjectionSystem ball sphere 100 100 0 0 0");
        // Traced with the flat formula: x = 10 + 360·90/180 = 190, y = 180·45/90 = 90, z =
        // -360/360 = -1.
        WatersHost.exec("lonLatToXYZ flat 90 45 360 onXYZ");
        // The inverse of the line above: (190 - 10)·180/360 = 90 and 90·90/180 = 45.
        WatersHost.exec("xyzToLonLat flat 190 90 0 onLonLat");
        // The ball uses a sphere projection, so this call is expected to log the flat-only error
        // instead of answering.
        WatersHost.exec("xyzToLonLat ball 10 0 0 onLonLat");
        WatersHost.exec("createGlobeLattice g dots world flat repeat -180 180 -90 90 45 45 false");
        // With 45-degree steps, (100, 10) falls in the cell 90..135 by 0..45, whose centre is
        // (112.5, 22.5).
        WatersHost.exec("lonLatRound g 100 10 onRound");
        WatersHost.exec("createGlobeQuads q dots g 0 1 112.5 22.5 -67.5 -22.5");
        WatersHost.exec("addGlobeQuads q 45 0");
        // Latitude 30 is also inside 0..45, so the same centre is expected.
        WatersHost.exec("lonLatRoundToQuad g 100 30 onQuad");
        WatersHost.frames(2);
        // flat: x = 10 + 360 lon/180, y = 180 lat/90, z = -height/360; the dot under (100,10) is the cell 90..135 x 0..45
        assertTrue(WatersHost.paged("onXYZ([190.0,90.0,-1.0])"));
        assertTrue(WatersHost.paged("onLonLat([90.0,45.0])"));
        assertTrue(WatersHost.paged("console.error('lepton.xyzToLonLat() is only available on flat projection')"));
        assertTrue(WatersHost.paged("lepton.fireEvent(\"globeReady(g)\")"));
        GlobeLattice g = Lepton.MODEL.objects.get("g").globeLattice;
        assertTrue(WatersHost.paged("onRound([112.5,22.5])"));
        assertTrue(WatersHost.paged("onQuad([112.5,22.5])"));
        GlobeLatticeQuads q = GlobeLattice.globeQuads.get("q");
        assertTrue(q.updateScheduled);
        assertEquals(6, q.centers.size());

        // splines: t joins s; s, drawn last (above), is drawn with the page's UV offset
        WatersHost.exec("createGlobeSpline s dots g false true -135 22.5 0 2 -90 30 0 2 -67.5 -22.5 0 2");
        WatersHost.exec("createGlobeSpline t dots g false false 0 0 0 2 60 10 0 2 112.5 22.5 0 2");
        WatersHost.frames(2);
        // The combined mesh length is taken before the join, so that growth of s afterwards shows
        // that t was joined into it.
        int before = GlobeLattice.globeSplines.get("s").mesh.length + GlobeLattice.globeSplines.get("t").mesh.length;
        WatersHost.exec("joinGlobeSplines s t undefined");
        WatersHost.exec("setGlobeSplineUVOffset s 0 1 undefined");
        WatersHost.exec("setGlobeQuadScale q 2 1 undefined false");
        WatersHost.exec("setGlobeQuadAlpha q 0.5 undefined undefined false");
        WatersHost.exec("createGlobeLatticeCascade c 0 0 0 0.5 1,0,0 10 90 1 false");
        WatersHost.exec("applyGlobeLatticeCascade c g false");
        WatersHost.frames(2);
        assertTrue(GlobeLattice.globeSplines.get("s").mesh.length > before);
        assertEquals(1, Uniforms.uniform[15].uniformFloatValue[13], 0);
        assertEquals(0.5, q.alpha, 0);
        assertSame(GlobeLattice.globeCascades.get("c"), g.cascade);
        // The test waits past one second so the timed changes finish. By then the quad scale has
        // reached 2, and the cascade has been detached, leaving the lattice alpha at 0.5.
        Thread.sleep(1100);
        WatersHost.frames(2);
        assertEquals(2, q.quadScale, 0);
        assertNull(g.cascade);
        assertEquals(0.5, g.object.alpha, 0);

        // morphing into the sphere: the lattice ends in the ball's box, its splines are rebuilt on the ball
        WatersHost.exec("setGlobeLatticeProjection g ball 1");
        WatersHost.frames(2);
        assertTrue(g.startAnimationTime > 0);
        Thread.sleep(1100);
        WatersHost.frames(2);
        assertEquals(0, g.startAnimationTime, 0);
        // A minimum x of -100 matches the ball's size of 100.
        assertEquals(-100, g.object.bb[0][0], 0);
        assertSame(GlobeLatticeProjection.latticeProjections.get("ball"), GlobeLattice.globeSplines.get("s").proj);

        // near the pole the sphere has fewer vertices than the flat lattice: the projection changes at once
        WatersHost.exec("createLatticeMap pole geo/map.png -180 180 -90 -80");
        // A lattice of -90..-80 with 2.5-degree rows gives four rows next to the pole.
        WatersHost.exec("createGlobeLattice p dots pole flat repeat -180 180 -90 -80 45 2.5 false");
        WatersHost.frames(1);
        WatersHost.exec("setGlobeLatticeProjection p ball 1");
        WatersHost.frames(2);
        GlobeLattice p = Lepton.MODEL.objects.get("p").globeLattice;
        assertEquals(0, p.startAnimationTime, 0);
        // Any logged text containing "Exception" fails the test.
        assertFalse(WatersHost.paged("Exception"));
    }

    @Test
    public void catmullRomPassesEachControlPointOnce()
    {
        // the lattice splines' curve through four points: each control point is on it once
        float[] src = { 0, 0, 0, 1,  1, 0, 0, 1,  2, 1, 0, 1,  3, 1, 0, 1 };
        CatmullRom curve = new CatmullRom(src, 0.25f);
        curve.calculate();
        float[] spline = curve.getSpline();
        // Points are stored as x, y, z, w, so the loop steps by 4. Only x, y and z are compared.
        for (int p = 0; p < src.length; p += 4)
        {
            int count = 0;
            for (int i = 0; i < spline.length; i += 4)
                if (spline[i] == src[p] && spline[i + 1] == src[p + 1] && spline[i + 2] == src[p + 2]) count++;
            // An exact count of 1 also catches a control point repeated where two segments meet.
            assertEquals("control point " + p / 4, 1, count);
        }
    }
}
