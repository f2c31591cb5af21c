/*
 * Runs the debug commands with VR_CLIENT set and checks what they produce: lines in the Android
 * log captured by ShadowLog, scripts sent to the page and an hprof file in APP_DIR. The logged
 * helper matches any captured log message against a predicate, so each check ignores the order and
 * number of lines.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Diagnostics: the debug commands and what they print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class DiagnosticsJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    private static boolean logged(Predicate<String> line)
    {
        // Every captured message is tested, whatever its tag, so a match under any tag counts.
        return ShadowLog.getLogs().stream().anyMatch(item -> line.test(item.msg));
    }

    @Test
    public void debugCommandsPrint() throws Exception
    {
        Lepton.VR_CLIENT = true;    // as a VR client app sets it: echo is its answer to send
        WatersHost.start();
        WatersHost.exec("send");
        WatersHost.frames(1);
        // send makes the page run a script that execs an echo command carrying a timestamp.
        assertTrue(WatersHost.paged("var msg = 'echo '+performance.now(); lepton.exec(msg)"));
        WatersHost.exec("echo 12.5");
        WatersHost.exec("time");
        // trace is sent twice; after these commands an hprof file in APP_DIR and a log line naming
        // where the data was saved are expected.
        WatersHost.exec("trace");
        WatersHost.exec("trace");
        WatersHost.exec("printVRImages true");
        WatersHost.exec("printContent");
        WatersHost.exec("test");    // no VR server over Bluetooth: the exception goes to the console
        WatersHost.frames(1);

        assertTrue(logged(line -> line.equals("Echo reply received")));
        assertTrue(logged(line -> line.startsWith("UI.exec time=")));
        assertTrue(new File(ContentManagerQS.APP_DIR, "hprof").exists());
        assertTrue(logged(line -> line.startsWith("Hprof data saved in ")));
        // With no VR images in use, both counts are expected to be 0.
        assertTrue(logged(line -> line.equals("VR images: 0 shared textures: 0")));
        assertTrue(logged(line -> line.startsWith("index.html md5=") && line.endsWith(" loaded")));
        // The content check must report that all the required content is present.
        assertTrue(logged(line -> line.endsWith(" files, 100% of the required content")));
        assertTrue(WatersHost.paged("console.error('Exception java.lang.NullPointerException"));
    }
}
