package com.brivorio.android.lepton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A post-processing shader from the content applied to an object and a material, its uniform set, reverted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ShaderJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void shaderAppliedAndReverted() throws Exception
    {
        ColladaJobTest.loadModel("collada");
        LeptonObject box = Lepton.MODEL.objects.get("box");
        LeptonMaterial floor = Lepton.MODEL.materialsByName.get("floor");

        // The shader goes on the object box and the material floor, with its text read from the
        // content path.
        WatersHost.exec("applyShader tint box floor 0 collada/tint.glsl");
        WatersHost.exec("setUniform tintLevel 0.5");
        // With no path, glow.glsl is looked for. It is missing, so the failure is logged and
        // nothing is registered.
        WatersHost.exec("applyShader glow nothing undefined 0");
        WatersHost.frames(3);
        // Applied shaders are kept by name in the static postShaders map.
        ShaderPostProc tint = ShaderPostProc.postShaders.get("tint");
        assertTrue(tint != null && box.shader == tint && floor.shader == tint);
        // the main program was rebuilt with the shader text in it
        assertTrue(MaterialJobTest.logged("addPostShaders called"));
        assertTrue(MaterialJobTest.logged("setShaderUniform tintLevel 0.5"));
        assertTrue(MaterialJobTest.logged("Shader text not found: glow.glsl"));
        assertFalse(ShaderPostProc.postShaders.containsKey("glow"));
        // applied again under its name, the new one takes the old one's place at once
        WatersHost.exec("applyShader tint box floor 0 collada/tint.glsl");
        WatersHost.frames(2);
        // The map is read again because the earlier instance has been replaced.
        tint = ShaderPostProc.postShaders.get("tint");
        assertTrue(tint != null && box.shader == tint);

        // Reverting detaches the shader from both the object and the material, and drops it from
        // the map.
        WatersHost.exec("revertShader tint 0");
        // An unknown name is only logged.
        WatersHost.exec("revertShader glow");
        WatersHost.frames(2);
        assertTrue(box.shader == null && floor.shader == null && ShaderPostProc.postShaders.isEmpty());
        assertTrue(MaterialJobTest.logged("Invalid shader name in revertShader: glow"));
    }
}
