package com.brivorio.android.lepton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs Waters under Robolectric (WatersHost does the host's part) as a device does, frames
 * coming from their own GL thread, prints the app's log, every script sent to the page and every
 * activity that the app starts, and passes each line typed on standard input to the bridge as it
 * arrives, as the page's script would. Ends at end of input. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class WatersStart
{
    // Runs the test class through JUnit so Robolectric sets up the app; the exit code is 0 only
    // when every test passed.
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(WatersStart.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        WatersHost.echo = System.out;
        WatersHost.start();
        System.out.println("Waters is running; the page is " + WatersHost.pageUrl() + ". Type commands, end with Ctrl-D.");
        run(new BufferedReader(new InputStreamReader(System.in)));
        WatersHost.stop();
    }

    /** The GL thread draws; this (the main) thread runs the main looper and passes each line, read on a
     *  third thread since reading blocks, to the bridge when it arrives. Returns at end of input. */
    public static void run(BufferedReader in) throws Exception
    {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try
            {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            }
            catch (IOException e)
            {
                // A read error ends the reader like end of input: the loop below then runs what
                // was queued and returns.
                e.printStackTrace();
            }
        }, "input");
        reader.start();
        WatersHost.startGlThread();
        // Keeps going after the reader ends until the queue is empty, so lines read just before
        // end of input still run.
        while (reader.isAlive() || !lines.isEmpty())
        {
            // The timed poll lets the looper run about every 16 ms even while nobody types.
            String line = lines.poll(16, TimeUnit.MILLISECONDS);
            // Blank lines are dropped and never reach the bridge.
            if (line != null && !line.isEmpty()) WatersHost.exec(line);
            WatersHost.looper();
        }
        WatersHost.stopGlThread();
    }
}
