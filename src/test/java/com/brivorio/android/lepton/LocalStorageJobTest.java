package com.brivorio.android.lepton;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's storage saved by saveLocal comes back by getLocal, across the domain switch and a recreate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class LocalStorageJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void givesTheSavedStorageBack() throws Exception
    {
        // Starting already moves from the INSTART page to the downloaded one, which triggers the
        // save and restore asserted next.
        WatersHost.start();
        // from the INSTART page (BASE_URL) to the downloaded one (file:): the page is asked to save, then to restore
        assertTrue(WatersHost.paged("likeLocalStorage.saveLepton()"));
        assertTrue(WatersHost.paged("likeLocalStorage.initLepton()"));

        WatersHost.exec("getLocal"); // nothing saved yet
        WatersHost.frames(2);
        // With nothing stored, the page gets null, not an empty object.
        assertTrue(WatersHost.paged("leptonLocalStorage(null);"));

        String saved = "leptonLocalStorage('{\"visits\":\"3\", \"seen\":\"box\"}','parse');";
        WatersHost.exec("saveLocal {\"visits\":\"3\", \"seen\":\"box\"}");
        WatersHost.exec("getLocal");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged(saved));

        // Storage has to survive recreating the activity. The scripts are cleared so the assert
        // sees only the answer given after that.
        WatersHost.controller.recreate();
        WatersHost.scripts.clear();
        WatersHost.exec("getLocal");
        WatersHost.frames(2);
        assertTrue(WatersHost.paged(saved));

        // UTF-8 text, an apostrophe and an escaped quote come back as they were stored
        ContentManagerQS.write(ContentManagerQS.LOCAL_STORAGE_FILE, "{\"name\":\"Zo\u00eb's \\\"box\\\"\"}".getBytes(StandardCharsets.UTF_8));
        WatersHost.exec("getLocal");
        WatersHost.frames(2);
        // The apostrophe becomes \' and each backslash is doubled; the UTF-8 character passes
        // through unchanged.
        assertTrue(WatersHost.paged("leptonLocalStorage('{\"name\":\"Zo\u00eb\\'s \\\\\"box\\\\\"\"}','parse');"));
    }
}
