/*
 * Sets up a WebView that shows Lepton's HTML pages and connects them to the app's content, 3D, VR
 * and UI code. The constructor configures settings, exposes a JavaScript interface and installs a
 * WebViewClient and a WebChromeClient whose callbacks do most of the work. On each page start, a
 * FOLDER value is worked out from the URL and per-page state is reset. On each page finish, update
 * checks, CSS fixes, transitions and VR hooks run. In viewer or INSTART mode, requests under
 * BASE_URL are answered from the content cache, lepton.js is swapped for a small inline loader,
 * and uncached resources are queued for a background thread that downloads them into viewerCache.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class LeptonWebView extends WebView implements LeptonWebViewInt{
    private static final String TAG = "Lepton";

    /**
     * Recomputed on every page start; it is left empty whenever no folder can be derived or the
     * derived text contains '.', '#' or '?'.
     */
    private String FOLDER="";

    private static final boolean USE_STREAMS = true;       // leave on
    /**
     * Static, so it is shared by all instances: the default page transition is set at most once
     * per process, on the first finished page whose URL ends with INDEX_HTML.
     */
    private static boolean pageTransitionSet;

    /**
     * Served in place of lepton.js in viewer and INSTART modes. Because ios_app is hard-set to
     * true, it always appends a script tag loading 'lepton_ios.js', prefixed with
     * LEPTON_RELATIVE_PATH when the page defines it.
     */
    private static String leptonjs =
            "(function () {\r\n" + //
                    "var ua = navigator.userAgent;\r\n" + //
                    "var ios_app = true;\r\n" + //
                    "var lrp = '';\r\n" + //
                    "if (typeof LEPTON_RELATIVE_PATH != 'undefined') {\r\n" + //
                    "lrp = LEPTON_RELATIVE_PATH\r\n" + //
                    "}\r\n" + //
                    "var script = document.createElement('script');\r\n" + //
                    "script.src = lrp + (ios_app? 'lepton_ios.js' : 'lepton_webgl/lepton_webgl_obf.js')\r\n" + //
                    "script.type = 'text/javascript';\r\n" + //
                    "document.getElementsByTagName('head')[0].appendChild(script)\r\n" + //
                    "\r\n" + //
                    "})();\r\n";

    public LeptonWebView(Context context) {
        super(context);

        Log.e(TAG," ***** LeptonWebView created *****");

        setLayoutParams(new ViewGroup.LayoutParams(1280, 1280));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAppCacheEnabled(false);

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);

        // Together with clearCache(true) further down, this keeps the WebView from answering
        // requests out of its own HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(false);

        settings.setLightTouchEnabled(false);

        settings.setNeedInitialFocus(true);

        // This is the later of the two setLoadWithOverviewMode calls, so overview mode ends up on,
        // paired with the wide viewport.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        Log.w(TAG,"Initially Loaded URL: "+getUrl());

        try {
            // Both methods are looked up by reflection, so a platform level that lacks one fails
            // into the catch block instead of failing the constructor. If the first lookup fails,
            // the second call is skipped.
            Method m = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
            m.invoke(settings,false);
            Log.w(TAG,"setMediaPlaybackRequiresUserGesture called");

            Method m2 = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            // setWebContentsDebuggingEnabled is static, so reflection ignores the settings object
            // passed as the receiver.
            m2.invoke(settings,true);
            Log.w(TAG,"setWebContentsDebuggingEnabled called");
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearCache(true);

        setBackgroundColor(Color.TRANSPARENT);

        requestFocusFromTouch();
        requestFocus(View.FOCUS_DOWN|View.FOCUS_UP);

        // Page scripts reach UI.JSInterface through the global name "jsinterface".
        addJavascriptInterface(new UI.JSInterface(Lepton.context), "jsinterface");

        setWebViewClient(new WebViewClient(){

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                Log.d(TAG,"*** onScaleChanged "+oldScale+" to "+newScale);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                Log.d(TAG,"*** onUnhandledKeyEvent "+event);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "WebView Error: "+errorCode+" "+description+" URL="+failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Runs before any other page-start work, so a missing connection is handled before
                // the new page's state is built.
                if (ContentManagerQS.thisContentManager!=null) {
                    ContentManagerQS.thisContentManager.terminateIfNoConnectivity();
                }

                super.onPageStarted(view, url, favicon);
                Log.w(TAG, "********** onPageStarted "+url);
                if (Lepton.VR_ENABLED) {
                    // Tested before the #anchor is trimmed, so a vr.html URL that carries an
                    // anchor sets the flag to false.
                    VR.REQUEST_VR_CATALOG = url.endsWith("vr.html");
                }

                // Reset LIVE status on page start
                if (ContentManagerQS.thisContentManager!=null) {
                    ContentManagerQS.thisContentManager.resetLiveCheck();
                }

                // Each page starts with an empty global property table.
                UI.GLOBAL_PROPERTIES = new Hashtable<>();

                // The anchor is removed so that it cannot affect the folder derivation below.
                int i = url.indexOf("#");
                if (i!=-1) {
                    url=url.substring(0,i);         // Trim off #anchor at end of url
                }

                // FOLDER is set only when the page's directory sits directly below BASE_URL. For
                // example, BASE_URL + "/Shop/index.html" gives folderPath BASE_URL + "/Shop", the
                // text before its last slash equals BASE_URL, and FOLDER becomes "Shop". A page
                // directly in BASE_URL gives "".
                if (Lepton.INSTART_MODE) {
                    // FOLDER is the last path segment below BASE_URL
                    String folderPath = url.substring(0, url.lastIndexOf("/"));

                    int i2 = folderPath.lastIndexOf("/");
                    String tmp = folderPath.substring(0, i2);
                    if (tmp.equals(ContentManagerQS.BASE_URL)) {
                        FOLDER = folderPath.substring(i2 + 1);
                        if (FOLDER.contains(".") || FOLDER.contains("#") || FOLDER.contains("?")) {
                            FOLDER = "";
                        }
                    } else {
                        FOLDER = "";
                    }
                    Log.d(TAG, "FOLDER="+FOLDER);
                } else {
                    i = url.lastIndexOf("/");
                    // When the final segment holds no "html" (for example the lone "/" of a URL
                    // ending in a slash), that segment is dropped and i moves to the previous
                    // slash.
                    if (!url.substring(i).contains("html")) {
                        url = url.substring(0, i);
                        i = url.lastIndexOf("/");
                    }

                    // k lies six characters past the start of the first "Root". FOLDER is the text
                    // from k up to the slash at i, or empty when "Root" is absent or k lies beyond
                    // i.
                    int r = url.indexOf("Root");
                    int k = r + 6;

                    // example: file:///var/mobile/Containers/Data/Application/77621ACA-7C72-4206-88D6-CBCAB614CE0A/Documents/Root/Main/ConfiguratorWithTypeSelection/
                    if (r != -1 && k <= i) {
                        FOLDER = url.substring(k, i);
                        if (FOLDER.contains(".") || FOLDER.contains("#") || FOLDER.contains("?")) {
                            FOLDER = "";
                        }
                    } else {
                        FOLDER = "";
                    }
                    Log.d(TAG, "FOLDER="+FOLDER);
                }

                Log.e(TAG, "unload3Dmodel called from onPageStarted");
                // Every page start unloads the current 3D model, so a model never carries over to
                // the next page.
                LeptonRenderer.unload3DModel();

                if (Lepton.VR_ENABLED) {
                    // In VR, or on an Oculus device, moving to any page other than VRINDEX_HTML
                    // stops speech and resets the VR image state.
                    if ( (VR.ACTIVE || Lepton.OCULUS_DEVICE) && !url.endsWith(Lepton.VRINDEX_HTML)) {
                        LeptonTTS.interrupt();
                        LeptonVRImage.newPage();
                    }
                }

                LeptonView.trackCamera("off");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.w(TAG,"********** onPageFinished "+url+" PAGE_TRANSITIONS="+ScreenImageView.PAGE_TRANSITIONS);

                UI.setSize();

                if (ContentManagerQS.thisContentManager!=null) {
                    // The incremental update check runs only for a URL containing INDEX_HTML in
                    // the regular app. It is skipped in QA, in the viewer, on Oculus devices and
                    // when launched from VR.
                    if (!Lepton.isLeptonQA() && !Lepton.LEPTON_VIEWER && url.indexOf(Lepton.INDEX_HTML) != -1 && !Lepton.OCULUS_DEVICE && VR_Activity.STARTED_FROM!= VR_Activity.StartedFrom.VR) {
                        Log.w(TAG, "Call checkForIncrementalUpdate");
                        ContentManagerQS.thisContentManager.checkForIncrementalUpdate();
                    }
                }
                // Allow live downloads to resume
                ContentManagerQS.liveSegmentsResume();

                UI.loading = false;

                view.requestFocus(View.FOCUS_DOWN|View.FOCUS_UP);

                // this css makes the select boxes not full width, making them the default size
                if (Lepton.ANDROID_5) {
                    // Injects a style rule so that select elements keep their natural width
                    // instead of full width.
                    UI.execute("document.head.appendChild(function(){var e=document.createElement('style');e.innerHTML='select{width:auto !important;}';return e;}())");
                }

                if (Lepton.INSTART_MODE) {
                    InstartProgressbar.show();
                    UI.fireEvent("updateInProgress(true)");
                }

                if (ScreenImageView.PAGE_TRANSITIONS) {
                    ScreenImageView.startTransition();
                }

                if (!pageTransitionSet && url.endsWith(Lepton.INDEX_HTML)) {
                    Lepton.activity.setDefaultPageTransition();
                    pageTransitionSet = true;
                }

                Log.w(TAG,"Loaded URL: "+view.getUrl());

                // Restore Local Storage if requested
                if (UI.RESTORE_LOCAL_STORAGE) {
                    // The flag is cleared before the restore script runs, so one request restores
                    // local storage only once.
                    UI.RESTORE_LOCAL_STORAGE = false;

                    Log.d(TAG, "***** Page finished, restore local storage");

                    final String code = "likeLocalStorage.initLepton()";
                    UI.execute(code);
                }


                if (Lepton.VR_ENABLED) {
                    // The TTS interface is added to UI.webView after every finished page. The TTS
                    // API and VR dialog are installed only in active VR or on Oculus.
                    UI.webView.addJavascriptInterface(new LeptonTTSInterface(), "leptontts");
                    if (VR.ACTIVE || Lepton.OCULUS_DEVICE) {
                        LeptonTTS.installTTSAPI();
                        LeptonVRImage.installVRDialog();
                    }
                    Log.w(TAG,"LeptonTTS JS interface established");

                    VR_Controller.resetGamepad();
                    // In VR-only mode or on Oculus, the size is recalculated and the page is told
                    // that a Daydream display is on.
                    if (VR_Activity.VR_ONLY_MODE || Lepton.OCULUS_DEVICE) {
                        UI.setSize();
                        Log.e(TAG,"Fire vrDisplayOn(true,Daydream) from onPageFinished");
                        UI.fireEvent("vrDisplayOn(true,Daydream)");
                    }
                }

                // The VR client connects only from a page whose URL contains "vrclient_android"
                // and only while Bluetooth is off.
                if (Lepton.VR_CLIENT && url.contains("vrclient_android")  && !Lepton.BLUETOOTH_ENABLED) {
                    Log.e(TAG,"VR_Client.connect()");
                    VR_Client.connect();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // In viewer mode, the loader thread is started lazily on the first resource. Any
                // BASE_URL resource that viewerCache cannot supply is queued for download.
                if (Lepton.LEPTON_VIEWER) {
                    if (resourceLoadingThread==null) {
                        resourceLoadingThread = new ResourceLoadingThread();
                        resourceLoadingThread.start();
                    }
                    byte[] buff = ContentManagerQS.viewerCache!=null? ContentManagerQS.viewerCache.getURL(url) : null;

                    if (buff==null &&  (url.startsWith(ContentManagerQS.BASE_URL))) {
                        resourceLoadingThread.add(url);
                    }
                }

                if (Lepton.INSTART_MODE) {
                    int len=ContentManagerQS.BASE_URL.length();

                    // The filename is the URL minus BASE_URL and one separator character, e.g.
                    // BASE_URL + "/img/a.png" gives "img/a.png", which is then given download
                    // priority.
                    if (len<url.length()) {
                        String filename = url.substring(len+1);
                        ContentManagerQS.thisContentManager.setHighPriority(filename);
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Any lepton.js request is answered with the inline leptonjs loader instead of the
                // real file.
                if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) && url.endsWith("lepton.js")) {
                    return modifiedLeptonJS(url);
                } else if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {

                    // Returning null lets the WebView load the URL itself. This happens for URLs
                    // outside BASE_URL, when there is no cache, and when no stream is found.
                    if (!url.startsWith(ContentManagerQS.BASE_URL)) {
                        return null;
                    }

                    if (ContentManagerQS.viewerCache==null) {
                        return null;
                    }

                    InputStream is = ContentManagerQS.viewerCache.getFileInputStream(url);

                    // In INSTART mode a cache miss falls back to the file stored under the URL's
                    // mapped filename.
                    if (Lepton.INSTART_MODE && is==null) {
                        String filename = ContentManagerQS.urlToFilename(url);
                        is = ContentManagerQS.getFileInputStream(filename);
                    }

                    if (is==null) {
                        return null;
                    }

                    // The MIME type comes from the extension, matched without regard to case. Any
                    // other extension gets an empty MIME type and encoding.
                    String lowerUrl=url.toLowerCase();
                    if (lowerUrl.endsWith(".js")) {
                        return new WebResourceResponse("text/javascript", "UTF-8", is);
                    } else if (lowerUrl.endsWith(".css")) {
                        return new WebResourceResponse("text/css", "UTF-8", is);
                    } else if (lowerUrl.endsWith(".html")) {
                        return new WebResourceResponse("text/html", "UTF-8", is);
                    } else if (lowerUrl.endsWith(".svg")) {
                        return new WebResourceResponse("image/svg+xml", "UTF-8", is);
                    }
                    return new WebResourceResponse("","",is);
                }
                return null;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation decision is handed to the shared UI instance.
                return UI.thisUI.shouldOverrideUrlLoading(view,url);
            }
        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards to the three-argument variant and returns true, which marks the message
                // as handled.
                onConsoleMessage(consoleMessage.message(),consoleMessage.lineNumber(),consoleMessage.sourceId());
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Only the file name after the last '/' of the source is kept for logging.
                if (sourceID!=null) {
                    int i=sourceID.lastIndexOf("/");
                    if (i!=-1) {
                        sourceID=sourceID.substring(i+1);
                    }
                }
                Log.d(TAG,"JS Console:"+message+" Line:"+lineNumber+" of "+sourceID);

                if (Lepton.INSTART_MODE) {
                    final String PARSE="document.baseURI=";
                    // In INSTART mode, the page reports its base URI by logging a message with
                    // this prefix, and the parsed value is stored in UI.DOCUMENT_BASE_URI.
                    if (message.startsWith(PARSE)) {
                        UI.DOCUMENT_BASE_URI=getDocumentBaseURI(message);
                        Log.d(TAG,"UI.DOCUMENT_BASE_URI="+UI.DOCUMENT_BASE_URI);
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {     // Override the standard Alert which requires pressing OK on every alert.
                Log.w(TAG,"Alert:"+message);
                // The alert is confirmed at once, and returning true means no dialog is shown.
                result.confirm();
                return true;
            }

            // Called by the WebView to offer a file option on <input type=file>
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e(TAG,"openFileChooser acceptType="+acceptType+" capture="+capture);
                // The callback is stored globally so the code that handles the
                // FILECHOOSER_RESULTCODE result can answer the page.
                Lepton.uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType);
                Lepton.activity.startActivityForResult( Intent.createChooser( i, "File Chooser" ), Lepton.FILECHOOSER_RESULTCODE );
            }

            private String getDocumentBaseURI(String message) {
                // "document.baseURI=file:///var/mobile/Containers/Data/Application/E53A2219-7FB2-4646-A24E-ABC737DBDD39/Documents/#/?_k=h43lfw"
                int len = message.length();

                int i;
                int lastSlash=0;
                // The loop finds the last '/' before the first '#'. The result runs from just
                // after the prefix up to that slash and excludes it. For example,
                // "document.baseURI=/a/b/#/x" gives "/a/b".
                for (i=0; i<len; i++) {
                    char ch = message.charAt(i);
                    if (ch=='/') {
                        lastSlash=i;
                    }
                    if (ch=='#') {
                        break;
                    }
                }

                // 17 is the length of "document.baseURI="
                String DB=message.substring(17,lastSlash);

                return DB;
            }
        });
    }

    /**
     * Returns the folder computed at the most recent page start, or an empty string.
     */
    @Override
    public String getFolder() {
        return FOLDER;
    }

    /**
     * The url argument is only logged; every call returns a new stream over the same fixed script.
     */
    private static WebResourceResponse modifiedLeptonJS(String url) {


        System.out.println("modifiedLeptonJS called url="+url);
        System.out.println("leptonjs=\n"+ leptonjs);

        byte bytes[] = leptonjs.getBytes();
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);

        return new WebResourceResponse("text/javascript", "UTF-8", is);
    }

    /**
     * A single background loader per view. onLoadResource fills its queue, and run drains it into
     * viewerCache.
     */
    class ResourceLoadingThread extends Thread {
        Vector<String> queue;
        String url;

        public ResourceLoadingThread() {
            queue = new Vector<>(100);
        }

        /**
         * A URL equal to one still waiting is ignored. Otherwise any #anchor is removed, the URL
         * is queued and the waiting loader is woken.
         */
        public synchronized void add(String url) {
            if (queue.contains(url)) {
                return;
            }
            int i = url.lastIndexOf("#");
            if (i!=-1) {
                url=url.substring(0,i);         // Trim off #anchor at end of url
            }
            queue.add(url);
            notify();
        }

        /**
         * Waits at most 100 ms, so the loop also polls when no notify arrives. An interrupt is
         * swallowed.
         */
        public synchronized void waitForURL() {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            byte[] buff;

            Log.d(TAG,"ResourceLoadingThread started ");
            while (true) {
                waitForURL();

                // Nothing is downloaded until a content manager exists, and queued URLs wait until
                // then.
                if (ContentManagerQS.thisContentManager==null) {
                    continue;
                }

                while (!queue.isEmpty()) {
                    // In INSTART mode, downloading pauses while a model is loading, checking again
                    // every second.
                    while (Lepton.INSTART_MODE && LeptonRenderer.MODEL_LOADING) {
                        Log.d(TAG,"Downloading suspended 1");
                        ContentManagerQS.waitms(1000);
                    }

                    // The head of the queue is taken under the same lock that add uses, so an add
                    // cannot interleave with taking an item.
                    synchronized (this) {
                        url = queue.firstElement();
                        queue.remove(url);
                    }

                    int len=ContentManagerQS.BASE_URL.length();
                    if (len<url.length()) {
                        // Loads the path relative to BASE_URL and caches it under that same
                        // relative filename. A null result is simply dropped.
                        buff = ContentManagerQS.thisContentManager.loadURL(url.substring(len+1));
                        if (buff!=null && ContentManagerQS.viewerCache!=null) {
                            String filename = url.substring(len+1);
                            Log.d(TAG,"**** "+queue.size()+" put into cache "+filename);
                            ContentManagerQS.viewerCache.put(filename,buff);
                        }
                    }
                }
            }
        }
    }

    private ResourceLoadingThread resourceLoadingThread;

    @Override
    public View getWebView() {
        // Returns this view itself, so code holding a LeptonWebViewInt can reach the Android View.
        return this;
    }
}
