/*
 * Drives the whole start from end to end. The host is started, then WatersStart.run reads from a
 * piped reader whose lines a separate user thread writes, and that thread waits between lines
 * until the page reports progress. Once input ends, the test checks that the script finished, that
 * the copied object reached its last waypoint and that the unknown command was reported. run must
 * stay on the test's own thread because its loop also runs the looper. Closing the writer ends
 * input, and run then returns.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: Waters, started as the README's start does, reaches index.html; lines typed while its GL thread draws
 *  load the demo model and play a timed script to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class WatersStartTest
{
    // Runs after each test even when an assertion fails, so the host is stopped either way.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    // Polls every 20 ms for up to 120 seconds, then returns quietly on timeout, so a missed event
    // fails the final assertions instead of hanging the test.
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 120000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) return;
    }

    @Test
    public void startsAndPlaysATimedScriptFromTypedLines() throws Exception
    {
        WatersHost.start();
        assertTrue(new File(ContentManagerQS.APP_DIR, "demo/lepton.xml").exists());
        assertTrue(WatersHost.pageUrl().endsWith(Lepton.INDEX_HTML));

        // The piped pair takes the place of standard input: each line printed to keys becomes one
        // readLine result inside run.
        PipedWriter keys = new PipedWriter();
        BufferedReader in = new BufferedReader(new PipedReader(keys));
        Thread user = new Thread(() -> {
            // Autoflush makes each println reach the reader at once instead of waiting in the
            // writer's buffer.
            try (PrintWriter typed = new PrintWriter(keys, true))
            {
                typed.println("load demo");
                // Waits for rendering so the following commands act on the loaded model.
                await(() -> WatersHost.paged("renderingStarted"));
                typed.println("copyObject box crate");
                typed.println("addSequence {\"id\":\"hop\",\"object\":\"crate\",\"waypoint\":"
                        + "[{\"id\":\"low\",\"wp\":0,\"y\":0},{\"id\":\"high\",\"wp\":1,\"y\":60}]}");
                // The script plays sequence hop from waypoint 0 at y 0 to waypoint 1 at y 60,
                // which is why the final check expects crate at y 60.
                typed.println("addScript {\"id\":\"Hop\",\"at\":[{\"t\":0,\"sequence\":\"hop\",\"wp\":0,\"next\":1},"
                        + "{\"t\":0.5,\"sequence\":\"hop\",\"wp\":1}]}");
                typed.println("playScript Hop");
                await(() -> WatersHost.paged("scriptDone(Hop)"));
                typed.println("noSuchCommand");
                await(() -> WatersHost.paged("noSuchCommand"));
            }
            catch (InterruptedException e)
            {
            }
        });
        user.start();
        // Blocks until the user thread closes the writer and every queued line has been executed.
        WatersStart.run(in);

        assertTrue(WatersHost.paged("lepton.fireEvent(\"scriptDone(Hop)\");"));
        assertEquals(60, Lepton.MODEL.objects.get("crate").y, 0);
        assertTrue(WatersHost.paged("API function noSuchCommand is not implemented"));
    }
}
