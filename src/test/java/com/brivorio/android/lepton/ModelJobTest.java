package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page loads the demo model from the downloaded content and unloads it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ModelJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void loadsAndUnloadsTheDemoModel() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        // renderingStarted comes only after the model is loaded and its first frame is drawn.
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        // The model's Init script has run by the time rendering starts.
        assertTrue(WatersHost.paged("scriptDone(Init)"));
        // the scene holds the floor and the box, the box drawn with its material from lepton.xml
        LeptonObject box = Lepton.MODEL.objects.get("box");
        assertSame(Lepton.SCENE, box.parent);
        assertSame(Lepton.SCENE, Lepton.MODEL.objects.get("floor").parent);
        assertEquals(12, box.faces);
        LeptonMaterial material = Lepton.MODEL.materials.get(box.mat[0]);
        assertEquals("box", material.matID);
        assertEquals("box.png", material.imageName);
        // r comes from lepton.xml: 0x30 / 255.
        assertEquals(0x30 / 255f, material.r, 1e-6);

        WatersHost.exec("unload");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged("lepton.fireEvent(\"sceneUnloaded\")"));
        // unload clears MODEL and tells the page with sceneUnloaded.
        assertNull(Lepton.MODEL);

        // a folder that isn't in the content: the loading error, and commands are no longer held back
        WatersHost.exec("load nowhere");
        WatersHost.frames(2);
        assertNull(Lepton.MODEL);
        // A failed load must clear MODEL_LOADING, otherwise later commands would be held back.
        assertFalse(LeptonRenderer.MODEL_LOADING);
        // The failure is shown to the user as an alert as well.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("3D Loading Error", dialog.getTitle());
        assertEquals("Error on loading 3D model nowhere", dialog.getMessage());
    }
}
