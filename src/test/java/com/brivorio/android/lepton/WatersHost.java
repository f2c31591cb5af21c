package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivorio.android.lepton.waters.Waters;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import lepton.server.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run of Waters under Robolectric, as Android would do it: the content server
 * stand-in, the activity started by its QA deep link, the content service that Android starts, frames
 * drawn as the GL thread would (GL draws nothing here), the WebView's page callbacks, and the page's
 * calls to the bridge object. Tests and the start launcher use it; their class needs
 * {@code @Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})}.
 */
public class WatersHost
{
    /** Every script the engine sent to the page, in order. */
    public static final List<String> scripts = new ArrayList<>();
    /** Where the scripts and the log go as they come; null: nowhere. */
    public static PrintStream echo;

    public static ContentServer server;
    public static ActivityController<Waters> controller;
    public static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) ->
                    method.getReturnType() == int.class ? Integer.valueOf(0)
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    /** The WebView as Robolectric has it: records every script and reports each page it loads. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView
    {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback)
        {
            scripts.add(script);
            if (echo != null) echo.println("page> " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers)
        {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }
    }

    /** GL draws nothing here; like a driver it gives empty compile logs, and names no extension. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20
    {
        @Implementation
        protected static String glGetShaderInfoLog(int shader)
        {
            return "";
        }

        @Implementation
        protected static String glGetString(int name)
        {
            return "";
        }
    }

    /** Starts the content server and Waters with the QA deep link to it; returns when index.html is loaded from the
     *  downloaded content. */
    public static Waters start() throws Exception
    {
        return start(new File("stubs/content"));
    }

    /** The same, with the server serving that content folder. */
    public static Waters start(File content) throws Exception
    {
        scripts.clear();
        server = ContentServer.start(content);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("watersqa" + server.url().substring(5)));
        controller = Robolectric.buildActivity(Waters.class, intent).setup();
        // Android starts the service the activity asked for
        Intent service = shadowOf(controller.get()).getNextStartedService();
        if (service != null)
            Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        Lepton.renderer.onSurfaceCreated(gl, null);
        Lepton.renderer.onSurfaceChanged(gl, 1080, 1920);
        // INSTART: the page comes from the server until the content is in, then from APP_DIR
        waitFor(() -> ContentManagerQS.isAllDownloaded() && pageUrl() != null && pageUrl().startsWith("file:"), 120000);
        return controller.get();
    }

    /** What the page's script does: jsinterface.exec(command). */
    public static void exec(String command)
    {
        WebView view = (WebView) UI.webView.getWebView();
        ((UI.JSInterface) shadowOf(view).getJavascriptInterface("jsinterface")).exec(command);
    }

    /** Draws n frames as the GL thread would, running the main looper between them. */
    public static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            Lepton.renderer.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idle();
            flushLog();
        }
    }

    /** Draws frames until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            frames(1);
            Thread.sleep(5);
        }
    }

    /** The URL last loaded into the WebView. */
    public static String pageUrl()
    {
        return UI.webView == null ? null : shadowOf((WebView) UI.webView.getWebView()).getLastLoadedUrl();
    }

    /** True once the page got a script containing the text. */
    public static boolean paged(String text)
    {
        for (String s : scripts)
            if (s.contains(text)) return true;
        return false;
    }

    private static int logged;

    private static void flushLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++)
        {
            ShadowLog.LogItem item = logs.get(logged);
            if (echo != null && item.tag.startsWith("Lepton"))
                echo.println(item.tag + ": " + item.msg);
        }
    }

    public static void stop()
    {
        if (server != null) server.stop();
        server = null;
        logged = 0;
    }
}
