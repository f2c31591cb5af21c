/*
 * Starts the host and dismisses the preview warning by its positive button, waits for the media
 * segment, then checks loadHTML navigation, the toolbar height and the size report sent to the
 * page. It ends by launching the Waters activity with deep links to see which page each opens.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brivorio.android.lepton.waters.Waters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The QA-preview warning, loadHTML, requestSize, settoolbarheight and the page deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class StartupJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void opensPagesAndReportsTheSize() throws Exception
    {
        WatersHost.start();
        // started by the QA link, BASE_URL is not the released one: the preview warning
        WatersHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The same version string comes back in the version event checked below.
        assertEquals("WARNING: Running preview version on platform version 20.0.3", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Use Preview version"

        // The media segment must report a status of 1f before a page under media/ is loaded from
        // it.
        WatersHost.waitFor(() -> LiveSegments.getSegmentStatus("media") == 1f, 120000);
        WatersHost.exec("loadHTML media/page2.html");
        WatersHost.frames(2);
        assertTrue(WatersHost.pageUrl().endsWith("/media/page2.html"));

        // Clearing the recorded scripts means the paged checks below match only what
        // settoolbarheight and requestSize produced.
        WatersHost.scripts.clear();
        WatersHost.exec("settoolbarheight 100");
        WatersHost.exec("requestSize");
        WatersHost.frames(2);
        assertEquals(100, LeptonRenderer.TOOLBAR_HEIGHT);
        // Robolectric's screen: 320x470 dp, 3.5 inches
        assertTrue(WatersHost.paged("lepton.setSize(320,470,3.5,'robolectric')"));
        // Besides setSize, requestSize also fires sizeChanged and a version event carrying the
        // platform version.
        assertTrue(WatersHost.paged("\"sizeChanged\"") && WatersHost.paged("\"version(20.0.3)\""));

        // a link <name>.html[#anchor] opens that page; anything else opens index.html
        assertTrue(link("waters://media/page2.html#top").endsWith("/media/page2.html#top"));
        // beep.wav is not an .html page, so the link falls back to the index page.
        assertTrue(link("waters://media/beep.wav").endsWith("/" + Lepton.INDEX_HTML));
    }

    // Android starts Waters with the link
    private static String link(String uri)
    {
        // Each call builds a fresh Waters activity from an ACTION_VIEW intent carrying the link,
        // then runs two frames so the page can load before its URL is read.
        Robolectric.buildActivity(Waters.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        WatersHost.frames(2);
        return WatersHost.pageUrl();
    }
}
