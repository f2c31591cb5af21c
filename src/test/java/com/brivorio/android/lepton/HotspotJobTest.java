/*
 * Loads the collada model, places hotspots on the floor and on an object that does not exist, and
 * waits until the page hears that the scene is stable. It then reads the screen positions sent to
 * the page, using the paged helper to pull numbers out of the scripts, and compares them with the
 * framebuffer centre below the toolbar. Last, it tracks one hotspot and then two, and checks the
 * positions reported for them.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Hotspots, their screen positions reported to the page when the scene is stable, and tracked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class HotspotJobTest
{
    // Runs after every test, so the host is stopped even when an assertion fails.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    /** The numbers the page got in the first script matching the pattern. */
    static float[] paged(String regex)
    {
        // Joins all scripts with newlines, so the first match is taken across every script sent so
        // far.
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", WatersHost.scripts));
        // The pattern is the failure message; a missing match fails here instead of giving no
        // numbers.
        assertTrue(regex, m.find());
        // One float for each capture group; a pattern with no groups gives an empty array.
        float[] v = new float[m.groupCount()];
        for (int i = 0; i < v.length; i++)
            v[i] = Float.parseFloat(m.group(i + 1));
        return v;
    }

    @Test
    public void hotspotsReportedAndTracked() throws Exception
    {
        ColladaJobTest.loadModel("collada");
        WatersHost.exec("hotspot top floor 0 0 0 10 true false");
        WatersHost.exec("hotspot target floor 0 50 0 10 true false");
        WatersHost.exec("hotspot top floor 0 100 0 10 true false");
        WatersHost.exec("hotspot lost nothing 0 0 0 10 false false");
        WatersHost.waitFor(() -> WatersHost.paged("sceneStable"), 120000);
        // "top" is defined twice and counted once, and the hotspot on "nothing" is counted as
        // well, so there are three.
        assertEquals(3, LeptonHotspot.hotspotCount);

        // the camera looks at (0,50,0): that hotspot is at the centre of the 3D view, which is below the toolbar
        float[] target = paged("updateHotspot\\('target',([\\d.]+),([\\d.]+),[\\d.]+,true\\)");
        float[] top = paged("updateHotspot\\('top',([\\d.]+),([\\d.]+),[\\d.]+,true\\)");
        float d = Lepton.scaledDensity, h = LeptonRenderer.framebufferHeight, bar = LeptonRenderer.TOOLBAR_HEIGHT;
        // The x check allows half a pixel, in density-scaled units.
        assertEquals(LeptonRenderer.framebufferWidth / 2f / d, target[0], 0.5f / d);
        // For example, with a height of 800 and a bar of 100, the centre is at 100 + 350 + 1 = 451
        // pixels, before dividing by the density.
        assertEquals((bar + (h - bar) / 2 + 1) / d, target[1], 1f / d);
        // "top" sits straight above the target on screen, at the same x and a smaller y.
        assertTrue(top[0] == target[0] && top[1] < target[1]);
        // The hotspot with no object is reported at zero with a false flag.
        assertTrue(WatersHost.paged("lepton.updateHotspot('lost',0,0,0,false);"));

        WatersHost.exec("trackhotspot top");
        WatersHost.frames(6);
        // A tracked hotspot reports the same x as the stable report.
        assertEquals(target[0], paged("fireEvent\\(\"trackHotspot\\('top',([\\d.]+),[\\d.]+\\)")[0], 0);
        WatersHost.exec("trackhotspot target,top");
        WatersHost.frames(6);
        float[] both = paged("fireEvent\\(\"trackHotspots\\(target ([\\d.]+) ([\\d.]+) top ([\\d.]+) ([\\d.]+)\\)");
        // The order of the report follows the command's list; "top" keeps the target's x and lies
        // above it.
        assertTrue(both[0] == both[2] && both[3] < both[1]);
    }
}
