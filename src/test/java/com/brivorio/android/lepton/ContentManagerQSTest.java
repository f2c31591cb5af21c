package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brivorio.android.lepton.waters.Waters;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import lepton.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The content service as the program starts it: Waters is started by the QA deep link to the content server
 * stand-in (the app's own setting for BASE_URL), then the service it asked for runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerQSTest
{
    /**
     * The path is relative to the working directory of the test run.
     */
    private static final File CONTENT = new File("stubs/content");
    private static final String[] FILES = { "manifest.txt", "index.html", "demo/lepton.xml", "demo/geometry.bin",
            "demo/floor.png", "demo/box.png", "extras/notes.html" };

    private ContentServer server;
    private ServiceController<ContentManagerQS> service;

    /** Starts the server on the folder, Waters with the QA link to it, and the content service. */
    private void start(File folder) throws Exception
    {
        server = ContentServer.start(folder);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("watersqa" + server.url().substring("https".length())));
        Waters waters = Robolectric.buildActivity(Waters.class, link).setup().get();
        assertEquals(server.url(), ContentManagerQS.BASE_URL);
        Lepton.SUPPORTED_COMPRESSION_DETERMINED = true; // the renderer's first frame
        startService(waters);
    }

    private void startService(Lepton activity)
    {
        // The activity only asks for the service and Robolectric does not run it, so the request
        // is checked and the service is built here.
        assertEquals(ContentManagerQS.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        service = Robolectric.buildService(ContentManagerQS.class).create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Deadline of 120 s. Robolectric's main looper runs posted work only when idled, so it is
        // idled each round and once more after the condition holds.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page()
    {
        return shadowOf((WebView) UI.webView.getWebView()).getLastLoadedUrl();
    }

    /** True once a dialog with the message has been shown. */
    private static boolean dialogShown(String message)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return true;
        return false;
    }

    @After
    public void tearDown()
    {
        // Null when a test failed before start set them.
        if (service != null)
            service.destroy();
        if (server != null)
            server.stop();
        // the engine's state lives in static fields
        Lepton.INSTART_MODE = false;
        TerminalError.TERMINAL_ERROR = false;
    }

    @Test
    public void downloadsTheManifestAndItsFilesIntoAppDir() throws Exception
    {
        start(CONTENT);
        String local = "file:" + ContentManagerQS.APP_DIR + "/index.html";
        waitFor(() -> local.equals(page()));

        for (String name : FILES)
        {
            // The manifest is stored under the MANIFEST name; every other file keeps its path.
            String target = name.equals("manifest.txt") ? ContentManagerQS.MANIFEST : name;
            waitFor(() -> new File(ContentManagerQS.APP_DIR, target).exists());
            assertArrayEquals(name, Files.readAllBytes(new File(CONTENT, name).toPath()),
                    Files.readAllBytes(new File(ContentManagerQS.APP_DIR, target).toPath()));
        }
        // The manifest's file name is kept in a file of its own.
        assertEquals("manifest.txt", new String(ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST_NAME_FILE)));
        assertEquals("Waters demo", new String(ContentManagerQS.loadFileBytes(ContentManagerQS.TITLE_FILE)));
        assertTrue(ContentManagerQS.isAllDownloaded());
        assertEquals(100, ContentManagerQS.getTotalPercent());
        waitFor(() -> LiveSegments.getSegmentStatus("extras") == 1.0f);
        assertFalse(Lepton.INSTART_MODE); // pages from BASE_URL only while the content downloaded
    }

    @Test
    public void loadIndexHtmlHandsTheLocalIndexHtmlToTheWebViewWhenTheContentIsComplete() throws Exception
    {
        start(CONTENT);
        String local = "file:" + ContentManagerQS.APP_DIR + "/index.html";
        waitFor(() -> local.equals(page()));
        // With the server stopped, the second start must work from the files already in APP_DIR
        // and never ask for a connection.
        service.destroy();
        server.stop();

        // next start: the content is there, the server is not needed
        Waters waters = Robolectric.buildActivity(Waters.class).setup().get();
        startService(waters);
        waitFor(() -> local.equals(page()) && !ContentManagerQS.isInitializing());
        assertTrue(ContentManagerQS.isAllDownloaded());
        assertFalse(dialogShown(ContentManagerQS.CONNECT_MESSAGE));
    }

    @Test
    public void aFileWhoseMD5DoesNotMatchIsRefusedFetchedAgainAndReported() throws Exception
    {
        File folder = Files.createTempDirectory("content").toFile();
        for (String name : FILES)
        {
            File f = new File(folder, name);
            f.getParentFile().mkdirs();
            Files.copy(new File(CONTENT, name).toPath(), f.toPath());
        }
        // Different bytes, so box.png no longer matches the MD5 listed in the manifest.
        Files.write(new File(folder, "demo/box.png").toPath(), "not the listed file".getBytes());
        start(folder);

        waitFor(() -> dialogShown("Unable to download the content. Please try again later."));
        ContentManagerFile box = ContentManagerQS.thisContentManager.manifestHashtable.get("demo/box.png");
        assertTrue(box.inconsistentMD5);
        // After 3 retries the file is given up: not loaded, not kept under either name, while the
        // other files still download.
        assertEquals(3, box.retryCount);
        assertFalse(box.loaded);
        assertTrue(ContentManagerQS.ERROR_MAIL_TEXT, ContentManagerQS.ERROR_MAIL_TEXT.contains("demo/box.png"));
        assertTrue(ContentManagerQS.ERROR_MAIL_TEXT, ContentManagerQS.ERROR_MAIL_TEXT.contains("MD5 mismatch"));
        assertFalse(new File(ContentManagerQS.APP_DIR, "demo/box.png").exists());
        assertFalse(new File(ContentManagerQS.APP_DIR, ContentManagerQS.md5name("demo/box.png", box.md5)).exists());
        assertTrue(new File(ContentManagerQS.APP_DIR, "demo/floor.png").exists());
        assertFalse(ContentManagerQS.isAllDownloaded());
    }

    @Test
    public void noConnectivityIsReported() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(CONTENT);

        waitFor(() -> dialogShown(ContentManagerQS.CONNECT_MESSAGE));
        assertEquals(ContentManagerQS.Connectivity.NO_CONNECTIVITY, ContentManagerQS.thisContentManager.connectivity);
        // No manifest is fetched without a connection.
        assertNull(ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST));
        assertFalse(ContentManagerQS.isAllDownloaded());
    }
}
