package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Text to speech in VR: the page's sayText is spoken and its onend handler runs in the page when speaking ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class, TTSJobTest.Speech.class}, qualifiers = "w1280dp-h800dp")
public class TTSJobTest
{
    /** Robolectric's TextToSpeech, which also says it is speaking: from speak until the main looper runs next. */
    @Implements(TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech
    {
        private boolean speaking;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId)
        {
            // The post runs at the next idle of the main looper, so the first VR frame sees
            // speaking and the second does not.
            speaking = true;
            new Handler(Looper.getMainLooper()).post(() -> speaking = false);
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected boolean isSpeaking()
        {
            // Once stopped, it reports not speaking even before the post has run.
            return speaking && !isStopped();
        }
    }

    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void speaksAndRunsTheOnendHandler() throws Exception
    {
        WatersHost.start();     // on a tablet VR stays enabled: the page has the leptontts bridge
        // The object registered as leptontts is called directly, as the page's script would call
        // it.
        LeptonTTSInterface page = (LeptonTTSInterface) shadowOf((WebView) UI.webView.getWebView()).getJavascriptInterface("leptontts");
        WatersHost.exec("activateVR true");
        WatersHost.frames(1);
        // activateVR started the VR activity, and it is built from that intent.
        Robolectric.buildActivity(VR_Activity.class, shadowOf(WatersHost.controller.get()).getNextStartedActivity()).setup();
        page.sayText("Too early", "function early() {}");     // the engine is not ready: nothing is said
        ShadowTextToSpeech tts = shadowOf(LeptonTTS.tts);
        // A successful init makes the engine ready, and the page then gets its sayText and
        // canSpeak functions.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        WatersHost.waitFor(() -> WatersHost.paged("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }"), 120000);
        assertTrue(WatersHost.paged("function canSpeak() { return true; }"));
        // The early call was dropped, not queued.
        assertNull(tts.getLastSpokenText());

        page.sayText("Welcome", "function welcomed() { lepton.exec('next'); }");
        assertEquals("Welcome", tts.getLastSpokenText());
        for (int i = 0; i < 2; i++) {   // VR frames: speaking starts, then ends
            VR_Activity.vr.getGvrView().drawFrame();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A named handler is called by its name.
        assertTrue(WatersHost.scripts.contains("welcomed()"));

        // abortSpeech stops speaking and runs the handler at once
        page.sayText("Second", "function second() {}");
        page.abortSpeech();
        assertTrue(tts.isStopped());
        assertTrue(WatersHost.scripts.contains("second()"));

        // an anonymous handler is called as it is
        page.sayText("Third", "() => third()");
        for (int i = 0; i < 2; i++) {
            VR_Activity.vr.getGvrView().drawFrame();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An anonymous handler is wrapped in parentheses and called.
        assertTrue(WatersHost.scripts.contains("(() => third())()"));
    }
}
