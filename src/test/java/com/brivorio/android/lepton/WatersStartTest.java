package com.brivorio.android.lepton;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: Waters, started as the README's start does, reaches index.html and loads the demo model through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class WatersStartTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void startsAndLoadsTheDemoModel() throws Exception
    {
        WatersHost.start();
        assertTrue(new File(ContentManagerQS.APP_DIR, "demo/lepton.xml").exists());
        assertTrue(WatersHost.pageUrl().endsWith(Lepton.INDEX_HTML));

        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);
        WatersHost.frames(5);
        assertTrue(WatersHost.paged("renderingStarted"));

        WatersHost.exec("noSuchCommand");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged("API function noSuchCommand is not implemented"));
    }
}
