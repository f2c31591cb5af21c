/*
 * Loads the collada model and then sends background colour, gradient, fog and image background
 * commands, checking the renderer's static fields, the shader preprocessor variables and the
 * console errors sent back to the page. Each group of commands is followed by frames before its
 * results are checked.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Background colour, gradient (set and animated), fog, image background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class BackgroundJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void backgroundAndFog() throws Exception
    {
        ColladaJobTest.loadModel("collada");

        // The trailing comma is accepted and the three values become the red, green and blue
        // components.
        WatersHost.exec("bgcolor 0.2, 0.4, 0.6,");
        // A non-numeric colour is refused with a console error and leaves the previous colour,
        // which the exact match below (delta 0) confirms.
        WatersHost.exec("bgcolor red 0 0");
        WatersHost.frames(2);
        assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f},
                new float[] {LeptonRenderer.BGCOLOR_RED, LeptonRenderer.BGCOLOR_GREEN, LeptonRenderer.BGCOLOR_BLUE}, 0);
        assertTrue(WatersHost.paged("console.error('Invalid parameter of lepton.bgcolor')"));

        // a gradient and the fog are compiled into the shaders
        WatersHost.exec("bggrad 1 0 0 0 0 1 0 0 0 1");
        WatersHost.exec("setFog true 0.2 0.8 0");
        WatersHost.frames(2);
        assertTrue(Gradient.IS_SET && Fog.FOG_ENABLED && Fog.FOG_NEAR == 0.2f && Fog.FOG_FAR == 0.8f);
        // Gradient and fog each set their preprocessor variable to 1; turning both off must bring
        // the sum of the two back to 0.
        assertEquals(1, Shaders.getPreprocessorVariable("GRADIENT"));
        assertEquals(1, Shaders.getPreprocessorVariable("FOG"));
        WatersHost.exec("setBackground none");
        WatersHost.exec("setFog false 0 1 0");
        WatersHost.frames(2);
        assertEquals(0, Shaders.getPreprocessorVariable("GRADIENT") + Shaders.getPreprocessorVariable("FOG"));

        // animated change of the background
        WatersHost.exec("setBackground 1 1 1 0 0 0 0 0 0 1 0.3");
        WatersHost.frames(2);
        assertTrue(Gradient.IS_SET && Gradient.animationInProgress);
        WatersHost.waitFor(() -> !Gradient.animationInProgress, 120000);

        // No image background exists yet at this point, so the UV command is expected to be
        // reported as an error.
        WatersHost.exec("setImageBGUV 0 0 1 1");
        WatersHost.exec("setImageBG missing.png 0");
        WatersHost.exec("setImageBG collada/label.png 0.5");
        // The missing image is reported first; the extra frames then give the existing image time
        // to load without a not-found report.
        WatersHost.waitFor(() -> WatersHost.paged("not found in setImageBG"), 120000);
        WatersHost.frames(5);
        assertTrue(WatersHost.paged("console.error('No image background in setImageBGUV')"));
        assertTrue(WatersHost.paged("console.error('Image missing.png not found in setImageBG')"));
        assertFalse(WatersHost.paged("Image collada/label.png not found"));
        // The value none clears the image background to null.
        WatersHost.exec("setImageBG none 0");
        WatersHost.frames(2);
        assertNull(Lepton.imageBG);
    }
}
