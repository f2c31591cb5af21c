/*
 * Loads the demo model and creates mirrors through page commands, checking stencil values, colour
 * and the reflection transform after a few frames. A free-standing mirror with an unknown wall is
 * made first, then deleted, and the static stencil counter goes back to 0. A second mirror is then
 * put on the box and moved behind it; the reflection transform must mirror the scene in that plane
 * before all mirrors are deleted.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A mirror on the demo box and a free-standing one, drawn with their reflection, then deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class MirrorJobTest
{
    // Runs after every test, so the host is stopped even when an assertion fails.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void mirrorsReflectAndAreDeleted() throws Exception
    {
        GlobeLatticeJobTest.loadModel("demo");
        WatersHost.exec("boxObjectMirror free nowall 40 40 undefined undefined undefined");
        WatersHost.frames(2);
        // The unknown wall is reported, yet the mirror is still created.
        assertTrue(WatersHost.paged("console.error('Wall object nowall does not exist in boxObjectMirror')"));
        // The first mirror gets stencil value 1.
        assertEquals(1, Lepton.MODEL.mirrors.get("free").stencilValue);
        WatersHost.exec("deleteMirrors");
        WatersHost.frames(1);
        assertFalse(Lepton.MODEL.hasMirrors);
        // Deleting every mirror resets the shared stencil counter, so the next mirror starts again
        // at 1.
        assertEquals(0, LeptonMirror.stencilValue);

        // a mirror on the box, 60 behind it: the scene is drawn reflected in the plane z=-60
        WatersHost.exec("boxObjectMirror m box 80 60 #FF000080 2 #00FF00");
        WatersHost.exec("setPosition m 0 0 -60");
        WatersHost.frames(3);
        LeptonObject m = Lepton.MODEL.mirrors.get("m");
        assertTrue(Lepton.MODEL.hasMirrors);
        assertSame(Lepton.MODEL.objects.get("box"), m.mirrorOnWall);
        // The wall and its mirror share one stencil value.
        assertEquals(1, Lepton.MODEL.objects.get("box").stencilValue);
        assertEquals(1, m.stencilValue);
        // Alpha 80 in hex is 128, stored as 128/255.
        assertEquals(128 / 255f, m.colorA, 1e-6);
        // −1 in the z scale flips depth.
        assertEquals(-1, LeptonMirror.mirrorReflectionTransform[10], 0);
        // Reflecting in the plane z = −60 maps z to −z − 120, so the translation is 2 × −60 =
        // −120.
        assertEquals(-120, LeptonMirror.mirrorReflectionTransform[14], 1e-4);
        WatersHost.exec("deleteMirrors");
        WatersHost.frames(2);
        // The list of mirrors is emptied too, not only the map.
        assertTrue(Lepton.MODEL.mirrorsArray.isEmpty());
        assertFalse(WatersHost.paged("Exception"));
    }
}
