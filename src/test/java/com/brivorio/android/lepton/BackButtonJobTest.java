package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The back button, handled by the page or by Android, and the activity's lifecycle as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class BackButtonJobTest
{
    // Runs after each test, even a failed one, so the host started by the test is always stopped.
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    private static void back(Activity activity)
    {
        // A real key press sends both a down and an up event, and Android's default back handling
        // acts on the up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backButtonAndLifecycle() throws Exception
    {
        Lepton waters = WatersHost.start();
        String page = UI.webView.getUrl();
        WatersHost.exec("setsystemback true");
        // One frame is run so the command has been handled before the key is pressed.
        WatersHost.frames(1);
        back(waters);
        assertTrue(WatersHost.paged("lepton.fireEvent(\"systemBack()\");"));
        assertFalse(waters.isFinishing());

        // Cleared so the lifecycle events below are matched only against scripts sent from here
        // on.
        WatersHost.scripts.clear();
        WatersHost.controller.pause();
        assertTrue(WatersHost.paged("goingBackground"));
        assertTrue(LeptonRenderer.RENDERING_PAUSED);
        WatersHost.controller.resume();
        assertTrue(WatersHost.paged("goingForeground"));
        assertFalse(LeptonRenderer.RENDERING_PAUSED);

        // recreate: onDestroy keeps the page's URL and calls off the killer thread that onStop started for
        // the deep link; the new activity loads the page again
        WatersHost.scripts.clear();
        WatersHost.controller.recreate();
        Lepton again = WatersHost.controller.get();
        assertNotSame(waters, again);
        assertSame(again, Lepton.activity);
        assertEquals(page, Lepton.loadedWebPageURL);
        WatersHost.waitFor(() -> WatersHost.paged("select{width:auto !important;}"), 120000);    // onPageFinished
        // The sleep gives a killer thread time to kill the process, had it not been called off,
        // before the check.
        Thread.sleep(700);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // without setsystemback the back button is Android's: the activity finishes
        WatersHost.exec("setsystemback false");
        WatersHost.frames(1);
        back(again);
        assertTrue(again.isFinishing());
    }
}
