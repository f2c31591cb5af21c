package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Documents, links and sharing: what the page hands to other apps, and the temporary browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class DocumentJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    private static WebViewClient client(WebView view)
    {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void opensDocumentsFollowsLinksAndShares() throws Exception
    {
        Lepton waters = WatersHost.start();
        // A viewer handling the "leptonviewer" scheme, for checkURIHandled to find.
        WatersHost.install("com.example.viewer.Main", Intent.ACTION_VIEW, null, "leptonviewer");
        ShadowActivity started = shadowOf(waters);
        // The FileProvider authority and its temp path; shared documents are given to other apps
        // under it.
        String provider = "content://com.brivorio.android.lepton.waters.fileprovider/temp/";

        // displayPDF: the page's PDF is written, then shown by the device's PDF viewer through the FileProvider
        WatersHost.exec("displayPDF " + Base64.encodeToString("%PDF-1.1".getBytes(), Base64.NO_WRAP));
        WatersHost.frames(1);
        // Written as TempPDF.pdf but shared as Document.pdf.
        assertEquals("%PDF-1.1", new String(Files.readAllBytes(new File(ContentManagerQS.APP_DIR, "TempPDF.pdf").toPath())));
        Intent pdf = started.getNextStartedActivity();
        assertEquals(provider + "Document.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());

        // a link to a document of the content: copied under its title and shown (on the viewer thread)
        WatersHost.waitFor(() -> new File(ContentManagerQS.APP_DIR, "docs/sheet.pdf").exists(), 120000);
        WebView view = (WebView) UI.webView.getWebView();
        // True means the WebView does not load it. The title parameter names the copy "Data
        // sheet.pdf", and the shared URI keeps %20.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "file://" + ContentManagerQS.APP_DIR + "/docs/sheet.pdf?title=Data%20sheet"));
        // Shown on the viewer thread, so the test waits for the activity.
        WatersHost.waitFor(() -> started.peekNextStartedActivity() != null, 120000);
        assertEquals(provider + "Data%20sheet.pdf", started.getNextStartedActivity().getDataString());
        assertTrue(new File(ContentManagerQS.BASE_DIR, "temp/Data sheet.pdf").exists());
        // a web link goes to the browser
        assertTrue(client(view).shouldOverrideUrlLoading(view, "https://www.example.com/"));
        assertEquals("https://www.example.com/", started.getNextStartedActivity().getDataString());

        // the schemes some app handles; sharing to Facebook, to a network that no app serves, and to Twitter
        WatersHost.exec("checkURIHandled leptonviewer,nosuch");
        WatersHost.exec("social facebook https://x.example/p Look");
        WatersHost.exec("social myspace https://x.example/p Look");
        WatersHost.exec("social twitter https://x.example/p Look");
        WatersHost.frames(1);
        // Only leptonviewer is listed, since no app handles nosuch.
        assertTrue(WatersHost.paged("lepton.fireEvent(\"handledURIs(leptonviewer)\");"));
        Intent share = started.getNextStartedActivity(); // the newest first
        assertEquals("com.twitter.android.PostActivity", share.getComponent().getClassName());
        // The share text is the message, a space, then the URL.
        assertEquals("Look https://x.example/p", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(started.getNextStartedActivity().getComponent().getClassName().contains("facebook"));
        // The network with no app starts nothing, so only two activities were started.
        assertNull(started.getNextStartedActivity());

        // temporaryBrowser: the login page replaces the app's views until a page matching the pattern
        WatersHost.exec("temporaryBrowser https://login.example/ .*/done.*");
        WatersHost.frames(1);
        ViewGroup content = waters.findViewById(android.R.id.content);
        WebView temp = UI.temporaryView;
        assertSame(temp, content.getChildAt(0));
        assertEquals("https://login.example/", shadowOf(temp).getLastLoadedUrl());
        // Non-matching pages load in the temporary view; a match ends it and returns true.
        assertFalse(client(temp).shouldOverrideUrlLoading(temp, "https://login.example/step"));
        assertTrue(client(temp).shouldOverrideUrlLoading(temp, "https://login.example/done?ok=1"));
        // One frame puts the app's views back.
        WatersHost.frames(1);
        assertSame(Lepton.views, content.getChildAt(0));
        assertTrue(WatersHost.paged("lepton.fireEvent(\"temporaryBrowserDone(https://login.example/done?ok=1);\");"));
    }
}
