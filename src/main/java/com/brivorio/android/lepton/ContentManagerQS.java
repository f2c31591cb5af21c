/*
 * Downloads a content manifest and every file it lists from BASE_URL into APP_DIR, checking each
 * file's MD5, then loads the start page once the required files are on the device. onStartCommand
 * starts a controller thread, contentManagerThread, which first reads the local manifest. If that
 * manifest is complete it loads the page at once; otherwise it fetches the remote manifest, runs
 * worker threads over a shared queue chosen by nextFile, waits for them, loads the page and then
 * downloads the live segments. The instance keeps manifestHashtable and files, which applyManifest
 * swaps and nextFile reads under the instance lock. Static volatile flags carry the progress and
 * mode to other classes. stopThreads raises a generation counter, so any thread started under an
 * older value ends at its next check. checkForIncrementalUpdate stores a differing server manifest
 * as pending, and initiateUpdate applies it and downloads what changed.
 */
package com.brivorio.android.lepton;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * The content service: downloads the content manifest from BASE_URL and every file it lists into APP_DIR,
 * checks the MD5s, keeps the live segments, the incremental updates and the INSTART mode, and loads index.html
 * into the WebView when the content is there.
 *
 * The manifest is plain text, one entry a line:
 *   <path> <md5>            a file, relative to BASE_URL and to APP_DIR (the path may contain spaces)
 *   live <segment>          the files that follow belong to that live segment (securelive: a secure one)
 *   title <text>            the title of the content
 * Files before the first segment line are the required content. The manifest is BASE_URL/manifest.txt, or
 * manifest_astc.txt / manifest_ktx.txt when the renderer uses ASTC / ETC textures and the server has it.
 */
public class ContentManagerQS extends Service {
    private static String TAG = "Lepton";

    /**
     * Set by checkConnectivity; an Ethernet link also counts as WIFI.
     */
    public enum Connectivity { NO_CONNECTIVITY, WIFI, MOBILE }

    /**
     * open builds every request as BASE_URL + "/" + path, and urlToFilename strips BASE_URL + "/"
     * from page addresses.
     */
    public static String BASE_URL; // content root on the CDN, no trailing slash
    /**
     * saveBASE_URL compares BASE_URL with this value and persists BASE_URL only when the two
     * differ.
     */
    public static String BASE_CLOUD_URL; // the released URL
    public static String BASE_DIR; // storage root
    public static String ROOT_DIR = "Root";
    /**
     * Set by setCurrentDir to the Root folder under the app's files directory. It ends with a
     * separator, and every content path is resolved against it.
     */
    public static String APP_DIR; // downloaded content: BASE_DIR/Root/
    public static String MODULE_DIR = null; // prefix of the 3D model folders (if any)

    /**
     * Holds a BASE_URL that differs from BASE_CLOUD_URL. erase keeps any file of this name, so
     * eraseAll does not lose the chosen source.
     */
    public static final String LEPTONQA_URL_FILE = "$$$leptonqaurl.txt";
    public static final String LOCAL_STORAGE_FILE = "$$$localstorage.txt";
    /**
     * Written only by applyManifest for a manifest that came from the server, and read back at
     * thread start to know what is already on the device.
     */
    public static final String MANIFEST = "$$$manifest.txt"; // local copy of the downloaded manifest
    /**
     * Holds which manifest variant was fetched. Startup skips the network only when this file and
     * a complete local manifest are both present, so deleting it forces a fresh fetch.
     */
    public static final String MANIFEST_NAME_FILE = "$$$manifestname.txt";
    public static final String RETRO_COMPRESSION_FILE = "$$$retrocompression.txt";
    public static final String TITLE_FILE = "$$$title.txt";
    /**
     * Stores the token and the portal on two lines, as written by saveAuth and read by
     * restoreAuth.
     */
    private static final String AUTH_FILE = "$$$auth.txt";
    private static final String PROJECTS_FILE = "LeptonProjects.txt"; // shared with LeptonQA (LeptonVR)

    private static final String PRIMARY_MANIFEST = "manifest.txt";
    private static final String ASTC_MANIFEST = "manifest_astc.txt";
    private static final String KTX_MANIFEST = "manifest_ktx.txt";

    /**
     * Each startWorkers call launches this many threads, and they share one queue through the
     * synchronized nextFile.
     */
    private static final int N_WORKERS = 3;
    /**
     * loadURL makes retries + 1 attempts, so each file gets up to 4 tries.
     */
    private static final int RETRIES = 3;

    public static String DOWNLOAD_MESSAGE = Messages.WAIT_MESSAGE;
    public static String CONNECT_MESSAGE = "Please connect to the Internet to download the content";
    /**
     * Filled with the failing URL, the error and deviceText just before the help error dialog is
     * shown.
     */
    public static String ERROR_MAIL_TEXT = "";

    /**
     * Static helpers copy this into a local once, so a concurrent onDestroy cannot null it in the
     * middle of a loop.
     */
    public static volatile ContentManagerQS thisContentManager;
    public static volatile Thread thisContentManagerThread;
    /**
     * True only while stopThreads runs; loadURL checks it on every buffer. Threads that outlive
     * the reset are stopped by the generation check instead.
     */
    public static volatile boolean STOP_THREADS = false;
    public static volatile int BUTTON_PRESSED;
    /**
     * Counts bytes received for required files. A failed attempt subtracts what it added, so the
     * count covers completed and in-flight data only.
     */
    public static volatile long requiredLoadedBytes;
    /**
     * Used only while LIVE_RESTORE_SINGLE_FILE is set: the first Content-Length becomes the total,
     * and instartPercent is the ratio of loaded bytes to this total.
     */
    public static volatile long instartTotalBytes;
    public static volatile long instartLoadedBytes;
    public static volatile int instartPercent;
    public static volatile boolean LIVE_RESTORE_SINGLE_FILE = false;
    public static volatile boolean UPDATE_INITIATED_BY_LIVERESTORE = false;
    public static ViewerCache viewerCache;

