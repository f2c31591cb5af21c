/*
 * Loads the collada model, sends a JSON property set, a single property and a truncated JSON, then
 * after two frames checks the stored global property, four engine flags, the lighting preprocessor
 * variable and the parse error reported to the page console.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page-level properties (JSON and single) switch the engine's flags; bad JSON is reported to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class PropertiesJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void propertiesSwitchFlags() throws Exception
    {
        ColladaJobTest.loadModel("collada");
        // Before any property is set the model's shader is built lit, so the later 0 shows the
        // property's effect.
        assertEquals(1, Shaders.getPreprocessorVariable("ISLIT"));

        // The lower-case command name is accepted, and consistent-z is given as a JSON boolean
        // although it is read back as the string "true".
        WatersHost.exec("setproperties {\"scene-unlit\":\"true\",\"consistent-z\":true,\"multi-script\":\"true\"}");
        WatersHost.exec("setProperty render-fading-as-alpha true");
        // Cut off after a key, this JSON fails to parse, and the flags set by the two commands
        // above stay on.
        WatersHost.exec("setProperties {\"scene-unlit\":");
        WatersHost.frames(2);
        assertEquals("true", UI.GLOBAL_PROPERTIES.get("consistent-z"));
        assertTrue(LeptonMaterial.SCENE_UNLIT && Lepton.CONSISTENT_Z && LeptonScript.MULTI_SCRIPT && LeptonObject.RENDER_FADED_AS_ALPHA);
        // an unlit scene is compiled without lighting
        assertEquals(0, Shaders.getPreprocessorVariable("ISLIT"));
        assertTrue(WatersHost.paged("console.error('org.json.JSONException"));
    }
}
