/*
 * Loads the collada model and changes materials through page commands, checking the material
 * fields, the opaque triangle count and the texture after a few frames. Valid changes go first,
 * then bad names and a bad colour, whose errors must leave the earlier values in place. It ends
 * with green screen materials, one with a texture and one without.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Material overrides from the page: properties, backface, a replaced texture image, green screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class MaterialJobTest
{
    // Runs after every test, so the host is stopped even when an assertion fails.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    // Matches part of the message under the Lepton tag.
    static boolean logged(String text)
    {
        return ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void materialsChange() throws Exception
    {
        ColladaJobTest.loadModel("collada");
        LeptonMaterial box = Lepton.MODEL.materialsByName.get("box");
        LeptonMaterial floor = Lepton.MODEL.materialsByName.get("floor");
        // 38 triangles in the opaque pass before any change.
        assertEquals(38, Lepton.TRI_COUNT);

        WatersHost.exec("setMaterialProp box #ff8000 0.5 0.3 0.7 phong false");
        WatersHost.exec("setMaterialBackface floor false");
        WatersHost.exec("showimagetexture floor label.png");
        WatersHost.exec("alpha");
        WatersHost.frames(2);
        // #ff8000 gives r 255/255 = 1, g 128/255 and b 0; alpha, ambient and diffuse are stored as
        // given.
        assertArrayEquals(new float[] {1, 128 / 255f, 0, 0.5f, 0.3f, 0.7f},
                new float[] {box.r, box.g, box.b, box.alpha, box.ambient, box.diffuse}, 1e-6f);
        assertTrue(box.light && !box.backface && !floor.backface);
        // the translucent box has left the opaque pass; the floor shows the new image
        assertEquals(2, Lepton.TRI_COUNT);
        // label.png is 2 pixels wide, so the floor now uses the new image.
        assertEquals(2, floor.texture.width);
        // "alpha" without arguments must not be reported as an unknown API function.
        assertFalse(WatersHost.paged("API function alpha"));

        WatersHost.exec("setMaterialProp nothing #ffffff 1 1 1 none true");
        WatersHost.exec("setMaterialProp box red 1 1 1 none true");
        WatersHost.exec("showimagetexture nothing label.png");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged("console.error('setMaterialProp: Material nothing not found')"));
        assertTrue(WatersHost.paged("console.error('Invalid color string: red')"));
        // The rejected colour leaves the box's alpha at the 0.5 set before.
        assertEquals(0.5f, box.alpha, 0);
        // This error goes to the log, not to the page.
        assertTrue(logged("Invalid material nothing in showImageTexture"));

        // last: a green screen material is drawn with a video texture, which this test does not play
        WatersHost.exec("setMaterialGreenscreen floor 0.4 0.1 0.2 undefined 0.5");
        WatersHost.frames(1);
        assertEquals(LeptonMaterial.Composite.GREEN, floor.composite);
        // The four numbers are stored as given; the "undefined" argument does not shift them.
        assertArrayEquals(new float[] {0.4f, 0.1f, 0.2f, 0.5f},
                new float[] {floor.similarity, floor.smoothness, floor.spill, floor.chromaKeyV}, 0);
        // the box has no image: it is drawn green
        WatersHost.exec("setMaterialGreenscreen box 0.4 0.1 0.2 undefined 0.5");
        WatersHost.frames(2);
        // A material without an image still switches to the green composite.
        assertEquals(LeptonMaterial.Composite.GREEN, box.composite);
    }
}