    private static Context context;
    /**
     * True from thread start until the manifest is handled. While it is true, update checks and
     * extra workers are not started.
     */
    private static volatile boolean INITIALIZING = true;
    /**
     * Recomputed by updateAllDownloaded from the required files only; live segment files never
     * affect it.
     */
    private static volatile boolean ALL_DOWNLOADED = false;
    /**
     * While true, nextFile hands out live-segment files only if they are marked high priority.
     */
    private static volatile boolean LIVE_PAUSED = false;
    private static volatile boolean UPDATE_AVAILABLE = false;
    private static volatile boolean PROGRESS_SHOWN = false; // the progress dialog is up
    private static volatile int generation; // changed by stopThreads: threads of an older generation end
    /**
     * Raised before a worker thread starts and lowered in its finally block. waitForWorkers polls
     * it until it reaches zero.
     */
    private static AtomicInteger activeWorkers = new AtomicInteger();
    /**
     * Kept so stopThreads can interrupt and join the running workers; each worker removes itself
     * when it ends.
     */
    private static Vector<Thread> workers = new Vector<Thread>();
    /**
     * Starts far in the past so the first throttled update check always passes the interval test.
     */
    private static double lastUpdateCheck = -1000000;

    public Connectivity connectivity;
    public byte[] manifestBytes;
    /**
     * Keyed by the sanitized relative path from the manifest. applyManifest replaces it as a whole
     * instead of editing it in place.
     */
    public Hashtable<String, ContentManagerFile> manifestHashtable = new Hashtable<String, ContentManagerFile>();
    /**
     * Kept in manifest order; nextFile keeps the first file among equal ranks, so this order
     * breaks ties.
     */
    private Vector<ContentManagerFile> files = new Vector<ContentManagerFile>(); // manifest order
    /**
     * Set by the background update check when the server manifest differs byte for byte, and
     * consumed by update.
     */
    private byte[] pendingManifest; // newer manifest found by checkForIncrementalUpdate
    private String pendingManifestName;

    /**
     * Stops any running controller thread, so a new instance does not compete with the previous
     * one's downloads.
     */
    public ContentManagerQS() {
        this(true);
    }

    public ContentManagerQS(boolean stopThreads) {
        super();
        if (stopThreads && thisContentManagerThread != null) {
            stopThreads();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The context is set only the first time; setCurrentDir needs it to find the files directory.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ContentManagerQS.onCreate");
        if (context == null) {
            setContext(getApplicationContext());
        }
        setCurrentDir();
        thisContentManager = this;
        Lepton.SERVICE_STARTED = true;
    }

    /**
     * Stops the old threads before startThread reads the generation, so the new controller belongs
     * to the newest generation. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ContentManagerQS.onStartCommand BASE_URL=" + BASE_URL);
        thisContentManager = this;
        if (thisContentManagerThread != null) {
            stopThreads();
        }
        startThread();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ContentManagerQS.onDestroy");
        // Ends the controller and the workers before the instance reference is cleared. The
        // reference is cleared only if it still points here, so a newer instance keeps its own.
        stopThreads();
        if (thisContentManager == this) {
            thisContentManager = null;
        }
        super.onDestroy();
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Storage                                                                                  */
    /* ---------------------------------------------------------------------------------------- */

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Synchronized and a no-op without a context. It creates APP_DIR and, in viewer or INSTART
     * builds, a 64-entry viewer cache once.
     */
    public static synchronized void setCurrentDir() {
        if (context == null) {
            return;
        }
        BASE_DIR = context.getFilesDir().getAbsolutePath();
        // trailing separator: LeptonWebView finds the page folder after "Root/" + 1
        APP_DIR = BASE_DIR + File.separator + ROOT_DIR + File.separator;
        new File(APP_DIR).mkdirs();
        if (viewerCache == null && (Lepton.LEPTON_VIEWER || Lepton.INSTART_ENABLED)) {
            viewerCache = new ViewerCache(64);
        }
    }

    /**
     * Reads the whole file from APP_DIR and returns it decompressed when it starts with the gzip
     * magic bytes 0x1f 0x8b. It returns null when the file is missing or cannot be read.
     */
    public static byte[] loadFileBytes(String name) {
        File file = new File(APP_DIR, name);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = readAll(new FileInputStream(file));
            if (isGzip(data)) {
                // other gzipped files of the folder are decompressed in parallel
                if (Lepton.KEEP_GZIPPED_IN_PAR && thisContentManager != null && name.indexOf('/') != -1) {
                    FileDecompressor.decompressAll(name);
                    byte[] d = FileDecompressor.getData(name);
                    if (d != null) {
                        return d;
                    }
                }
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            }
            return data;
        } catch (IOException e) {
            Log.e(TAG, "loadFileBytes " + name + " " + e);
            return null;
        }
    }

    /** remote: the file may be fetched from BASE_URL when it is not downloaded yet (INSTART / viewer) */
    public static byte[] loadFileBytes(String name, boolean remote) {
        if (!remote || fileExistsAndComplete(name)) {
            return loadFileBytes(name);
        }
        if (Lepton.LEPTON_VIEWER && viewerCache != null) {
            byte[] data = viewerCache.get(name);
            if (data != null) {
                return data;
            }
        }
        Log.d(TAG, "loadFileBytes from " + BASE_URL + "/" + name);
        byte[] data = httpGet(name);
        if (data == null) {
            return null;
        }
        if (isGzip(data)) {
            try {
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                Log.e(TAG, "loadFileBytes " + name + " " + e);
                return null;
            }
        }
        if (Lepton.LEPTON_VIEWER && viewerCache != null) {
            viewerCache.put(name, data);
        }
        return data;
    }

