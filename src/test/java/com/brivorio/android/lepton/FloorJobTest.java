/*
 * Loads the collada model and switches the floor's reflection and shadow through page commands,
 * then checks the renderer's flags, parameters and triangle counts after a few frames. With both
 * switched off, no reflected triangles are drawn. With both switched on, the reflection pass draws
 * as many triangles as the main pass. Finally it checks that alpha 0 turns the reflection off, and
 * that a bare "false" sends an error to the page.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Floor shadow and reflection, switched by the page and drawn by the frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class FloorJobTest
{
    // Runs after every test, even a failing one, so the host is stopped each time.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void shadowAndReflection() throws Exception
    {
        ColladaJobTest.loadModel("collada");

        // "false" is given with two placeholder numbers, the form the command parses without
        // error.
        WatersHost.exec("reflection false 0 0");
        WatersHost.exec("shadow false");
        WatersHost.frames(2);
        assertFalse(Lepton.REFLECTION_ENABLED || Lepton.SHADOW_ENABLED);
        assertEquals(0, Lepton.REFL_TRI_COUNT);

        // the reflection pass draws the whole scene mirrored at the floor
        WatersHost.exec("reflection 0.25 0.1 0.6");
        WatersHost.exec("shadow true");
        WatersHost.exec("disablefloorcheck true");
        WatersHost.frames(2);
        // The first argument, 0.25, is expected to show up as 0.5 in slot 0, while the third, 0.6,
        // is stored unchanged in slot 2.
        assertEquals(0.5f, LeptonRenderer.REFLECTION_PAR[0], 1e-6);
        assertEquals(0.6f, LeptonRenderer.REFLECTION_PAR[2], 1e-6);
        assertTrue(Lepton.REFLECTION_VISIBLE && Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE && LeptonRenderer.FLOOR_CHECK_DISABLED);
        // Equal counts show that every triangle of the main pass is also drawn mirrored.
        assertTrue(Lepton.TRI_COUNT > 0 && Lepton.REFL_TRI_COUNT == Lepton.TRI_COUNT);

        // alpha 0 switches the reflection off; "false" needs its two placeholders
        WatersHost.exec("reflection 0.5 0 0");
        // With only one argument, the page is expected to get an error naming the index exception
        // from the reflection command.
        WatersHost.exec("reflection false");
        WatersHost.frames(2);
        // The count is already back to 0 because of the alpha 0 command before it.
        assertEquals(0, Lepton.REFL_TRI_COUNT);
        assertTrue(WatersHost.paged("console.error('Exception java.lang.ArrayIndexOutOfBoundsException") && WatersHost.paged(" in reflection')"));
    }
}
