package com.brivorio.android.lepton;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs Waters under Robolectric (WatersHost does the host's part), prints the app's log
 * and every script sent to the page, and passes each line typed on standard input to the bridge,
 * as the page's script would. Ends at end of input. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class WatersStart
{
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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            if (line.isEmpty()) continue;
            WatersHost.exec(line);
            WatersHost.frames(30);
        }
        WatersHost.stop();
    }
}
