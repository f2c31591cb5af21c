package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The page moves, turns, scales and fades the model's objects, copies them and adds boxes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ObjectJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void commandsTransformAndAddObjects() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        WatersHost.exec("setPosition box 10 20 30");
        WatersHost.exec("setOrientation box 90 0 0");
        WatersHost.exec("setScale box 2 3 4");
        WatersHost.exec("setAlpha box 0.5");
        WatersHost.exec("copyObject box box2");
        WatersHost.exec("boxObject pad 200 100 1 0 0 0.3 0.7 0 Pad sans 24");
        WatersHost.exec("boxObjectTex rug rugmat 300 150 #ff8000 undefined undefined undefined undefined true");
        WatersHost.exec("setPosition nothing 1 2 3");
        // Three frames let the queued commands take effect before anything is read.
        WatersHost.frames(3);

        // the box as drawn: scaled, turned a quarter about y (the engine's sense: z is not flipped without
        // the consistent-z property), moved; half transparent
        LeptonObject box = Lepton.MODEL.objects.get("box");
        float[] corner = new float[4];
        // Worked: (1,1,0) scaled by (2,3,4) is (2,3,0). The turn takes x to +z, giving (0,3,2).
        // Moved by (10,20,30), it is (10,23,32).
        Matrix.multiplyMV(corner, 0, box.localTransform, 0, new float[] {1, 1, 0, 1}, 0);
        assertArrayEquals(new float[] {10, 23, 32, 1}, corner, 1e-4f);
        assertEquals(0.5f, box.effectiveAlpha, 0);

        // the copy: a second box beside the first, under the same parent, where the box is
        LeptonObject copy = Lepton.MODEL.objects.get("box2");
        assertNotSame(box, copy);
        assertSame(Lepton.SCENE, copy.parent);
        assertTrue(Lepton.SCENE.childrenVector.contains(copy));
        assertEquals(12, copy.faces);
        // The copy starts where the box is, at x 10.
        assertEquals(10, copy.x, 0);

        // a labelled box 200 x 100 in red, and a floor tile 300 x 150 in #ff8000, both in the scene
        LeptonObject pad = Lepton.MODEL.objects.get("pad");
        assertSame(Lepton.SCENE, pad.parent);
        // Corner 6 lies at half the size given: 200 / 2 = 100 and 100 / 2 = 50.
        assertEquals(100, pad.bb[6][0], 0);
        assertEquals(50, pad.bb[6][2], 0);
        LeptonMaterial padMaterial = Lepton.MODEL.materials.get(pad.mat[0]);
        // Colour arguments 1 0 0 make the pad red; its label text gives it a texture.
        assertEquals(1, padMaterial.r, 0);
        assertNotNull(padMaterial.texture);
        LeptonObject rug = Lepton.MODEL.objects.get("rug");
        assertTrue(rug.isFloor && rug.hasMesh);
        // Half of the 300 width.
        assertEquals(150, rug.bb[6][0], 0);
        LeptonMaterial rugMaterial = Lepton.MODEL.materialsByName.get("rugmat");
        assertSame(rugMaterial, Lepton.MODEL.materials.get(rug.mat[0]));
        // #ff8000 gives g = 0x80 / 255.
        assertEquals(0x80 / 255f, rugMaterial.g, 1e-6);

        // An unknown ID is only logged. The other commands in the batch still apply.
        assertTrue(ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.equals("setPosition: invalid object ID: nothing")));
    }
}
