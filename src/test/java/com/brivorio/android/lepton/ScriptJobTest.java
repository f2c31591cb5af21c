package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's scripts and sequences move the model's objects over time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ScriptJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    /** Lift: over one second, the sequence lift from waypoint 0 (box at y 0) to 1 (box at y 100). */
    private static final String LIFT = "addScript {\"id\":\"Lift\",\"at\":[{\"t\":0,\"sequence\":\"lift\",\"wp\":0,\"next\":1},"
            + "{\"t\":1,\"sequence\":\"lift\",\"wp\":1}]}";

    // Each command gets two frames to be taken up and applied.
    private static void run(String command)
    {
        WatersHost.exec(command);
        WatersHost.frames(2);
    }

    // Counts every page script that contains the text, so repeats show, unlike paged.
    private static long count(String text)
    {
        return WatersHost.scripts.stream().filter(s -> s.contains(text)).count();
    }

    @Test
    public void playedScriptMovesTheBox() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        // Waypoint ids down and up map wp 0 and 1 to y 0 and 100.
        WatersHost.exec("addSequence {\"id\":\"lift\",\"object\":\"box\",\"waypoint\":["
                + "{\"id\":\"down\",\"wp\":0,\"y\":0},{\"id\":\"up\",\"wp\":1,\"y\":100}]}");
        WatersHost.exec(LIFT);
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        LeptonObject box = Lepton.MODEL.objects.get("box");

        // played, the box rises step by step; paused it stays; continued it reaches the top and the page hears of it
        run("playScript Lift");
        // y above 0 means the script is playing. Below 100 means it is not yet done.
        WatersHost.waitFor(() -> box.y > 0, 120000);
        assertTrue(box.y < 100);
        run("pauseScript");
        float y = box.y;
        // 100 ms would have moved a playing box, so an unchanged y proves the pause.
        Thread.sleep(100);
        WatersHost.frames(3);
        assertEquals(y, box.y, 0);
        run("continueScript");
        WatersHost.waitFor(() -> WatersHost.paged("scriptDone(Lift)"), 120000);
        assertEquals(100, box.y, 0);

        // the sequence set directly, by position and by waypoint id, which becomes the scene state
        run("setSequenceP lift 0.25");
        // A quarter of the way from 0 to 100 gives 25.
        assertEquals(25, box.y, 1e-3);
        box.pivX = 7;   // the waypoints give no pivot: it stays
        run("setSequenceID lift down");
        assertEquals(0, box.y, 0);
        assertEquals(7, box.pivX, 0);
        assertEquals("down", UI.GLOBAL_VAR.get("lift"));

        // a jump into the script, then to its end
        run("jumpToTime Lift 0.25 true false");
        // A quarter of the 1 s script gives y 25, the same as position 0.25.
        assertEquals(25, box.y, 1e-3);
        run("playInstantly Lift");
        assertEquals(100, box.y, 0);

        // an interrupted script stops and isn't reported done
        run("playScript Lift");
        run("interruptScript Lift");
        assertFalse(LeptonScript.isRunning());
        WatersHost.frames(3);
        assertTrue(box.y < 100);
        // There is one scriptDone(Lift) in all: the interrupted run adds none.
        assertEquals(1, count("scriptDone(Lift)"));

        // a second definition of Lift is reported; reset plays the init script again
        run(LIFT);
        assertTrue(WatersHost.paged("console.error(\"addScript: script Lift redefined\")"));
        run("reset");
        WatersHost.frames(2);
        // Init reports done twice, once at start and again after reset.
        assertEquals(2, count("scriptDone(Init)"));
    }
}