    /**
     * Creates the parent folders first and overwrites any existing file at the same path.
     */
    public static void write(String name, byte[] data) throws IOException {
        File file = new File(APP_DIR, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** true if the file is on the device, or (INSTART) listed in the manifest and coming */
    public static boolean fileExists(String name) {
        if (BASE_URL != null && name.startsWith(BASE_URL)) {
            name = urlToFilename(name);
        }
        ContentManagerQS cm = thisContentManager;
        if (Lepton.INSTART_MODE && cm != null && cm.manifestHashtable.get(name) != null) {
            return true;
        }
        return new File(APP_DIR, name).exists();
    }

    /** true if the file is completely downloaded (and verified) */
    public static boolean fileExistsAndComplete(String name) {
        ContentManagerQS cm = thisContentManager;
        ContentManagerFile f = cm != null ? cm.manifestHashtable.get(name) : null;
        if (f != null) {
            return f.loaded;
        }
        return new File(APP_DIR, name).exists();
    }

    /**
     * Peeks at two bytes with mark and reset, so the stream is returned unconsumed, wrapped in a
     * GZIPInputStream when those bytes are the gzip magic. It returns null if the file is not
     * complete or cannot be opened.
     */
    public static InputStream getFileInputStream(String name) {
        if (!fileExistsAndComplete(name)) {
            return null;
        }
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(APP_DIR, name)));
            in.mark(2);
            int b0 = in.read(), b1 = in.read();
            in.reset();
            if (b0 == 0x1f && b1 == 0x8b) {
                return new GZIPInputStream(in);
            }
            return in;
        } catch (IOException e) {
            return null;
        }
    }

    public static void deleteManifestNameFile() {
        Log.d(TAG, "Delete " + MANIFEST_NAME_FILE);
        new File(APP_DIR, MANIFEST_NAME_FILE).delete();
    }

    public static void saveBASE_URL() {
        try {
            // With no custom URL, or with the released one, the saved file is removed, so
            // readVRFromDrive then leaves BASE_URL unchanged.
            if (BASE_URL == null || BASE_URL.equals(BASE_CLOUD_URL)) {
                new File(APP_DIR, LEPTONQA_URL_FILE).delete();
            } else {
                write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
            }
            Log.d(TAG, "saveBASE_URL " + BASE_URL);
        } catch (IOException e) {
            Log.e(TAG, "saveBASE_URL " + e);
        }
    }

    /** Deletes all the downloaded content and its state, except the saved URL */
    public void eraseAll() {
        Log.w(TAG, "eraseAll " + APP_DIR);
        erase(new File(APP_DIR));
        manifestHashtable = new Hashtable<String, ContentManagerFile>();
        files = new Vector<ContentManagerFile>();
        manifestBytes = null;
        pendingManifest = null;
        ALL_DOWNLOADED = false;
        LiveSegments.clearFileTable();
        LiveSegments.cleanUp(new HashSet<String>());
        if (viewerCache != null) {
            viewerCache.clear();
        }
    }

    /**
     * Recurses into folders and deletes each folder after its contents. The URL file is kept
     * wherever it sits, because only its name is compared.
     */
    private static void erase(File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                erase(f);
                f.delete();
            } else if (!f.getName().equals(LEPTONQA_URL_FILE)) {
                f.delete();
            }
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Names and paths                                                                          */
    /* ---------------------------------------------------------------------------------------- */

    /** name of the file while it downloads (RetroactiveCompression and FileDecompressor skip '*') */
    public static String md5name(String filename, String md5) {
        return filename + "*" + md5;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the masks make a negative
     * byte such as 0xff give "ff" rather than a sign.
     */
    public static String digestString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 15, 16));
            sb.append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /** a manifest line whose last token is an MD5 lists a file */
    public static boolean endsWithMD5(String line) {
        line = line.trim();
        String md5 = line.substring(line.lastIndexOf(' ') + 1);
        if (md5.length() != 32 || md5.length() == line.length()) {
            return false;
        }
        for (int i = 0; i < 32; i++) {
            if (Character.digit(md5.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /** a manifest line starting a live segment: "live <segment>" or "securelive <segment>" */
    public static boolean isLive(String line) {
        return (line.startsWith("live ") || line.startsWith("securelive ")) && !endsWithMD5(line);
    }

    /** relative content path of a BASE_URL address */
    public static String urlToFilename(String url) {
        String name = url;
        if (BASE_URL != null && name.startsWith(BASE_URL + "/")) {
            name = name.substring(BASE_URL.length() + 1);
        }
        int i = name.indexOf('#');
        if (i != -1) {
            name = name.substring(0, i);
        }
        i = name.indexOf('?');
        if (i != -1) {
            name = name.substring(0, i);
        }
        return Uri.decode(name);
    }

    /** resolves the "." and "x/.." segments of a path or URL */
    public static String sanitize(String path) {
        int start = 0;
        int scheme = path.indexOf("://");
        if (scheme != -1) {
            // indexOf returns -1 when the host has no slash after it, so start becomes 0 and the
            // address is returned unchanged.
            start = path.indexOf('/', scheme + 3) + 1; // keep scheme://host/
            if (start == 0) {
                return path;
            }
        }
        // The -1 limit keeps empty segments, so doubled and trailing slashes survive: "a//b" stays
        // "a//b".
        String[] parts = path.substring(start).split("/", -1);
        Vector<String> out = new Vector<String>();
        for (String p : parts) {
            if (p.equals(".")) {
                continue;
            }
            if (p.equals("..") && out.size() > 0 && !out.lastElement().equals("..")) {
                out.remove(out.size() - 1);
                continue;
            }
            out.add(p);
        }
        StringBuilder sb = new StringBuilder(path.substring(0, start));
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out.elementAt(i));
        }
        return sb.toString();
    }

    public static String sanitizeFilename(String path) {
        return sanitize(path);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* State                                                                                    */
    /* ---------------------------------------------------------------------------------------- */

    public static boolean isAllDownloaded() {
        return ALL_DOWNLOADED;
    }

    public static boolean isInitializing() {
        return INITIALIZING;
    }

    /**
     * Counts only download workers; the update-check thread is not included.
     */
    public static boolean isDownloading() {
        return activeWorkers.get() > 0;
    }

    public boolean isUpdateAvailable() {
        return UPDATE_AVAILABLE;
    }

    /** percent of the required files downloaded */
    public static int getTotalPercent() {
        ContentManagerQS cm = thisContentManager;
        if (cm == null) {
            return ALL_DOWNLOADED ? 100 : 0;
        }
        int total = 0, loaded = 0;
        for (ContentManagerFile f : cm.files) {
            if (f.liveSegment == null) {
                total++;
                if (f.loaded) {
                    loaded++;
                }
            }
        }
        return total == 0 ? 100 : loaded * 100 / total;
    }

    /**
     * Holds the on-disk size taken when the manifest was read, or the server's Content-Length. It
     * is 0 for unknown names or files not yet started.
     */
    public int fileLengthFromManifest(String name) {
        ContentManagerFile f = manifestHashtable.get(name);
        return f == null ? 0 : f.fileLengthFromManifest;
    }

    public static void printContent() {
        ContentManagerQS cm = thisContentManager;
        Log.d(TAG, "***** Content of " + BASE_URL + " in " + APP_DIR);
        if (cm == null) {
            Log.d(TAG, "***** ContentManagerQS not running");
            return;
        }
        for (ContentManagerFile f : cm.files) {
            Log.d(TAG, f.filename + " md5=" + f.md5 + (f.liveSegment != null ? " segment=" + f.liveSegment : "") +
                    " length=" + f.fileLength + "/" + f.fileLengthFromManifest +
                    (f.loaded ? " loaded" : "") + (f.loading ? " loading" : "") + (f.error ? " error " + f.exception : ""));
        }
        Log.d(TAG, "***** " + cm.files.size() + " files, " + getTotalPercent() + "% of the required content");
    }

    /**
     * An interrupt ends the sleep early, and the polling loops around this call then recheck
     * stopped(gen).
     */
    public static void waitms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Connectivity and dialogs                                                                 */
    /* ---------------------------------------------------------------------------------------- */

    public void checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            connectivity = Connectivity.NO_CONNECTIVITY;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            connectivity = Connectivity.WIFI;
        } else {
            connectivity = Connectivity.MOBILE;
        }
        Log.d(TAG, "Connectivity: " + connectivity);
    }

    /** Reports that the content needs the network and there is none */
    public void terminateIfNoConnectivity() {
        // Content that is complete and not served in INSTART mode needs no network, so nothing is
        // reported.
        if (ALL_DOWNLOADED && !Lepton.INSTART_MODE) {
            return;
        }
        checkConnectivity();
        if (connectivity != Connectivity.NO_CONNECTIVITY) {
            return;
        }
        Log.e(TAG, "No connectivity: " + CONNECT_MESSAGE);
        // In VR the renderer is flagged to show the wait itself, because the 2D error dialog is
        // not used there.
        if (Lepton.VR_ENABLED && (VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE)) {
            LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = true;
        } else {
            TerminalError.show(CONNECT_MESSAGE, "No Connectivity", false);
        }
    }

    public static void showDialog() {
        TerminalError.show(DOWNLOAD_MESSAGE, false);
    }

    /** Loads the start page into the WebView; afterDownload: the download UI is dismissed first */
    public static void loadIndexHtml(boolean afterDownload) {
        Log.d(TAG, "loadIndexHtml(" + afterDownload + ") INSTART_MODE=" + Lepton.INSTART_MODE);
        if (afterDownload) {
            PROGRESS_SHOWN = false;
            TerminalError.hideProgressDialog();
            if (LeptonRenderer.WAITING_FOR_DOWNLOAD_VR) {
                LeptonVRDialog.dismissVRDialog();
                LeptonRenderer.WAITING_FOR_DOWNLOAD_VR = false;
            }
        }
        if (UI.thisUI != null) {
            UI.thisUI.load(Lepton.INDEX_HTML);
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* The content manager thread                                                               */
    /* ---------------------------------------------------------------------------------------- */

    public void startThread() {
        STOP_THREADS = false;
        // The generation is captured before the thread starts, so a later stopThreads call makes
        // this thread stale.
        final int gen = generation;
        thisContentManagerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    contentManagerThread(gen);
                } finally {
                    // The static reference is cleared only if it still names this thread, so a
                    // newer controller is not wiped.
                    if (thisContentManagerThread == Thread.currentThread()) {
                        thisContentManagerThread = null;
                    }
                }
            }
        }, "ContentManagerQS");
        thisContentManagerThread.start();
    }

    /**
     * Raises the generation, interrupts in-flight file downloads and every thread, then joins each
     * thread for at most one second. STOP_THREADS is reset at the end so new threads can run,
     * while threads that are still alive stop through the generation check.
     */
    public static void stopThreads() {
        Log.d(TAG, "ContentManagerQS.stopThreads");
        generation++;
        STOP_THREADS = true;
        RetroactiveCompression.stop();
        ContentManagerQS cm = thisContentManager;
        if (cm != null) {
            for (ContentManagerFile f : cm.files) {
                if (f.loading) {
                    f.interrupt();
                }
            }
        }
        // Copied because workers remove themselves from the vector as they finish.
        Vector<Thread> threads = new Vector<Thread>(workers);
        if (thisContentManagerThread != null) {
            threads.add(thisContentManagerThread);
        }
        for (Thread t : threads) {
            t.interrupt();
        }
        for (Thread t : threads) {
            // The calling thread is skipped, because it cannot end while it waits on itself.
            if (t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        workers.clear();
        thisContentManagerThread = null;
        STOP_THREADS = false;
    }

    private static boolean stopped(int gen) {
        return STOP_THREADS || gen != generation;
    }

    /**
     * Runs the startup sequence under one generation, returning as soon as the content is usable,
     * no network is present, the manifest fails, or a stop arrives.
     */
    private void contentManagerThread(int gen) {
        Log.d(TAG, "***** ContentManagerQS thread started BASE_URL=" + BASE_URL);
        INITIALIZING = true;
        ALL_DOWNLOADED = false;
        DOWNLOAD_MESSAGE = Messages.WAIT_MESSAGE;
        // Done before any download, so the files of secure live segments can carry the saved
        // token.
        restoreAuth();
        checkConnectivity();

        byte[] local = loadFileBytes(MANIFEST);
        byte[] localName = loadFileBytes(MANIFEST_NAME_FILE);
        if (local != null) {
            // With fromServer false, a file on disk with no previous entry counts as loaded, so
            // the earlier download is trusted as complete.
            applyManifest(local, false);
        }
        // Fast path: complete local content is shown at once, with no network request.
        if (local != null && localName != null && ALL_DOWNLOADED) {
            // content complete: the page checks for incremental updates when it is loaded
            INITIALIZING = false;
            loadIndexHtml(false);
            downloadLiveSegments(gen);
            return;
        }
        if (connectivity == Connectivity.NO_CONNECTIVITY) {
            INITIALIZING = false;
            terminateIfNoConnectivity();
            return;
        }

        // the manifest variant follows the texture compression the renderer found
        while (!Lepton.SUPPORTED_COMPRESSION_DETERMINED && !stopped(gen)) {
            waitms(50);
        }
        String name = manifestName();
        byte[] remote = loadURL(name);
        // A server without the ASTC or ETC variant falls back to the primary manifest.
        if (remote == null && !name.equals(PRIMARY_MANIFEST)) {
            name = PRIMARY_MANIFEST;
            remote = loadURL(name);
        }
        if (stopped(gen)) {
            return;
        }
        if (remote == null) {
            INITIALIZING = false;
            // Reached when the local content is complete but the manifest name file is missing, so
            // the content is shown anyway.
            if (local != null && ALL_DOWNLOADED) {
                loadIndexHtml(false);
                return;
            }
            ERROR_MAIL_TEXT = "Content manifest not found: " + BASE_URL + "/" + name + "\n" + deviceText();
            Log.e(TAG, ERROR_MAIL_TEXT);
            TerminalError.showWithHelp("Unable to download the content. Please try again later.");
            return;
        }
        try {
            // Recorded before applying, so later update checks fetch the same variant.
            write(MANIFEST_NAME_FILE, name.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "Write " + MANIFEST_NAME_FILE + " " + e);
        }
        // Files whose MD5 changed become unloaded and are downloaded again, and files no longer
        // listed are deleted.
        applyManifest(remote, true);
        INITIALIZING = false;

        if (!ALL_DOWNLOADED) {
            boolean vr = Lepton.VR_ENABLED && (VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE);
            requiredLoadedBytes = 0;
            // In INSTART mode the page opens immediately and reads missing files from the server
            // while the workers fill APP_DIR.
            if (Lepton.INSTART_ENABLED && !vr) {
                // INSTART: the pages come from BASE_URL while the content downloads
                Lepton.INSTART_MODE = true;
                startWorkers(gen, true);
                loadIndexHtml(false);
            } else {
                if (!vr) {
                    TerminalError.showProgressDialog();
                    PROGRESS_SHOWN = true;
                }
                startWorkers(gen, true);
            }
            // Stops here if the thread was stopped or a required file failed; a failed required
            // file has already shown the terminal error from loadURL.
            if (!waitForWorkers(gen) || !ALL_DOWNLOADED) {
                return;
            }
            if (Lepton.INSTART_MODE) {
                Lepton.INSTART_MODE = false;
                InstartProgressbar.hide();
                UI.fireEvent("updateInProgress(false)");
            }
        }
        loadIndexHtml(true);
        downloadLiveSegments(gen);
    }

    /**
     * After the required content, workers also take live-segment files. Retroactive compression
     * runs only when they finish without a stop.
     */
    private void downloadLiveSegments(int gen) {
        startWorkers(gen, false);
        if (waitForWorkers(gen)) {
            RetroactiveCompression.compressAll();
        }
    }

    /**
     * Uses the primary manifest when forced or without compressed textures; ASTC wins over ETC
     * when both are enabled.
     */
    private static String manifestName() {
        if (Lepton.FORCE_USE_PRIMARY_MANIFEST || !Lepton.USE_COMPRESSED_TEXTURES) {
            return PRIMARY_MANIFEST;
        }
        if (Lepton.USE_ASTC_COMPRESSION) {
            return ASTC_MANIFEST;
        }
        if (Lepton.USE_ETC_COMPRESSION) {
            return KTX_MANIFEST;
        }
        return PRIMARY_MANIFEST;
    }

    /** Reads a manifest; fromServer: it replaces the local one, files changed or gone are renewed/deleted */
    private synchronized void applyManifest(byte[] manifest, boolean fromServer) {
        Hashtable<String, ContentManagerFile> old = manifestHashtable;
        Hashtable<String, ContentManagerFile> table = new Hashtable<String, ContentManagerFile>();
        Vector<ContentManagerFile> list = new Vector<ContentManagerFile>();
        HashSet<String> segments = new HashSet<String>();
        String segment = null, title = null;

        // The segment file lists are rebuilt from scratch as the lines are read.
        LiveSegments.clearFileTable();
        // Each line is trimmed, which also removes a trailing '\r' from CRLF manifests.
        for (String line : new String(manifest).split("\n")) {
            line = line.trim();
            if (endsWithMD5(line)) {
                int sp = line.lastIndexOf(' ');
                String name = sanitize(line.substring(0, sp));
                // Paths that still climb above APP_DIR after sanitize are skipped.
                if (name.equals("..") || name.startsWith("../")) {
                    continue;
                }
                ContentManagerFile f = new ContentManagerFile(name, line.substring(sp + 1).toLowerCase(), segment);
                ContentManagerFile o = old.get(name);
                File file = new File(APP_DIR, name);
                // Loaded means the file exists and either it is new in a local manifest or it was
                // already loaded with the same MD5. For example, when the server changes the MD5
                // of a.js, the old entry's MD5 differs, so a.js is downloaded again.
                f.loaded = file.exists() && (o == null ? !fromServer : o.loaded && o.md5.equals(f.md5));
                if (f.loaded) {
                    // The on-disk size stands in for the manifest length until a download reports
                    // a Content-Length.
                    f.fileLength = f.fileLengthFromManifest = (int) file.length();
                }
                table.put(name, f);
                list.add(f);
                if (segment != null) {
                    LiveSegments.addFile(segment, f);
                }
            } else if (isLive(line)) {
                // Files listed after this line belong to the named segment until the next segment
                // line.
                segment = line.substring(line.lastIndexOf(' ') + 1);
                segments.add(segment);
                LiveSegments.setSegmentSecure(segment, line.startsWith("securelive "));
            } else if (line.startsWith("title ")) {
                title = line.substring(6);
            }
        }
        // Only a server manifest can remove files; the local one never deletes anything.
        if (fromServer) {
            for (ContentManagerFile o : old.values()) {
                if (table.get(o.filename) == null) {
                    o.delete();
                }
            }
        }
        manifestHashtable = table;
        files = list;
        manifestBytes = manifest;

        LiveSegments.cleanUp(segments);
        for (String seg : segments) {
            // Status is refreshed for every segment except one that is both blacklisted and
            // already defined.
            if (!LiveSegments.isSegmentBlacklisted(seg) || !LiveSegments.isSegmentDefined(seg)) {
                updateSegment(seg, false);
            }
        }
        LiveSegments.save();
        updateAllDownloaded();

        // Only server manifests are persisted, so the local copy always reflects the last fetched
        // version.
        if (fromServer) {
            try {
                write(MANIFEST, manifest);
                if (title != null) {
                    write(TITLE_FILE, title.getBytes());
                }
            } catch (IOException e) {
                Log.e(TAG, "Write " + MANIFEST + " " + e);
            }
            LiveSegments.buildFiles();
        }
        Log.d(TAG, "Manifest: " + list.size() + " files, " + segments.size() + " live segments, complete=" + ALL_DOWNLOADED);
    }

    /**
     * Ignores live-segment files, so an empty required set counts as complete.
     */
    private synchronized void updateAllDownloaded() {
        boolean all = true;
        for (ContentManagerFile f : files) {
            if (f.liveSegment == null && !f.loaded) {
                all = false;
            }
        }
        ALL_DOWNLOADED = all;
    }

    /** segment status: the part of its files on the device */
    private static void updateSegment(String seg, boolean fireEvent) {
        synchronized (LiveSegments.class) { // workers finishing together: the last count is written last
            Vector<ContentManagerFile> v = LiveSegments.getFileList(seg);
            int loaded = 0, total = v == null ? 0 : v.size();
            for (int i = 0; i < total; i++) {
                if (v.elementAt(i).loaded) {
                    loaded++;
                }
            }
            LiveSegments.setSegmentStatus(seg, total == 0 ? 1.0f : (float) loaded / total, fireEvent, fireEvent);
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Download workers                                                                         */
    /* ---------------------------------------------------------------------------------------- */

    private void startWorkers(int gen, boolean requiredOnly) {
        for (int i = 0; i < N_WORKERS; i++) {
            startWorker(gen, requiredOnly);
        }
    }

    /**
     * The counter is raised before the thread exists, so waitForWorkers cannot see zero in the gap
     * before the thread starts.
     */
    private void startWorker(final int gen, final boolean requiredOnly) {
        activeWorkers.incrementAndGet();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    downloadWorker(gen, requiredOnly);
                } finally {
                    activeWorkers.decrementAndGet();
                    workers.remove(Thread.currentThread());
                }
            }
        }, "ContentManagerQS worker");
        workers.add(t);
        t.start();
    }

    /**
     * Uses the current generation and also takes live-segment files.
     */
    public void startExtraWorker() {
        startWorker(generation, false);
    }

    /** true when the workers ended without being stopped */
    private static boolean waitForWorkers(int gen) {
        while (activeWorkers.get() > 0 && !stopped(gen)) {
            waitms(50);
        }
        return !stopped(gen);
    }

    /**
     * Takes files until nextFile has none left. Segment status is refreshed after every live file
     * whatever the result, and ALL_DOWNLOADED is recomputed only after a required file succeeds.
     * Only required files are terminal on failure.
     */
    private void downloadWorker(int gen, boolean requiredOnly) {
        ContentManagerFile f;
        while (!stopped(gen) && (f = nextFile(requiredOnly)) != null) {
            boolean ok = loadURL(f.filename, f.filename, f.md5, RETRIES, f, f.liveSegment == null);
            if (f.liveSegment != null) {
                updateSegment(f.liveSegment, true);
            } else if (ok) {
                updateAllDownloaded();
            }
            instartPercent = getTotalPercent();
            if (LeptonRenderer.WAITING_FOR_DOWNLOAD_VR) {
                LeptonVRDialog.setPercent(getTotalPercent());
            } else if (PROGRESS_SHOWN) {
                TerminalError.showProgress();
            }
        }
    }

    /** next file to download: asked for first, then the required ones, then the live segments */
    private synchronized ContentManagerFile nextFile(boolean requiredOnly) {
        ContentManagerFile best = null;
        int bestRank = -1;
        for (ContentManagerFile f : files) {
            if (f.loaded || f.loading || f.error) {
                continue;
            }
            if (f.liveSegment != null && !f.highPriority) {
                // Live files that are not high priority wait during required-only runs, while
                // paused, when blacklisted, or when they belong to a secure segment and no token
                // is set.
                if (requiredOnly || LIVE_PAUSED || f.isBlacklisted()) {
                    continue;
                }
                if (LiveSegments.isSegmentSecure(f.liveSegment) && UI.AUTH_TOKEN == null) {
                    continue;
                }
            }
            int rank = (f.highPriority ? 2000000 : 0) + (f.liveSegment == null ? 1000000 : 0) + f.priority;
            if (rank > bestRank) {
                best = f;
                bestRank = rank;
            }
        }
        if (best != null) {
            // Marked while holding the lock, so two workers never take the same file.
            best.loading = true;
            best.interrupted = false;
        }
        return best;
    }

    /**
     * Accepts a URL or a relative path. Clearing the error flag lets a failed file be retried. An
     * extra worker starts only when none is running after initialization; otherwise the running
     * workers take the file next.
     */
    public void setHighPriority(String name) {
        ContentManagerFile f = manifestHashtable.get(urlToFilename(name));
        if (f == null || f.loaded || f.highPriority) {
            return;
        }
        Log.d(TAG, "setHighPriority " + f.filename);
        f.highPriority = true;
        f.error = false;
        if (!isDownloading() && !INITIALIZING) {
            startExtraWorker();
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* HTTP                                                                                     */
    /* ---------------------------------------------------------------------------------------- */

    private static HttpURLConnection open(String path, ContentManagerFile f) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/" + Uri.encode(path, "/")).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (f != null && UI.AUTH_TOKEN != null && LiveSegments.isSegmentSecure(f.liveSegment)) {
            c.setRequestProperty("Authorization", "Bearer " + UI.AUTH_TOKEN);
        }
        return c;
    }

    /**
     * Reads the whole body into memory; a non-200 status or an IOException gives null.
     */
    private static byte[] httpGet(String path) {
        try {
            HttpURLConnection c = open(path, null);
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "GET " + c.getURL() + ": " + status + " " + c.getResponseMessage());
                c.disconnect();
                return null;
            }
            return readAll(c.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "GET " + BASE_URL + "/" + path + ": " + e);
            return null;
        }
    }

    /** the file at BASE_URL/path, or null */
    public byte[] loadURL(String path) {
        return httpGet(path);
    }

    /**
     * Downloads BASE_URL/path into APP_DIR/localName through its md5name, checks the MD5 (Lepton.ACTUAL_MD5),
     * tries again up to retries times. The result is in cmfile (loaded, or exception set);
     * terminal: a failure ends with the error dialog.
     */
    public boolean loadURL(String path, String localName, String md5, int retries, ContentManagerFile cmfile, boolean terminal) {
        File tmp = new File(APP_DIR, md5name(localName, md5));
        tmp.getParentFile().mkdirs();
        cmfile.loading = true;
        cmfile.error = false;
        for (int attempt = 0; attempt <= retries; attempt++) {
            // A stop or an interrupt ends the retries at once, without marking the file as failed.
            if (STOP_THREADS || cmfile.interrupted) {
                cmfile.exception = "interrupted";
                break;
            }
            cmfile.retryCount = attempt;
            cmfile.exception = null;
            // Reset on every attempt, so the counters describe only the current try.
            cmfile.fileLength = 0;
            try {
                HttpURLConnection c = open(path, cmfile);
                cmfile.httpStatusCode = c.getResponseCode();
                cmfile.httpStatusLine = c.getResponseMessage();
                // The error body is kept for diagnostics, and the exception sends the attempt to
                // the retry path.
                if (cmfile.httpStatusCode != HttpURLConnection.HTTP_OK) {
                    InputStream err = c.getErrorStream();
                    cmfile.httpResponse = err != null ? readAll(err) : null;
                    throw new IOException("HTTP " + cmfile.httpStatusCode + " " + cmfile.httpStatusLine);
                }
                int length = c.getContentLength();
                // A missing Content-Length is reported as -1 and leaves the earlier value in
                // place.
                if (length > 0) {
                    cmfile.fileLengthFromManifest = length;
                    if (LIVE_RESTORE_SINGLE_FILE && instartTotalBytes == 0) {
                        instartTotalBytes = length;
                    }
                }
                cmfile.digest = MessageDigest.getInstance("MD5");
                InputStream in = c.getInputStream();
                FileOutputStream out = new FileOutputStream(tmp);
                byte[] buffer = new byte[65536];
                try {
                    // The loop ends at end of stream (-1); read returns 0 only for an empty
                    // buffer.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (STOP_THREADS || cmfile.interrupted) {
                            throw new IOException("interrupted");
                        }
                        out.write(buffer, 0, n);
                        cmfile.digest.update(buffer, 0, n);
                        cmfile.fileLength += n;
                        if (cmfile.liveSegment == null) {
                            requiredLoadedBytes += n;
                        }
                        if (LIVE_RESTORE_SINGLE_FILE) {
                            instartLoadedBytes += n;
                            // For example, 5,000,000 of 20,000,000 bytes gives 25; with no total
                            // yet it stays 0.
                            instartPercent = instartTotalBytes > 0 ? (int) (instartLoadedBytes * 100 / instartTotalBytes) : 0;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The digest is always computed, but it is compared with the manifest only when
                // ACTUAL_MD5 is set.
                cmfile.actualMD5 = digestString(cmfile.digest.digest());
                if (Lepton.ACTUAL_MD5 && !cmfile.actualMD5.equalsIgnoreCase(md5)) {
                    cmfile.inconsistentMD5 = true;
                    throw new IOException("MD5 mismatch: expected " + md5 + " received " + cmfile.actualMD5);
                }
                File file = new File(APP_DIR, localName);
                // The old version is deleted so the rename can put the verified file at its path.
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot rename " + tmp);
                }
                cmfile.inconsistentMD5 = false;
                cmfile.loaded = true;
                cmfile.loading = false;
                cmfile.highPriority = false;
                Log.d(TAG, "Downloaded " + localName + " " + cmfile.fileLength + " bytes");
                return true;
            } catch (Exception e) {
                // Removes the partial file and undoes its bytes in requiredLoadedBytes, so a retry
                // does not count them twice.
                tmp.delete();
                if (cmfile.liveSegment == null) {
                    requiredLoadedBytes -= cmfile.fileLength;
                }
                cmfile.fileLength = 0;
                cmfile.exception = e.toString();
                Log.e(TAG, "Download " + path + " (try " + (attempt + 1) + "): " + e);
            }
        }
        cmfile.loading = false;
        // An interrupted file leaves error unset, so nextFile can hand it out again later. A file
        // that failed for another reason is skipped until setHighPriority clears its error.
        if (cmfile.interrupted || STOP_THREADS) {
            return false;
        }
        cmfile.error = true;
        if (terminal) {
            ERROR_MAIL_TEXT = "Download failed: " + BASE_URL + "/" + path + "\n" + cmfile.exception +
                    "\nHTTP status: " + cmfile.httpStatusCode + " " + cmfile.httpStatusLine +
                    "\nRetries: " + cmfile.retryCount + "\n" + deviceText();
            Log.e(TAG, ERROR_MAIL_TEXT);
            TerminalError.showWithHelp("Unable to download the content. Please try again later.");
        }
        return false;
    }

    private static String deviceText() {
        return "App: " + Lepton.APP_NAME + " " + Version.VERSION + "\nDevice: " + android.os.Build.MANUFACTURER + "/" +
                android.os.Build.MODEL + " SDK " + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Closes the stream even when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Needs at least three bytes, so a two-byte file is never treated as gzip.
     */
    private static boolean isGzip(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Incremental updates                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    /** Looks for a newer manifest on the server (in the background); the page is told "updateAvailable" */
    public void checkForIncrementalUpdate() {
        if (INITIALIZING || isDownloading() || BASE_URL == null) {
            return;
        }
        if (Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN &&
                Lepton.getTime() - lastUpdateCheck < Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES * 60) {
            return;
        }
        lastUpdateCheck = Lepton.getTime();
        new Thread(new Runnable() {
            public void run() {
                checkConnectivity();
                if (connectivity == Connectivity.NO_CONNECTIVITY) {
                    return;
                }
                // The same variant as the last fetch is checked, or the primary manifest when no
                // name was saved.
                byte[] b = loadFileBytes(MANIFEST_NAME_FILE);
                String name = b != null ? new String(b) : PRIMARY_MANIFEST;
                byte[] remote = loadURL(name);
                // Any byte difference from the current manifest counts as an update; nothing is
                // applied until initiateUpdate.
                if (remote == null || manifestBytes == null || Arrays.equals(remote, manifestBytes)) {
                    return;
                }
                Log.w(TAG, "***** Incremental update available");
                pendingManifest = remote;
                pendingManifestName = name;
                UPDATE_AVAILABLE = true;
                UI.fireEvent("updateAvailable");
            }
        }, "ContentManagerQS update check").start();
    }

    /** Downloads the pending update (or the restored live segments) in the background */
    public static void initiateUpdate() {
        final ContentManagerQS cm = thisContentManager;
        if (cm == null) {
            return;
        }
        final int gen = generation;
        new Thread(new Runnable() {
            public void run() {
                cm.update(gen);
            }
        }, "ContentManagerQS update").start();
    }

    /**
     * A user update applies the pending manifest first, with the progress UI. A live-restore
     * update only runs workers over the current files. The page is reloaded only when a user
     * update finishes with all required files present.
     */
    private void update(int gen) {
        boolean byLiveRestore = UPDATE_INITIATED_BY_LIVERESTORE;
        boolean vr = Lepton.VR_ENABLED && (VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE);
        Log.w(TAG, "***** Update started, by liveRestore=" + byLiveRestore);
        UI.fireEvent("updateInProgress(true)");
        if (!byLiveRestore && pendingManifest != null) {
            LeptonRenderer.WAITING_FOR_UPDATE_VR = vr;
            if (!vr) {
                TerminalError.showProgressDialog();
                PROGRESS_SHOWN = true;
            }
            try {
                // The variant name is saved before the manifest is applied, matching what the
                // controller thread does.
                write(MANIFEST_NAME_FILE, pendingManifestName.getBytes());
            } catch (IOException e) {
                Log.e(TAG, "Write " + MANIFEST_NAME_FILE + " " + e);
            }
            applyManifest(pendingManifest, true);
            pendingManifest = null;
            UPDATE_AVAILABLE = false;
        }
        startWorkers(gen, false);
        boolean done = waitForWorkers(gen);
        UPDATE_INITIATED_BY_LIVERESTORE = false;
        LeptonRenderer.WAITING_FOR_UPDATE_VR = false;
        UI.fireEvent("updateInProgress(false)");
        if (done && !byLiveRestore && ALL_DOWNLOADED) {
            loadIndexHtml(true);
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Live segments                                                                            */
    /* ---------------------------------------------------------------------------------------- */

    /** page started: live segments wait until it is loaded */
    public void resetLiveCheck() {
        // While paused, live files wait; liveSegmentsResume lifts the pause.
        LIVE_PAUSED = true;
    }

    public static void liveSegmentsResume() {
        LIVE_PAUSED = false;
        ContentManagerQS cm = thisContentManager;
        // An extra worker starts only when nothing is downloading and some file is still waiting.
        if (cm != null && !INITIALIZING && !isDownloading() && cm.nextFilePending()) {
            cm.startExtraWorker();
        }
    }

    private synchronized boolean nextFilePending() {
        for (ContentManagerFile f : files) {
            // Counts required and live files alike, but does not check the pause or the
            // secure-token rule that nextFile applies.
            if (!f.loaded && !f.loading && !f.error && !f.isBlacklisted()) {
                return true;
            }
        }
        return false;
    }

    public void liveCheck() {
        LiveSegments.liveCheck();
    }

    /**
     * Interrupted live downloads stay free of the error flag, so they can be taken again after a
     * resume.
     */
    public void liveStop() {
        Log.d(TAG, "liveStop");
        LIVE_PAUSED = true;
        for (ContentManagerFile f : files) {
            if (f.liveSegment != null && f.loading) {
                f.interrupt();
            }
        }
    }

    /**
     * Each call adds 1 to the priority of every file in the segment, so calls accumulate. This
     * lifts the segment above other live files, but it needs 1,000,000 increments to reach a
     * required file's rank.
     */
    public void livePriority(String segment) {
        Vector<ContentManagerFile> v = LiveSegments.getFileList(segment);
        if (v == null) {
            return;
        }
        for (int i = 0; i < v.size(); i++) {
            v.elementAt(i).priority++;
        }
    }

    /** Keeps the token of the secure live segments; their files can now come */
    public static void saveAuth() {
        try {
            write(AUTH_FILE, (UI.AUTH_TOKEN + "\n" + UI.AUTH_PORTAL).getBytes());
        } catch (IOException e) {
            Log.e(TAG, "saveAuth " + e);
        }
        liveSegmentsResume();
    }

    /**
     * A token already in memory is kept; the portal line is optional.
     */
    private static void restoreAuth() {
        byte[] b = loadFileBytes(AUTH_FILE);
        if (b != null && UI.AUTH_TOKEN == null) {
            String[] s = new String(b).split("\n");
            UI.AUTH_TOKEN = s[0];
            UI.AUTH_PORTAL = s.length > 1 ? s[1] : null;
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* LeptonVR                                                                                 */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * LeptonVR: the project shared in the Projects file (its URL). nameOnly: returns it, "" if none;
     * otherwise it becomes the content source.
     */
    public static String loadVRFromProjects(boolean nameOnly) {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), PROJECTS_FILE);
        String url = "";
        try {
            if (f.exists()) {
                url = new String(readAll(new FileInputStream(f))).trim();
            }
        } catch (IOException e) {
            Log.e(TAG, "loadVRFromProjects " + e);
        }
        if (!nameOnly && !url.equals("")) {
            BASE_URL = url;
            saveBASE_URL();
        }
        return url;
    }

    /** LeptonVR: the content already on the device (its saved URL) */
    public static void readVRFromDrive() {
        byte[] b = loadFileBytes(LEPTONQA_URL_FILE);
        if (b != null) {
            BASE_URL = new String(b);
        }
        Log.d(TAG, "readVRFromDrive BASE_URL=" + BASE_URL);
    }
}
