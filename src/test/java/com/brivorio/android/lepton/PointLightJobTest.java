package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Point lights placed over the floor or by the page, and the objects they light. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class PointLightJobTest
{
    // Each test starts its own host, so each one is stopped after the test whether or not it
    // passed.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void pointLights() throws Exception
    {
        ColladaJobTest.loadModel("collada");
        LeptonObject box = Lepton.MODEL.objects.get("box");

        // automatic: four lights 2 m over the floor the camera is on, in a 3 x 5 grid of its 400 x 400 extent
        WatersHost.exec("boxObjectTex ground grass 400 400 #808080 undefined undefined undefined undefined true");
        // The height of 2 m appears in the log as y 2000.
        WatersHost.exec("setPointLights 0.2 0.1 2");
        WatersHost.exec("addPointLight manual 0 300 0");
        WatersHost.frames(2);
        assertTrue(Lepton.POINT_LIGHTS_ENABLED && Lepton.POINT_LIGHTS_AUTO);
        // The z values differ in their last digits because they are computed in float, so these
        // strings must match exactly.
        assertTrue(MaterialJobTest.logged("Point light set to -100.0 2000.0 -133.33334"));
        assertTrue(MaterialJobTest.logged("Point light set to 100.0 2000.0 133.33331"));
        // With automatic placement on, a manually added light is not placed.
        assertFalse(MaterialJobTest.logged("Point light set to 0.0 300.0 0.0"));
        assertFalse(WatersHost.paged("Too many point lights"));

        // set by the page: a fifth light is one too many
        WatersHost.exec("setPointLights 0.3 0.8 undefined");
        WatersHost.exec("addPointLight manual 0 300 0");
        // The name is a pattern: b.x selects box, as isPointLit shows below.
        WatersHost.exec("setPointLitObjects b.x true");
        WatersHost.frames(2);
        assertTrue(Lepton.POINT_LIGHTS_ENABLED && !Lepton.POINT_LIGHTS_AUTO && box.isPointLit);
        assertTrue(WatersHost.paged("console.error('Too many point lights')"));
        // the lit box's normals turn with its COLLADA rotation, 30 degrees about y
        assertArrayEquals(new float[] {0.8660254f, 0, -0.5f}, new float[] {box.normalTransform[0], box.normalTransform[1], box.normalTransform[2]}, 1e-6f);

        // These values switch point lights off altogether.
        WatersHost.exec("setPointLights 1 0 undefined");
        WatersHost.frames(1);
        assertFalse(Lepton.POINT_LIGHTS_ENABLED);
    }
}
