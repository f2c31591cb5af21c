/*
 * Declares the web-view operations the package relies on, so callers work through this type; it
 * mirrors Android View and WebView methods such as loadUrl, evaluateJavascript and the transform
 * setters. getWebView returns the underlying View, and getFolder returns a folder string.
 */
package com.brivorio.android.lepton;

import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;

public interface LeptonWebViewInt {
    void addJavascriptInterface(Object o,String id);
    void loadUrl(String url);
    void loadData(String html,String type,String utf);
    void invalidate();
    void setAlpha(float a);
    void setPivotX(float x);
    void setPivotY(float y);
    void setScaleX(float s);
    void setScaleY(float s);
    void setTranslationX(float x);
    void setTranslationY(float y);
    void setVisibility(int viz);
    void draw(Canvas canvas);
    void setLeft(int x);

    void onResume();
    void onPause();

    void evaluateJavascript(String code,ValueCallback<String> callback);

    String getUrl();

    String getFolder();

    View getWebView();
}
