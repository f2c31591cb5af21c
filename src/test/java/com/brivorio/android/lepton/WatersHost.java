package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivorio.android.lepton.waters.Waters;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import lepton.server.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run of Waters under Robolectric, as Android would do it: the content server
 * stand-in, the activity started by its QA deep link, the content service that Android starts, frames
 * drawn as the GL thread would (GL draws nothing here), the WebView's page callbacks, the page's
 * calls to the bridge object, and the device's media decoder, PDF viewer and share apps. Tests and the start
 * launcher use it; their class needs {@code @Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})}.
 */
public class WatersHost
{
    /** Every script the engine sent to the page, in order. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Where the scripts, the log and the activities that the app starts go as they come; null: nowhere. */
    public static PrintStream echo;

    public static ContentServer server;
    public static ActivityController<Waters> controller;
    /**
     * Every GL10 call returns 0 for int, false for boolean and null for anything else; void calls
     * do nothing.
     */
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
            // Recorded before the shadow handles the script, so scripts keeps the order in which
            // the engine sent them.
            scripts.add(script);
            if (echo != null) echo.println("page> " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers)
        {
            // The page-load callbacks run before the load is recorded, so during them
            // getLastLoadedUrl still gives the previous URL.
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
        // Cleared on every start, so paged() only sees scripts from this run.
        scripts.clear();
        // the device's media decoder: every clip is prepared at once and lasts 500 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        server = ContentServer.start(content);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("watersqa" + server.url().substring(5)));
        controller = Robolectric.buildActivity(Waters.class, intent).setup();
        install("com.example.reader.View", Intent.ACTION_VIEW, "application/pdf", null);
        // the share apps that UI.social looks for by name
        install("com.twitter.android.PostActivity", Intent.ACTION_SEND, "text/plain", null);
        install("com.facebook.katana.ShareActivity", Intent.ACTION_SEND, "text/plain", null);
        // Android starts the service the activity asked for
        Intent service = shadowOf(controller.get()).getNextStartedService();
        if (service != null)
            Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        // The surface callbacks are called directly, on the calling thread, with a 1080 × 1920
        // portrait surface. No GL thread is involved.
        Lepton.renderer.onSurfaceCreated(gl, null);
        Lepton.renderer.onSurfaceChanged(gl, 1080, 1920);
        // INSTART: the page comes from the server until the content is in, then from APP_DIR
        waitFor(() -> ContentManagerQS.isAllDownloaded() && pageUrl() != null && pageUrl().startsWith("file:"), 120000);
        return controller.get();
    }

    /** An app on the device with an activity for the action and the MIME type or the scheme. */
    public static void install(String activity, String action, String type, String scheme) throws Exception
    {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        if (scheme != null) filter.addDataScheme(scheme);
        // The package is the activity's name up to its last dot: com.example.reader.View gives
        // com.example.reader.
        ComponentName name = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // IfNotPresent, so a second start() in the same JVM does not fail on an activity already
        // added.
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }

    /** What the page's script does: jsinterface.exec(command). */
    public static void exec(String command)
    {
        // The WebView exists only once start() has set up the activity.
        WebView view = (WebView) UI.webView.getWebView();
        ((UI.JSInterface) shadowOf(view).getJavascriptInterface("jsinterface")).exec(command);
    }

    /** Draws n frames as the GL thread would, running the main looper between them. */
    public static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            Lepton.renderer.onDrawFrame(gl);
            // idle() runs only what is due at the looper's current time. Posts delayed into the
            // future need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            flushLog();
        }
    }

    private static Thread glThread;
    /**
     * Written by the main thread and read by the GL thread's loop on every frame.
     */
    private static volatile boolean drawing;
    private static volatile Throwable glError;
    /**
     * The looper time already handed out. Only the main thread reads and writes it.
     */
    private static long clock;

    /** Starts the GL thread: a frame about every 16 ms, as GLSurfaceView's in RENDERMODE_CONTINUOUSLY, until
     *  stopGlThread. Meanwhile this (the main) thread runs the main looper through looper(). */
    public static void startGlThread()
    {
        drawing = true;
        glError = null;
        clock = System.nanoTime();
        glThread = new Thread(() -> {
            try
            {
                while (drawing)
                {
                    Lepton.renderer.onDrawFrame(gl);
                    Thread.sleep(16);
                }
            }
            catch (Throwable e)
            {
                // Any throwable, assertion errors included, is kept so the main thread can rethrow
                // it.
                glError = e;
            }
        }, "GLThread");
        glThread.start();
    }

    public static void stopGlThread() throws InterruptedException
    {
        drawing = false;
        // Joined before glError is checked, so an error from the last frame is seen.
        glThread.join();
        glThread = null;
        if (glError != null) throw new AssertionError("the GL thread died", glError);
    }

    /** The main thread's part while the GL thread draws: runs the main looper with its clock moved on by the real time
     *  since the last call, and prints what came; fails if the GL thread died. */
    public static void looper()
    {
        if (glError != null) throw new AssertionError("the GL thread died", glError);
        long now = System.nanoTime();
        // Moves the looper clock by the real time that passed, so a post delayed by N ms runs
        // after about N ms of drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        flushLog();
    }

    /** Draws frames (or, with the GL thread drawing, runs the main looper) until the condition holds; fails after
     *  timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // With the GL thread running, no frame is drawn here: drawing from both threads at
            // once would call the renderer concurrently.
            if (glThread != null) looper();
            else frames(1);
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

    /**
     * Index into ShadowLog's list of the next item to print. stop() resets it to 0 for the next
     * run.
     */
    private static int logged;

    private static void flushLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only items added since the last flush are printed.
        for (; logged < logs.size(); logged++)
        {
            ShadowLog.LogItem item = logs.get(logged);
            if (echo != null && item.tag.startsWith("Lepton"))
                echo.println(item.tag + ": " + item.msg);
        }
        if (echo != null)
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                echo.println("activity> " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
    }

    public static void stop()
    {
        // Ends a running GL thread's loop after its current frame; the thread is not joined here.
        drawing = false;
        if (server != null) server.stop();
        server = null;
        logged = 0;
    }
}
