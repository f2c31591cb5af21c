package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page transitions: a page loaded by command, or a followed link, captures the old page into an overlay that is animated
 *  away once the new page is in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class PageTransitionJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void loadHTMLOrALinkCapturesTheOldPage() throws Exception
    {
        WatersHost.start();
        // page2.html lives in the media segment, so that segment must be complete first.
        WatersHost.waitFor(() -> LiveSegments.getSegmentStatus("media") == 1f, 120000);
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        WatersHost.exec("pageTransition true false");

        // loadHTML with a model shown: the old page and its 3D pixels go into the overlay on the UI thread, which waits
        // for the GL thread's next frame (so frames come from their own thread), then the model unloads
        WatersHost.startGlThread();
        WatersHost.exec("loadHTML media/page2.html");
        WatersHost.waitFor(() -> ScreenImageView.PAGE_TRANSITION_STARTED, 120000);
        assertTrue(WatersHost.pageUrl().endsWith("/media/page2.html"));
        // The 3D capture covers the full framebuffer height.
        assertEquals(LeptonRenderer.framebufferHeight, ScreenImageView.screenImageView.bitmap3D.getHeight());
        WatersHost.waitFor(() -> Lepton.MODEL == null, 120000);
        assertTrue(ScreenImageView.PAGE_TRANSITION_STARTED && ScreenImageView.screenImageView.bitmap3D != null);
        WatersHost.waitFor(() -> ScreenImageView.screenImageView.getVisibility() == View.INVISIBLE, 120000);
        WatersHost.stopGlThread();
        // The captured bitmap is released once the overlay is hidden.
        assertNull(ScreenImageView.screenImageView.bitmap3D);

        WatersHost.waitFor(() -> new File(ContentManagerQS.APP_DIR, "docs/next.html").exists(), 120000);
        // an unknown effect falls back to a crossfade
        WatersHost.exec("pageTransitionMode sideways undefined undefined undefined undefined");
        WatersHost.frames(1);
        assertEquals(ScreenImageView.PAGE_TRANSITIONS_MODE.CROSSFADE, ScreenImageView.mode);
        WatersHost.exec("pageTransitionMode old-scale 30 0.3 0.5 undefined");
        WatersHost.exec("pageTransition true false");
        // The touch point 1.5, 0 is clamped to 1, 0.
        WatersHost.exec("pageTransitionTouch 1.5 0");
        // persist is ignored once the page has chosen a mode
        WatersHost.exec("persist false undefined undefined undefined undefined");
        WatersHost.frames(1);
        assertTrue(ScreenImageView.PAGE_TRANSITIONS);
        assertEquals(ScreenImageView.PAGE_TRANSITIONS_MODE.SCALE, ScreenImageView.mode);

        // the link: the old page goes into the overlay, then the WebView loads the new one
        WebView view = (WebView) UI.webView.getWebView();
        String url = "file://" + ContentManagerQS.APP_DIR + "/docs/next.html";
        // The link is not intercepted: the WebView loads it itself, and the overlay has already
        // captured the old page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        ScreenImageView overlay = ScreenImageView.screenImageView;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        view.loadUrl(url);
        WatersHost.frames(1);
        assertEquals(1f, overlay.getScaleX(), 0f);      // within the 30 s delay
        WatersHost.exec("pageTransitionStart");
        WatersHost.waitFor(() -> overlay.getScaleX() < 0.9f, 120000);
        // it shrinks towards the touch point, clamped to (1,0): the right edge, the top
        float shrunk = 1 - overlay.getScaleX();
        // For example, scale 0.8 and width 1000 give a shift of 0.2·0.5·1000 = 100 to the right.
        assertEquals(shrunk * 0.5f * Lepton.views.getWidth(), overlay.getTranslationX(), 0.5f);
        // The shift is negative, upward, towards the top edge.
        assertEquals(-shrunk * 0.5f * Lepton.views.getHeight(), overlay.getTranslationY(), 0.5f);
        WatersHost.waitFor(() -> overlay.getVisibility() == View.INVISIBLE, 120000);

        // a model loaded over a shown one: the shown one's 3D frame is captured, then it is unloaded before the new one loads
        WatersHost.exec("load ../demo");
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);
        LeptonModel shown = Lepton.MODEL;
        WatersHost.exec("load ../demo");
        WatersHost.waitFor(() -> Lepton.MODEL != null && Lepton.MODEL != shown && !LeptonRenderer.MODEL_LOADING, 120000);
        // The shown model's textures are released before the new one is in place.
        assertTrue(shown.textures.isEmpty());

        WatersHost.exec("pageTransition false false");
        WatersHost.frames(1);
        // Turning transitions off is honoured even after the page chose a mode.
        assertFalse(ScreenImageView.PAGE_TRANSITIONS);
    }
}
