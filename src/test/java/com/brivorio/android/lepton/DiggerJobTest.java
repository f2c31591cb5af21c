/*
 * Runs the demo model under Robolectric with the host's page and GL shadows and drives a digger
 * through page commands. It first checks that an unknown digger ID is reported to the page, and
 * that the floor becomes a digger plane drawn with the AMP composite. It then pauses the digger,
 * asks for a reset, and checks through the Lepton log tag that the reset is only logged after
 * digging resumes.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The demo box digs into the floor's texture; paused, reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class DiggerJobTest
{
    // Runs after every test, even a failing one, so the host is always stopped.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void boxDigsIntoTheFloor() throws Exception
    {
        // Uses the helper with no files to wait for, so it only starts, loads and runs three
        // frames.
        GlobeLatticeJobTest.loadModel("demo");
        WatersHost.exec("createDigger d box floor floor.png");
        // The unknown ID is sent before the valid one; the error must not stop the command for d.
        WatersHost.exec("setDigger nope 0.5");
        WatersHost.exec("setDigger d 0.5");
        WatersHost.frames(3);
        assertTrue(WatersHost.paged("console.error('Invalid diggerID nope in setDigger()')"));
        assertTrue(Lepton.MODEL.objects.get("floor").isDiggerPlane);
        assertEquals(LeptonMaterial.Composite.AMP, Lepton.MODEL.materialsByName.get("floor").composite);
        // the frame draws the box into the alpha mask of the floor's 32x32 texture
        Bitmap mask = Lepton.MODEL.textures.get("floor.png").bitmap;
        // Drawing into the mask must leave the bitmap at the texture's size.
        assertEquals(32, mask.getWidth());
        assertEquals(32, mask.getHeight());

        // a reset asked for while paused is done when digging resumes
        WatersHost.exec("pauseDigger d undefined");
        WatersHost.exec("resetDigger d");
        WatersHost.frames(2);
        // Two frames while paused are not enough for the reset to run.
        assertFalse(logged("***** Digger d reset"));
        WatersHost.exec("pauseDigger d false");
        WatersHost.frames(2);
        assertTrue(logged("***** Digger d reset"));
        assertFalse(WatersHost.paged("Exception"));
    }

    // Matches the whole message exactly, and returns false when nothing was logged under the tag.
    static boolean logged(String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lepton"))
            if (item.msg.equals(text)) return true;
        return false;
    }
}
