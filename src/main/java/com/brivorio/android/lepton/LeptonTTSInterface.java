/*
 * Bridges WebView JavaScript to LeptonTTS: page scripts call these annotated methods to start
 * speech or interrupt it.
 */
package com.brivorio.android.lepton;

import android.webkit.JavascriptInterface;

public class LeptonTTSInterface {
    private static String TAG = "Lepton";

    @JavascriptInterface
    public void sayText( String text, String onend ) {
        LeptonTTS.speak(text, onend, true );
    }

    @JavascriptInterface
    public void abortSpeech() {
        LeptonTTS.interrupt();
    }
}
