/*
 * Bridges the page in the WebView and the native 3D engine in both directions. Page JavaScript
 * sends space-separated command strings to JSInterface.exec; by default they wait in
 * postponedCommands until execPostponed runs up to 64 per call, and each is dispatched on its
 * first word, through the apiMap switch or a long name chain, to renderer, scene, media, AR, VR
 * and content code. Native code answers by building JavaScript and passing it to execute, which
 * posts it to the UI thread or, in single-interaction mode, batches it for getCommands. The class
 * also loads pages, intercepts links and opens documents in other apps.
 */
package com.brivorio.android.lepton;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Handles UI commands passed from JavaScript and JavaScript updates triggered by Lepton
 */

public class UI
{
    /**
     * Selects the fast dispatch path in the two-argument exec. When it is true at class
     * initialization, the static block below fills apiMap from apiMapList, and a command's index
     * there picks a switch case. When the map is empty, every lookup misses and the command walks
     * the long name chain instead.
     */
    public static boolean USE_API_MAP = true;

    /**
     * When true, a command that arrives through the one-argument exec is stored in
     * postponedCommands instead of running on the caller's thread. execPostponed later runs it
     * with postpone=false. Calls made with postpone=false skip this queue.
     */
    public static boolean USE_COMMAND_QUEUE = true;
    /**
     * When true, setSize and reportVisibleHotspots divide framebuffer pixel values by
     * Lepton.scaledDensity before sending them to the page.
     */
    public static boolean USE_SCALED_DENSITY = true;
    /**
     * When true, and when not running as CONTAINERVR, setSize injects replacementExec so that the
     * page sends commands over a local WebSocket.
     */
    public static boolean USE_WEBSOCKET = false;
    /**
     * Selects round-trip mode. Here execute buffers non-silent scripts in uiCommands, getCommands
     * delivers them in one call, and the injected replacementExecForSingleInteraction makes the
     * page answer with its whole command queue through jsinterface.exec. In this mode fireEvent
     * also emits single-quoted event strings.
     */
    public static boolean SINGLE_INTERACTION = false;
    /**
     * When true, setSize sets lepton.androidCommandQueue=true in the page. The bridge exec then
     * treats a message that begins with a newline as a batch and runs each of its lines at once,
     * bypassing postponedCommands.
     */
    public static boolean COMMAND_QUEUE_ON_REQUEST = false;
    /**
     * Enables turnaround and payload logging. The bridge exec reads it only together with
     * SINGLE_INTERACTION; getCommands reads it on its own.
     */
    private static boolean LOG_INTERACTIONS = false;

    /**
     * Caps how many queued commands one execPostponed call runs, so a long backlog is spread over
     * several calls.
     */
    private final static int MAX_COMMANDS_PER_FRAME = 64;
    /**
     * One WebView wrapper shared by every UI instance. The constructor creates it only while it is
     * still null, and recreateWebView replaces it. Command evaluates all page scripts through it
     * on the UI thread.
     */
    public static LeptonWebViewInt webView = null;
    /**
     * The most recently constructed UI. Static code and the bridge use it to reach instance
     * methods such as load, temporaryBrowser and displayPDF. execPostponed locks on it and does
     * nothing while it is null.
     */
    public static UI thisUI = null;
    /**
     * Last URL resolved by load. The runnable posted by load works from its own captured copy, so
     * a later call may overwrite this field first.
     */
    private static String urlToLoad = null;
    /**
     * Scene variables written by setGlobalVar on every call, whether or not scene-state tracing is
     * on.
     */
    public static Hashtable<String,String> GLOBAL_VAR = new Hashtable<String, String>();
    /**
     * Last stability state reported to the page. setSceneStable sends an event only when the new
     * value differs from this one.
     */
    public static boolean sceneStable = true;
    /**
     * Set to true by load's UI-thread runnable just before it starts a page load.
     */
    public static boolean loading = false;
    /**
     * Credentials received with the liveAuth command; ContentManagerQS.saveAuth is called right
     * after they are stored.
     */
    public static String AUTH_TOKEN;
    public static String AUTH_PORTAL;
    /**
     * Counts how often the collateral viewer found one particular office viewer package as the
     * only handler. On the second such use, a non-terminal warning suggests installing another
     * reader.
     */
    private static int polarisViewerUseCount = 0;
    /**
     * Divisors for hotspot screen coordinates in reportVisibleHotspots. They are set to
     * Lepton.scaledDensity there when USE_SCALED_DENSITY is on and otherwise stay 1.
     */
    public static float scaleX = 1;
    public static float scaleY = 1;
    public static String STYLE_SHEET = null;
    private static Vector<Integer> availableResolutions = null;

    private static final String TAG = "Lepton";
    private Context context;
    /**
     * Scripts collected by execute in single-interaction mode, each followed by ';'. getCommands
     * sends them inside a double-quoted string and then clears this field.
     */
    private static String uiCommands = "";
    private static long getCommandsTime;
    private static long sendEchoTime;

    /**
     * Maps property names to string values, filled by setProperty and setProperties. The get*Prop
     * readers return their default when a key is missing.
     */
    public static Hashtable<String,String> GLOBAL_PROPERTIES =  new Hashtable<String, String>();
    /**
     * Regular expression set by temporaryBrowser. While it is non-null, shouldOverrideUrlLoading
     * only watches for a URL that fully matches it, and lets the temporary WebView load every
     * other URL.
     */
    private static String pattern = null;
    /**
     * Text of the page's local storage from the last saveLocal command; the same bytes are written
     * to ContentManagerQS.LOCAL_STORAGE_FILE.
     */
    public static String WINDOW_LOCAL_STORAGE = null;
    public static String DOCUMENT_BASE_URI = null;
    /**
     * Set by saveLocal only after the file write succeeds. load clears it and polls it to learn
     * that the page finished saving before it navigates away.
     */
    private static boolean LOCAL_STORAGE_SAVED = false;
    /**
     * Set by load when the page moves between a file: origin and an http origin. load then asks
     * the page to save its local storage before the switch.
     */
    public static boolean RESTORE_LOCAL_STORAGE = false;

    /**
     * Commands waiting for execPostponed, first in first out. The bridge thread adds to it and the
     * drain removes from it, and both lock on the list itself.
     */
    public static ArrayList<String> postponedCommands = new ArrayList<String>(100);
    /**
     * Names of commands that must not run while LeptonRenderer.MODEL_LOADING is set. exec puts
     * such commands back into postponedCommands, so they act only after loading ends.
     */
    private static HashSet<String> potentiallyPostponedCommands = new HashSet<String>();
    static
    {
        potentiallyPostponedCommands.add("addScript");
        potentiallyPostponedCommands.add("addSequence");
        potentiallyPostponedCommands.add("playScript");
        potentiallyPostponedCommands.add("reset");
        potentiallyPostponedCommands.add("setSequenceP");
        potentiallyPostponedCommands.add("setSequenceID");
        potentiallyPostponedCommands.add("jumpToTime");
        potentiallyPostponedCommands.add("playInstantly");
        potentiallyPostponedCommands.add("trackhotspot");
        potentiallyPostponedCommands.add("trackcamera");
        potentiallyPostponedCommands.add("playvideotexture");
        potentiallyPostponedCommands.add("setPosition");
        potentiallyPostponedCommands.add("setOrientation");
        potentiallyPostponedCommands.add("setAlpha");
        potentiallyPostponedCommands.add("copyObject");
        potentiallyPostponedCommands.add("boxObject");
        potentiallyPostponedCommands.add("boxObjectTex");
        potentiallyPostponedCommands.add("setCamera");
        potentiallyPostponedCommands.add("pause");
        potentiallyPostponedCommands.add("resume");
        potentiallyPostponedCommands.add("snapCamera");
        potentiallyPostponedCommands.add("interruptScript");
        potentiallyPostponedCommands.add("setCameraNearPlane");
        potentiallyPostponedCommands.add("setScale");
        potentiallyPostponedCommands.add("createVRImage");
        potentiallyPostponedCommands.add("deleteVRImage");
        potentiallyPostponedCommands.add("setVRImageAnchor");
        potentiallyPostponedCommands.add("setVRImageSensor");
    }

    public static VideoRecorder videoRecorder = null;
    public static LeptonWebView temporaryView = null;
    public static JSInterface thisJSInterface = null;
    /**
     * Reused by passPreconditions to build all precondition assignments into one script. It is
     * emptied after each execute.
     */
    private static StringBuffer precondBuffer = new StringBuffer( 1000 );

    public static enum Tracking_VR_Camera { OFF, ON, ONCE };
    /**
     * Set by the trackVRCamera command when VR is not emulated. The command's argument is matched
     * case-insensitively against off, on and once.
     */
    public static Tracking_VR_Camera TRACK_VR_CAMERA = Tracking_VR_Camera.OFF;
    /**
     * Set by a load on a VR client and cleared again by the next setVRCameraPosition command.
     */
    public static boolean LOADING_VRCLIENT_SCENE = false;

    /**
     * Handoff slots for the viewer thread started in shouldOverrideUrlLoading: they are written
     * just before the thread starts and read in its run method.
     */
    private static String collateralViewerURL, collateralViewerTitle, collateralViewerType;
    private static WebSocketServer ws = null;

    /**
     * Flat list of extension and MIME type pairs. Even indexes hold extensions matched against the
     * end of the URL; odd indexes hold the MIME type used for the viewer intent. Both loops that
     * read it step by two, so entries must stay in pairs.
     */
    private static String []collateralExtensions={"pdf","application/pdf","mp4","video/mp4","mov","video/quicktime","jpeg","image/jpeg","jpg","image/jpeg","gif","image/gif","tif","image/tiff","tiff","image/tiff","png","image/png","doc","application/msword","ppt","application/mspowerpoint","txt","text/plain"};
    /**
     * Maps a command name to its position in apiMapList; the static block below builds it once.
     */
    private static Hashtable<String,Integer> apiMap = new Hashtable<String,Integer>();
    /**
     * Order matters here: each name's index is its case number in the exec switch, so touchmove is
     * 0 and createVRImageCM is 44. Append new names at the end and add a matching case, or
     * existing commands will reach the wrong handler.
     */
    private static String []apiMapList =
            {
                "touchmove",
                "touchstart",
                "touchend",
                "setVRImagePosition",
                "setVRImageOrientation",
                "setVRImageScale",
                "setVRImageAlpha",
                "setVRImageLayer",
                "setVRImageUV",
                "setVRImageSheet",
                "playVRImageSheet",
                "createDigger",
                "setDigger",
                "pauseDigger",
                "resetDigger",
                "setMaterialProp",
                "setMaterialBackface",
                "boxObjectMirror",
                "deleteMirrors",
                "createLatticeMap",
                "createProjectionSystem",
                "lonLatToXYZ",
                "xyzToLonLat",
                "createGlobeLattice",
                "lonLatRound",
                "createGlobeSpline",
                "setGlobeSplineUVOffset",
                "joinGlobeSplines",
                "setGlobeLatticeProjection",
                "createGlobeQuads",
                "addGlobeQuads",
                "lonLatRoundToQuad",
                "setGlobeQuadScale",
                "setGlobeQuadAlpha",
                "createGlobeLatticeCascade",
                "applyGlobeLatticeCascade",
                "setRangePhi",
                "create3DSpline",
                "add3DSpline",
                "add3DSplineBunch",
                "set3DSplineUVOffset",
                "set3DSplineDepth",
                "testSpline",
                "setMaterialGreenscreen",
                "createVRImageCM",
            };
    static
    {
        // Runs once, at class initialization. If USE_API_MAP is false at that moment, apiMap stays
        // empty and the switch is never used.
        if( USE_API_MAP )
        for( int j=0; j<apiMapList.length; j++ )
            apiMap.put( apiMapList[j] , new Integer(j) );
    }

    /**
     * JavaScript injected by setSize in single-interaction mode. Its lepton.exec only appends each
     * command to a page-side commandQueue, joined by cqDelimiter. Its lepton.getCommands first
     * evaluates the scripts that native code passed in, then sends the whole queue back in one
     * jsinterface.exec call and clears it. It also defines a gamepad handler that packs thirteen
     * positional values into one controller object with orientation and five buttons.
     */
    static String replacementExecForSingleInteraction =
            "lepton.exec = function( command , quiet)\r\n" +
                    "{\r\n" +
                    "    if (lepton.trace && !quiet) console.log('Exec: '+command);\r\n" +
                    "\t commandQueue = commandQueue+cqDelimiter+command;\r\n" +
                    "}\r\n" +
                    "lepton.getCommands = function( ui_commands )\r\n" +
                    "{\r\n" +
                    "\tif (ui_commands!=\"\" )\r\n" +
                    "\t\teval(ui_commands);\r\n" +
                    "   var ret = commandQueue;\r\n" +
                    "\tcommandQueue = '';\r\n" +
                    "\tjsinterface.exec(ret);\r\n" +
                    "\treturn null;\r\n" +
                    "}\r\n"+
                    "leptonGamepadHandler = function( t, or0, or1, or2, or3, pr0, tch0, tx, ty, pr1, pr2, pr3, pr4 )\r\n"+
                    "{\r\n"+
                    "\tleptonGamepad( {\r\n"+
                    "\tid:'Daydream Controller',\r\n"+
                    "    timestamp:t,\r\n"+
                    " orientation:[\r\n"+
                    "\tor0,\r\n"+
                    "\tor1,\r\n"+
                    "\tor2,\r\n"+
                    "\tor3],\r\n"+
                    " buttons:[\r\n"+
                    "\t{ id:'Pad',\r\n"+
                    "\t\tpressed:pr0,\r\n"+
                    "\t\ttouched:tch0,\r\n"+
                    "\t\ttouchX:tx,\r\n"+
                    "\t\ttouchY:ty},\r\n"+
                    "\t{ id:'App',\r\n"+
                    "\tpressed:pr1},\r\n"+
                    "\t{ id:'Home',\r\n"+
                    "\tpressed:pr2},\r\n"+
                    "\t{ id:'Vol-',\r\n"+
                    "\tpressed:pr3},\r\n"+
                    "\t{ id:'Vol+',\r\n"+
                    "\tpressed:pr4}\r\n"+
                    "] } );\r\n"+
                    "}\r\n";

    /**
     * JavaScript injected by setSize when USE_WEBSOCKET is on. It opens a WebSocket to localhost
     * port 44444 and replaces lepton.exec so that commands go over the socket once readyState is
     * non-zero. Before that, commands fall back to jsinterface.exec and log an error. lepton.test
     * sends 1000 dummy messages and times them in the console.
     */
    static String replacementExec =
            "lepton.ws = null;\r\n" +
                    "console.warn('lepton.exec replaced');\r\n" +
                    "    if ( lepton.ws==null )\r\n" +
                    "    {\r\n" +
                    "\t\tlepton.ws = new WebSocket('ws://localhost:44444');\r\n" +
                    "\t\tlepton.ws.onopen = function processOpen( msg )\r\n" +
                    "\t\t{\r\n" +
                    "\t\t\tconsole.log('lepton.ws open');\r\n" +
                    "\t\t}\r\n" +
                    "\t\t\r\n" +
                    "\t\tlepton.ws.onmessage = function( event )\r\n" +
                    "\t\t{\r\n" +
                    "\t\t\tconsole.log('lepton.ws onmessage: '+event);\r\n" +
                    "\t\t}\r\n" +
                    "\t\tlepton.ws.onerror = function( event )\r\n" +
                    "\t\t{\r\n" +
                    "\t\t\tconsole.log('lepton.ws onerror: '+event);\r\n" +
                    "\t\t}\r\n" +
                    "\t};\r\n" +
                    "lepton.exec = function( command , quiet)\r\n" +
                    "{\r\n" +
                    "    if (lepton.trace && !quiet) console.log('Exec: '+command);\r\n" +
                    "    if (lepton.ws.readyState ) \r\n" +
                    "\t\tlepton.ws.send( command );\r\n" +
                    "    else\r\n" +
                    "\t\t{\r\n" +
                    "\t\t\tconsole.error( 'Use JS interface as WebSocket is not ready for command:'+command );\r\n" +
                    "\t\t\tjsinterface.exec(command);\r\n" +
                    "\t\t}\r\n" +
                    "}\r\n" +
                    "lepton.test = function()\r\n" +
                    "{\r\n" +
                    "\tconsole.time( 'test WebSocket' );\r\n" +
                    "    for( var j=0; j<1000; j++)\r\n" +
                    "\t\tlepton.ws.send( 'dummy' );\r\n" +
                    "\tconsole.timeEnd( 'test WebSocket' );\r\n" +
                    "}\r\n";

    /**
     * 64 KB copy buffer that startCollateralViewer uses while copying a document into the temp
     * folder.
     */
    private static byte[] buffer = new byte[65536];

    public static class JSInterface
    {
        private Context context;
        /**
         * Tracks whether lepton.QA has been pushed to the page by this instance. It is sent once,
         * before the first command is handled.
         */
        private boolean leptonQAFlagSet = false;
        public JSInterface(Context context)
        {
            this.context = context;
            thisJSInterface = this;
        }
        /**
         * Entry point for page JavaScript; it is synchronized, so calls are handled one at a time.
         * Normally the whole string goes to exec(command, true) and is queued. In on-request mode
         * a string starting with a newline is a batch: "\nload a\nresume" splits into "", "load a"
         * and "resume", and the loop starts at index 1 so the two real commands run at once with
         * postpone=false.
         */
        @JavascriptInterface
        synchronized  public void exec(String command)
        {
            // Turnaround is measured from getCommandsTime, in Lepton.getTimeMicros units.
            if( UI.SINGLE_INTERACTION && UI.LOG_INTERACTIONS )
            {
                Log.w("Lepton", "Turnaround time ="+(Lepton.getTimeMicros()-getCommandsTime));
                Log.w("Lepton", "UI.exec:\n" + command);
            }
            if( !COMMAND_QUEUE_ON_REQUEST || !command.startsWith( "\n" ) )
                exec( command, true );
            else
            {
                String []commands = command.split( "\n" );
                for( int j=1; j<commands.length; j++ )
                    exec( commands[j], false );
            }
        }

        /**
         * Parses and runs one command. The steps come in a fixed order: do nothing when a
         * non-production build has Lepton.WEBGL_URL set, push the QA flag once, queue the command
         * when postponing, park loading-sensitive commands while a model loads, then dispatch on
         * the first space-separated token. Handlers read their arguments by position; a missing
         * one throws, and the outer catch reports it to the page console with the command name.
         */
        public void exec( String command, boolean postpone )
        {
            // Only the time command reads this; it logs how long dispatch took.
            long startTime = Lepton.getTimeMicros();
            if( !Lepton.PRODUCTION && Lepton.WEBGL_URL!=null )
                return;

            if( !leptonQAFlagSet )
            {
                boolean isLeptonQA = Lepton.isLeptonQA();
                // QA is also forced on whenever the content base URL differs from the cloud base
                // URL.
                if (isLeptonQA || !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL)) isLeptonQA = true;
                execute("lepton.QA=" + isLeptonQA + ";");
                Log.e("Lepton", "lepton.QA=" + isLeptonQA + ";");
                leptonQAFlagSet = true;
            }

            // A queued command returns here without running. execPostponed later passes it back
            // with postpone=false, which gets past this test.
            if( UI.USE_COMMAND_QUEUE && postpone )
            {
                synchronized( postponedCommands )
                {
                    postponedCommands.add( command );
                }
                return;
            }

            if( !Lepton.PRODUCTION && !command.startsWith( "touchmove" ) )
                Log.d("Lepton", "Command from UI: "+command+" postpone="+postpone);

            // While a model loads, listed commands are parked again. execPostponed removes a
            // command before running it, so a parked command goes back into the queue on each
            // drain until loading ends and it finally runs.
            if( LeptonRenderer.MODEL_LOADING )
            {
                String []commandTokens = command.split(" ");
                if( potentiallyPostponedCommands.contains( commandTokens[0] ) )
                {
                    // do not re-add command if already postponed for current loading
                    synchronized( postponedCommands )
                    {
                        // Exact-string duplicates are dropped while loading, so two identical
                        // "setAlpha box 0.5" commands run once.
                        if( !postponedCommands.contains( command ) )
                            postponedCommands.add( command );
                    }
                    return;
                }
            }
            // Splits on single spaces. An empty command, or one starting with a space, yields an
            // empty first token and is ignored.
            String []commandTokens = command.split(" ");
            if( commandTokens[0].equals("") )
                return;

            try
            {
                if( USE_API_MAP )
                {
                    // Fast path: a name found in apiMap jumps to its case and returns. Names not
                    // in the map fall through to the if-else chain below.
                    Integer i = apiMap.get( commandTokens[0] );
                    if( i!=null )
                    {
                        // Case numbers are indexes into apiMapList; the two must be edited
                        // together.
                        switch (i) {
                            case 0:
                                TouchController.touchMove(commandTokens);

                                return;
                            case 1:
                                TouchController.touchStart(commandTokens);
                                return;
                            case 2:
                                TouchController.touchEnd(commandTokens);
                                return;
                            case 3:
                                LeptonVRImage.setVRImagePosition(commandTokens);
                                return;
                            case 4:
                                LeptonVRImage.setVRImageOrientation(commandTokens);
                                return;
                            case 5:
                                LeptonVRImage.setVRImageScale(commandTokens);
                                return;
                            case 6:
                                LeptonVRImage.setVRImageAlpha(commandTokens);
                                return;
                            case 7:
                                LeptonVRImage.setVRImageLayer(commandTokens);
                                return;
                            case 8:
                                LeptonVRImage.setVRImageUV(commandTokens);
                                return;
                            case 9:
                                LeptonVRImageSheet.setVRImageSheet(commandTokens);
                                return;
                            case 10:
                                LeptonVRImageSheet.playVRImageSheet(commandTokens);
                                return;
                            case 11:
                                // Digger commands pass fixed positional tokens. A command with too
                                // few tokens throws and ends in the outer catch.
                                Digger.createDigger(commandTokens[1], commandTokens[2], commandTokens[3], commandTokens[4]);
                                return;
                            case 12:
                                Digger.setDigger(commandTokens[1], commandTokens[2]);
                                return;
                            case 13:
                                Digger.pauseDigger(commandTokens[1], commandTokens[2]);
                                return;
                            case 14:
                                Digger.resetDigger(commandTokens[1]);
                                return;
                            case 15:
                                LeptonMaterial.setMaterialProp(commandTokens);
                                return;
                            case 16:
                                LeptonMaterial.setMaterialBackface(commandTokens);
                                return;
                            case 17:
                                LeptonMirror.boxObjectMirror(commandTokens);
                                return;
                            case 18:
                                LeptonMirror.deleteMirrors();
                                return;

                            case 19:
                                GlobeLatticeMap.createLatticeMap(commandTokens);
                                return;
                            case 20:
                                GlobeLatticeProjection.createProjectionSystem(commandTokens);
                                return;
                            case 21:
                                GlobeLatticeProjection.lonLatToXYZ(commandTokens);
                                return;
                            case 22:
                                GlobeLatticeProjection.xyzToLonLat(commandTokens);
                                return;
                            case 23:
                                GlobeLattice.createGlobeLattice(commandTokens);
                                return;
                            case 24:
                                GlobeLatticeProjection.lonLatRound(commandTokens);
                                return;

                            case 25:
                                GlobeLatticeSpline.createGlobeSpline(commandTokens);
                                return;
                            case 26:
                                GlobeLatticeSpline.setGlobeSplineUVOffset(commandTokens);
                                return;
                            case 27:
                                GlobeLatticeSpline.joinGlobeSplines(commandTokens);
                                return;
                            case 28:
                                GlobeLattice.setGlobeLatticeProjection(commandTokens);
                                return;
                            case 29:
                                GlobeLatticeQuads.createGlobeQuads(commandTokens);
                                return;
                            case 30:
                                GlobeLatticeQuads.addGlobeQuads(commandTokens);
                                return;
                            case 31:
                                GlobeLatticeProjection.lonLatRoundToQuad(commandTokens);
                                return;
                            case 32:
                                GlobeLatticeQuads.setGlobeQuadScale(commandTokens);
                                return;
                            case 33:
                                GlobeLatticeQuads.setGlobeQuadAlpha(commandTokens);
                                return;
                            case 34:
                                GlobeLatticeCascade.createGlobeLatticeCascade(commandTokens);
                                return;
                            case 35:
                                GlobeLatticeCascade.applyGlobeLatticeCascade(commandTokens);
                                return;
                            case 36:
                                // setRangePhi passes its two tokens unparsed, while setRangeTheta
                                // further down parses them as floats first.
                                LeptonView.setRangePhi(commandTokens[1], commandTokens[2]);
                                return;
                            case 37:
                                Spline3D.create3DSpline(commandTokens);
                                return;
                            case 38:
                                Spline3D.add3DSpline(commandTokens);
                                return;
                            case 39:
                                Spline3D.add3DSplineBunch(commandTokens);
                                return;
                            case 40:
                                Spline3D.set3DSplineUVOffset(commandTokens);
                                return;
                            case 41:
                                Spline3D.set3DSplineDepth(commandTokens[1], commandTokens[2], commandTokens[3]);
                                return;
                            case 42:
                                Spline3D.testSpline();
                                return;
                            case 43:
                                LeptonMaterial.setMaterialGreenScreen(commandTokens);
                                return;
                            case 44:
                                Cubemap.createVRImageCM(commandTokens);
                                return;
                            default:
                                break;
                        }
                    }
                }

                // With apiMap built, the touch and VR image branches that repeat mapped names are
                // reached only when the map is off.
                if( commandTokens[0].equals("touchmove") )
                {
                    TouchController.touchMove(commandTokens);
                }
                else if( commandTokens[0].equals("touchstart") )
                {
                    TouchController.touchStart(commandTokens);
                }
                else if( commandTokens[0].equals("touchend") )
                {
                    TouchController.touchEnd(commandTokens);
                }
                else if( Lepton.VR_ENABLED && commandTokens[0].equals("setVRImagePosition") )
                {
                    LeptonVRImage.setVRImagePosition(commandTokens);
                }
                else if( Lepton.VR_ENABLED && commandTokens[0].equals("setVRImageOrientation") )
                {
                    LeptonVRImage.setVRImageOrientation(commandTokens);
                }
                else if( Lepton.VR_ENABLED && commandTokens[0].equals("setVRImageScale") )
                {
                    LeptonVRImage.setVRImageScale(commandTokens);
                }
                else if( Lepton.VR_ENABLED && commandTokens[0].equals("setVRImageAlpha") )
                {
                    LeptonVRImage.setVRImageAlpha(commandTokens);
                }
                else if( Lepton.VR_ENABLED && commandTokens[0].equals("setVRImageLayer") )
                {
                    LeptonVRImage.setVRImageLayer(commandTokens);
                }
                else if( commandTokens[0].equals("setVRImageUV") )
                {
                    LeptonVRImage.setVRImageUV(commandTokens);
                }
                else if( commandTokens[0].equals("requestSize") )
                {
                    // requestSize runs setSize on the UI thread.
                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            setSize();
                        }
                    });
                }
                else if (commandTokens[0].equals("bgcolor"))
                {
                    Log.w("Lepton", command );
                    // Strips one trailing comma from tokens 1 to 3, so "bgcolor 0.1, 0.2, 0.3"
                    // parses as 0.1, 0.2 and 0.3. A parse failure only prints an error to the page
                    // console.
                    for (int j = 1; j <= 3; j++)
                        if( commandTokens[j].endsWith(",") )
                            commandTokens[j] = commandTokens[j].substring(0, commandTokens[j].length() - 1);
                    try {
                        if (Lepton.renderer != null)
                            Lepton.renderer.setBGColor(Float.parseFloat(commandTokens[1]), Float.parseFloat(commandTokens[2]), Float.parseFloat(commandTokens[3]));
                    }
                    catch( Exception e )
                    {
                        UI.printError("Invalid parameter of lepton.bgcolor");
                    }
                }
                else if( commandTokens[0].equals("settoolbarheight") )
                {
                    if (Lepton.renderer != null)
                    {
                        // The toolbar height is stored only while a renderer exists; otherwise the
                        // command is ignored.
                        LeptonRenderer.TOOLBAR_HEIGHT = Integer.parseInt(commandTokens[1]);
                        Log.e("Lepton", "TOOLBAR_HEIGHT=" + LeptonRenderer.TOOLBAR_HEIGHT );
                    }
                }
                else if( commandTokens[0].equals("load") )
                {
                    // In INSTART mode DOCUMENT_BASE_URI is cleared before the page is asked to log
                    // its document.baseURI.
                    if( Lepton.INSTART_MODE )
                    {
                        DOCUMENT_BASE_URI = null;
                        UI.execute("console.log('document.baseURI='+document.baseURI)");
                    }
                    if (Lepton.renderer != null)
                    {
                        Log.w("Lepton", "***** Load 3D Model from UI: " + commandTokens[1]);
                        LeptonRenderer.load3DModel(commandTokens[1]);
                        // On a VR client, an optional third token is stored as the model's MD5.
                        // LOADING_VRCLIENT_SCENE stays true until a setVRCameraPosition command
                        // arrives.
                        if (Lepton.VR_CLIENT)
                        {
                            if (commandTokens.length >= 3) {
                                Log.w("Lepton", "MD5 from VRServer: " + commandTokens[2]);
                                LeptonModel.leptonXML_MD5 = commandTokens[2];
                            }
                            LOADING_VRCLIENT_SCENE = true;
                        }
                    }
                }
                else if( commandTokens[0].equals("unload") )
                {
                    if (Lepton.renderer != null)
                    {
                        if (Lepton.ARMode())
                            Lepton.tango.deactivate(false, true);
                        Log.w("Lepton", "***** Unload 3D Model from UI");
                        LeptonRenderer.unload3DModel();
                    }
                }
                else if( commandTokens[0].equals( "playScript" ) )
                {
                    Log.d("Lepton", command );
                    // Tokens 2 and 3 count as true only when they are exactly "true"; missing
                    // tokens mean false.
                    boolean restartTKLooper = commandTokens.length > 2 ? commandTokens[2].equals("true") : false;
                    boolean flush = commandTokens.length > 3 ? commandTokens[3].equals("true") : false;
                    LeptonScript.playScript(commandTokens[1], restartTKLooper, flush);
                }
                else if( commandTokens[0].equals( "reset" ) )
                {
                    // reset replays the script named by Lepton.INIT_SCRIPT_NAME and, with VR
                    // enabled, interrupts LeptonTTS.
                    LeptonScript.playScript( Lepton.INIT_SCRIPT_NAME , false, false);
                    if( Lepton.VR_ENABLED )
                        LeptonTTS.interrupt();
                }
                else if( commandTokens[0].equals( "bggrad" ) )
                {
                    // With gradients off the command returns before parsing, so the check at the
                    // end of this branch always passes.
                    if( !Lepton.USE_GRADIENT )
                        return;
                    // pars[0] stays 0 and tokens 1 to 10 fill pars[1] to pars[10]. A bad or
                    // missing token stops parsing and leaves the remaining entries 0; the partial
                    // set is still applied.
                    float []pars = new float[ 11 ];
                    for( int j=1; j<11; j++ )
                        try
                        {
                            pars[ j ] = Float.parseFloat( commandTokens[ j ] );
                        }
                        catch( Exception e )
                        {
                            Log.e("Lepton", "bggrad invalid parameter");
                            break;
                        }
                    if( Lepton.USE_GRADIENT )
                        Gradient.setGradientPars( pars );
                }
                else if( commandTokens[0].equals( "setSequenceP" ) )
                {
                    LeptonSequence.setSequenceP(commandTokens[1], commandTokens[2]);
                }
                else if( commandTokens[0].equals( "setSequenceID" ) )
                {
                    // A missing sequence ID defaults to "_".
                    String seqID = commandTokens.length>2? commandTokens[2] : "_";
                    LeptonSequence.setSequenceID(commandTokens[1], seqID);
                }
                else if( commandTokens[0].equals( "jumpToTime" ) )
                {
                    LeptonScript.jumpToTime(commandTokens[1], commandTokens[2], commandTokens[3], commandTokens[4]);
                }
                else if( commandTokens[0].equals( "playInstantly" ) )
                {
                    LeptonScript.playInstantly(commandTokens[1]);
                }
                else if( commandTokens[0].equals("updateContent") )
                {
                    if( ContentManagerQS.thisContentManager.isUpdateAvailable() )
                        ContentManagerQS.initiateUpdate();
                }
                else if( commandTokens[0].equals("modes") )
                {
                    TouchController.setModes( commandTokens );
                }
                else if( commandTokens[0].equals("trackhotspot"))
                {
                    // Without an argument, trackhotspot passes null to LeptonHotspot.trackHotspot.
                    if( commandTokens.length>1 )
                    {
                        Log.e("Lepton", "trackhotspot " + commandTokens[1]);
                        LeptonHotspot.trackHotspot(commandTokens[1]);
                    }
                    else
                        LeptonHotspot.trackHotspot(null);
                }
                else if( commandTokens[0].equals("trackcamera"))
                {
                    if( commandTokens.length>1 )
                    {
                        Log.w("Lepton", "***** trackCamera " + commandTokens[1]);
                        LeptonView.trackCamera(commandTokens[1]);
                    }
                }
                else if( commandTokens[0].equals("hotspot"))
                {
                    // An existing hotspot with the same ID is removed (first match only) before
                    // the new one is added, so this command both creates and replaces.
                    // hotspotCount is then resynced to the list size.
                    for (int j = 0; j < LeptonHotspot.hotspotCount; j++)
                        if (Lepton.hotspots.get(j).hotspotID.equals(commandTokens[1]))
                        {
                            Lepton.hotspots.remove(j);
                            LeptonHotspot.hotspotCount--;
                            break;
                        }
                    Lepton.hotspots.add(new LeptonHotspot(commandTokens));
                    LeptonHotspot.hotspotCount = Lepton.hotspots.size();
                }
                else if( commandTokens[0].equals("mapcamerainput"))
                {
                    // mapcamerainput is accepted and ignored, so it does not reach the
                    // not-implemented error at the end.
                    return;
                }
                else if( commandTokens[0].equals("playvideotexture"))
                {
                    // Token 3 becomes a boolean only when it is exactly "true"; the last argument
                    // is always false from here.
                    VideoTexture.playVideoTexture( commandTokens[1], commandTokens[2], commandTokens[3].equals("true"), false );
                }
                else if( commandTokens[0].equals("reflection") )
                {
                    LeptonRenderer.setReflectionFromUI( commandTokens[1], commandTokens[2], commandTokens[3] );
                }
                else if( commandTokens[0].equals("alpha") )
                {
                    // alpha is accepted and ignored, like mapcamerainput.
                    return;
                }
                else if( commandTokens[0].equals("showimagetexture") )
                {
                    LeptonMaterial.showImageTexture( commandTokens );
                }
                else if( commandTokens[0].equals("setsystemback") )
                {
                    // Token 1 "true" routes the system back button to the page; any other value
                    // clears that.
                    Lepton.handleBackButtonInUI = commandTokens[1].equals("true");
                }
                else if( commandTokens[0].equals("audiocreate") )
                {
                    AudioPlayers.audioCreate( commandTokens[1], commandTokens[2] );
                }
                else if( commandTokens[0].equals("audioplay") )
                {
                    // audioplay loops only when token 2 is exactly "true".
                    boolean loop = commandTokens.length>2? commandTokens[2].equals("true") : false;
                    AudioPlayers.audioPlay( commandTokens[1], loop );
                }
                else if( commandTokens[0].equals("audiopause") )
                {
                    AudioPlayers.audioPause( commandTokens[1] );
                }
                else if( commandTokens[0].equals("audioseek") )
                {
                    AudioPlayers.audioSeek( commandTokens[1],  Float.parseFloat(commandTokens[2] ), commandTokens[3].equals("true") );
                }
                else if( commandTokens[0].equals("audiovolume") )
                {
                    AudioPlayers.audioVolume( commandTokens[1], Float.parseFloat( commandTokens[2] ), Float.parseFloat( commandTokens[3] ) );
                }
                else if( commandTokens[0].equals("audiodispose") )
                {
                    AudioPlayers.audioDispose( commandTokens[1] );
                }
                else if( commandTokens[0].equals("liveCheck") )
                {
                    Log.e("Lepton", "******* liveCheck accepted by UI");
                    if( ContentManagerQS. thisContentManager!=null)
                        ContentManagerQS.thisContentManager.liveCheck();
                    // liveCheck also reports the native Version.VERSION to the page as a
                    // version(...) event.
                    fireEvent( "version("+ Version.VERSION+")" );
                }
                else if( commandTokens[0].equals("liveStop") )
                {
                    Log.e("Lepton", "******* liveStop called");
                    if( ContentManagerQS. thisContentManager!=null)
                        ContentManagerQS.thisContentManager.liveStop();
                }
                else if( commandTokens[0].equals("livePriority") )
                {
                    Log.e("Lepton", "******* livePriority "+commandTokens[1]);
                    if( ContentManagerQS. thisContentManager!=null)
                        ContentManagerQS.thisContentManager.livePriority( commandTokens[1] );
                }
                else if( commandTokens[0].equals("setPosition") )
                {
                    try
                    {
                        String name = commandTokens[1];
                        float x = Float.parseFloat( commandTokens[2] );
                        float y = Float.parseFloat( commandTokens[3] );
                        float z = Float.parseFloat( commandTokens[4] );
                        // Exactly five tokens (name, x, y, z) apply the position at once. Any
                        // extra token is read as a delay in milliseconds, as in "setPosition box 1
                        // 2 3 500". Parse errors are only logged, not sent to the page.
                        if( commandTokens.length==5 )
                            LeptonObject.setPosition(name, x, y, z);
                        else
                        {
                            int delayMS = Integer.parseInt(commandTokens[5]);
                            LeptonObject.setPosition(name, x, y, z, delayMS);
                        }
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                        e.printStackTrace( System.err );
                    }
                }
                else if( commandTokens[0].equals("setOrientation") )
                {
                    try
                    {
                        String name = commandTokens[1];
                        float axisX = Float.parseFloat( commandTokens[2] );
                        float axisY = Float.parseFloat( commandTokens[3] );
                        float angle = Float.parseFloat( commandTokens[4] );
                        // Follows the same five-token rule as setPosition, with axisX, axisY and
                        // angle in place of x, y and z.
                        if( commandTokens.length==5 )
                            LeptonObject.setOrientation(name, axisX, axisY, angle);
                        else
                        {
                            int delayMS = Integer.parseInt(commandTokens[5]);
                            LeptonObject.setOrientation(name, axisX, axisY, angle, delayMS);
                        }
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                        e.printStackTrace( System.err );
                    }
                }
                else if( commandTokens[0].equals("setScale") )
                {
                    // setScale has no local catch, so parse failures reach the outer catch and
                    // show in the page console.
                    String name = commandTokens[1];
                    float scaleX = Float.parseFloat( commandTokens[2] );
                    float scaleY = Float.parseFloat( commandTokens[3] );
                    float scaleZ = Float.parseFloat( commandTokens[4] );
                    if( commandTokens.length==5 )
                        LeptonObject.setScale(name, scaleX, scaleY, scaleZ );
                    else
                    {
                        int delayMS = Integer.parseInt(commandTokens[5]);
                        LeptonObject.setScale(name, scaleX, scaleY, scaleZ, delayMS);
                    }
                }
                else if( commandTokens[0].equals("setAlpha") )
                {
                    try
                    {
                        String name = commandTokens[1];
                        float alpha = Float.parseFloat( commandTokens[2] );
                        // Three tokens set alpha at once; a fourth token is a delay in
                        // milliseconds.
                        if( commandTokens.length==3 )
                            LeptonObject.setAlpha(name, alpha );
                        else
                        {
                            int delayMS = Integer.parseInt(commandTokens[3]);
                            LeptonObject.setAlpha(name, alpha, delayMS);
                        }
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                        e.printStackTrace( System.err );
                    }
                }
                else if( commandTokens[0].equals("copyObject") )
                {
                    try
                    {
                        String name = commandTokens[1];
                        String nameSource = commandTokens[2];
                        LeptonObject.copyObject( name, nameSource );
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                        e.printStackTrace( System.err );
                    }
                }
                else if( commandTokens[0].equals("boxObject") )
                {
                    try
                    {
                        // boxObject needs tokens 1 to 12 in this fixed order; a missing or
                        // non-numeric token is logged and the object is not created.
                        String name = commandTokens[1];
                        int filterMagMode = Integer.parseInt(commandTokens[2]);
                        int filterMinMode = Integer.parseInt(commandTokens[3]);
                        float alpha = Float.parseFloat( commandTokens[4] );
                        float r = Float.parseFloat( commandTokens[5] );
                        float g = Float.parseFloat( commandTokens[6] );
                        float b = Float.parseFloat( commandTokens[7] );
                        float shininess = Float.parseFloat( commandTokens[8] );
                        float culling = Float.parseFloat( commandTokens[9] );
                        String magMode = commandTokens[10];
                        String minMode = commandTokens[11];
                        int twoPass = Integer.parseInt(commandTokens[12]);
                        LeptonObject.boxObject(name, filterMagMode, filterMinMode, alpha, r, g, b, shininess, culling, magMode, minMode, twoPass );
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                        e.printStackTrace( System.err );
                    }
                }
                else if( commandTokens[0].equals("boxObjectTex") )
                {
                    Log.w("Lepton", "Command: " + command );
                    LeptonObject.boxObjectTex( commandTokens );
                }
                else if( commandTokens[0].equals("setCamera") )
                {
                    Log.w("Lepton", "Command: " + command );
                    // setCamera passes the whole token array to LeptonView.CAMERA.setCameraFromUI.
                    LeptonView.CAMERA.setCameraFromUI( commandTokens );
                }
                else if( commandTokens[0].equals("pause") )
                {
                    try
                    {
                        // The string "undefined" is what a page sends when it omitted the
                        // argument; it pauses with 1000000.
                        if( commandTokens[1].equals( "undefined" ) )
                            LeptonRenderer.pause( 1000000 );
                        else
                            LeptonRenderer.pause( Float.parseFloat( commandTokens[1] ) );
                    }
                    catch( Exception e )
                    {
                        Log.e("Lepton", "Exception " + e);
                    }
                }
                else if( commandTokens[0].equals("resume") )
                {
                    LeptonRenderer.resume();
                }
                else if( commandTokens[0].equals("social") )
                {
                    social( commandTokens[1], commandTokens[2], commandTokens[3] );
                }
                else if( commandTokens[0].toLowerCase().equals("setproperties") )
                {
                    Log.w("Lepton", command );
                    try
                    {
                        // Everything after the "setProperties " prefix is parsed as one JSON
                        // object, so spaces inside it survive. The lowercase comparison accepts
                        // any capitalization, and the prefix has the same length either way. Each
                        // key is stored with its value read through getString.
                        String jsonString = command.substring( "setProperties ".length() );
                        JSONObject obj = new JSONObject( jsonString );
                        Iterator<String> nameItr = obj.keys();
                        while (nameItr.hasNext())
                        {
                            String name = nameItr.next();
                            UI.GLOBAL_PROPERTIES.put( name ,  obj.getString(name) );
                        }
                    }
                    catch( Exception je )
                    {
                        Log.e("Lepton", "JSON Exception: " + je );
                        printError( je.toString() );
                    }
                    // After either property command, all derived engine flags are recomputed from
                    // GLOBAL_PROPERTIES. The tokens go along so that getDefaultProperties can
                    // search token 1 for VR property group names.
                    getDefaultProperties( commandTokens );
                }
                else if( commandTokens[0].toLowerCase().equals("setproperty") )
                {
                    Log.w("Lepton", command );
                    // setProperty takes a single-word value: "setProperty multi-script true"
                    // stores "true" under multi-script.
                    UI.GLOBAL_PROPERTIES.put( commandTokens[1] ,  commandTokens[2] );
                    getDefaultProperties( commandTokens );
                }
                else if( Lepton.POST_PROC_SHADERS && ( commandTokens[0].equals( "applyShader" ) || commandTokens[0].equals( "revertShader" ) ) )
                {
                    // applyShader, revertShader and setUniform are handled only when
                    // Lepton.POST_PROC_SHADERS is set; otherwise they fall to the not-implemented
                    // error.
                    ShaderPostProc.addCommand( commandTokens );
                }
                else if( Lepton.POST_PROC_SHADERS && commandTokens[0].equals( "setUniform" ) )
                {
                    // Everything after "setUniform " is passed as one argument, so spaces inside
                    // the uniform value survive.
                    ShaderPostProc.addCommand( new String[] { commandTokens[0], command.substring( "setUniform ".length() ) } );
                }
                else if( commandTokens[0].equals("setBackground") )
                {
                    Gradient.setBackground( commandTokens );
                }
                else if( commandTokens[0].equals("liveDelete") )
                {
                    // Dynamic content commands are refused in viewer mode with a warning dialog.
                    if( Lepton.LEPTON_VIEWER )
                    {
                        TerminalError.showNonTerminal( "Warning!", "Lepton Viewer doesn't support dynamic content");
                        return;
                    }
                    LiveSegments.liveDelete(commandTokens[1]);
                }
                else if( commandTokens[0].equals("liveRestore") )
                {
                    if( Lepton.LEPTON_VIEWER )
                    {
                        TerminalError.showNonTerminal( "Warning!", "Lepton Viewer doesn't support dynamic content");
                        return;
                    }
                    LiveSegments.liveRestore(commandTokens[1]);
                }
                else if( commandTokens[0].equals("liveAuth") )
                {
                    // Token 1 is the auth token and token 2 the portal; both are persisted right
                    // away.
                    UI.AUTH_TOKEN = commandTokens[1];
                    UI.AUTH_PORTAL = commandTokens[2];
                    Log.d("Lepton", "***** AUTH_PORTAL="+ UI.AUTH_PORTAL );
                    ContentManagerQS.saveAuth();
                }
                else if( commandTokens[0].equals("setRangeTheta") )
                {
                    LeptonView.setRangeTheta( Float.parseFloat(commandTokens[1]), Float.parseFloat(commandTokens[2]) );
                }
                else if( commandTokens[0].equals("setScaleTheta") )
                {
                    LeptonView.setScaleTheta( Float.parseFloat(commandTokens[1]) );
                }
                else if( commandTokens[0].equals("setScalePhi") )
                {
                    LeptonView.setScalePhi( Float.parseFloat(commandTokens[1]) );
                }
                else if( commandTokens[0].equals("printContent") )
                {
                    ContentManagerQS.printContent();
                }
                else if( commandTokens[0].equals("setAlphaSort") )
                {
                    LeptonAlphaSort.setAlphaSortMode( Integer.parseInt( commandTokens[1] ) );
                }
                else if( commandTokens[0].equals("addScript") )
                {
                    LeptonScript.addScriptFromUI( command.substring( "addScript ".length() ) );
                }
                else if( commandTokens[0].equals("addSequence") )
                {
                    LeptonSequence.addSequenceFromUI( command.substring( "addSequence ".length() ) );
                }
                else if( commandTokens[0].equals("snapCamera") )
                {
                    LeptonView.CAMERA.snapCamera();
                }
                else if( commandTokens[0].equals("interruptScript") )
                {
                    if( commandTokens.length==1 )
                        LeptonScript.interruptScript("undefined");
                    else
                        LeptonScript.interruptScript(commandTokens[1]);
                }
                else if( commandTokens[0].equals("pauseScript") )
                {
                    LeptonScript.pauseScript(false);
                }
                else if( commandTokens[0].equals("continueScript") )
                {
                    LeptonScript.continueScript(false);
                }
                else if( commandTokens[0].equals("setCameraMode") )
                {
                    int mode;
                    try
                    {
                        // A non-numeric mode falls back to 0 instead of reaching the outer catch.
                        mode = Integer.parseInt(commandTokens[1]);
                    }
                    catch( NumberFormatException e )
                    {
                        mode = 0;
                    }
                    LeptonView.setCameraMode(mode);
                }
                else if( commandTokens[0].equals("setCameraNearPlane") )
                {
                    float nearPlane;
                    Log.w("Lepton", "***** setCameraNearPlane " + commandTokens[1] );
                    try
                    {
                        // A non-numeric near plane falls back to 0.
                        nearPlane = Float.parseFloat(commandTokens[1]);
                    }
                    catch( NumberFormatException e )
                    {
                        nearPlane = 0;
                    }
                    LeptonRenderer.setCameraNearPlane(nearPlane);
                }
                else if( commandTokens[0].equals("checkURIHandled") )
                {
                    checkURIHandled( commandTokens[1] );
                }
                else if( commandTokens[0].equals("persist") )
                {
                    Log.w("Lepton", "********** Called persist " + commandTokens[1] );
                    // persist is ignored once ScreenImageView.PAGE_TRANSITIONS_ENABLED_BY_UI is
                    // set. Otherwise it forces crossfade mode. Tokens 2 to 5 keep their current
                    // values when they are "undefined", but all five tokens must be present.
                    if( ScreenImageView.PAGE_TRANSITIONS_ENABLED_BY_UI )
                        return;
                    ScreenImageView.PAGE_TRANSITIONS = commandTokens[1].equals("true");
                    ScreenImageView.mode = ScreenImageView.PAGE_TRANSITIONS_MODE.CROSSFADE;
                    if( !commandTokens[2].equals("undefined") )
                        ScreenImageView.PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE = Float.parseFloat(commandTokens[2]);
                    if( !commandTokens[3].equals("undefined") )
                        ScreenImageView.PAGE_TRANSITIONS_ALPHA = Float.parseFloat(commandTokens[3]);
                    if( !commandTokens[4].equals("undefined") )
                        ScreenImageView.PAGE_TRANSITIONS_DURATION = Float.parseFloat(commandTokens[4]);
                    if( !commandTokens[5].equals("undefined") )
                        ScreenImageView.PAGE_TRANSITIONS_DELAY_TIME = Float.parseFloat(commandTokens[5]);
                }
                else if( commandTokens[0].equals("pageTransition") )
                {
                    Log.w("Lepton", "********** Called pageTransition " + commandTokens[1] + " " + commandTokens[0] );
                    ScreenImageView.PAGE_TRANSITIONS = commandTokens[1].equals("true");
                    ScreenImageView.PAGE_TRANSITIONS_REVERSIBLE = commandTokens[2].equals("true");
                    // Turning transitions off also hides the screen image view; that view change
                    // is posted to the UI thread.
                    if( !ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.screenImageView!=null )
                        Lepton.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                ScreenImageView.screenImageView.setVisibility(View.INVISIBLE);
                            }
                        });
                }
                else if( commandTokens[0].equals("pageTransitionMode") )
                {
                    Log.w("Lepton", "********** Called pageTransitionMode" );
                    ScreenImageView.setMode(commandTokens[1], commandTokens[2], commandTokens[3], commandTokens[4], commandTokens[5]);
                }
                else if( commandTokens[0].equals("pageTransitionTouch") )
                {
                    Log.w("Lepton", "********** Called pageTransitionTouch" );
                    ScreenImageView.setTouch(commandTokens[1], commandTokens[2]);
                }
                else if( commandTokens[0].equals("pageTransitionStart") )
                {
                    Log.w("Lepton", "********** Called pageTransitionStart" );
                    ScreenImageView.interruptDelay();
                }
                else if( commandTokens[0].equals("shadow") )
                {
                    // One flag sets both whether the floor shadow is enabled and whether it is
                    // visible.
                    Lepton.SHADOW_ENABLED = Lepton.SHADOW_VISIBLE = (commandTokens[1].equals("true"));
                    if( !Lepton.SHADOW_ENABLED )
                        Log.d("Lepton", "***** Floor shadow is disabled from the UI");
                }
                else if( commandTokens[0].equals("disablefloorcheck") )
                {
                    LeptonRenderer.FLOOR_CHECK_DISABLED = (commandTokens[1].equals("true"));
                }
                else if( commandTokens[0].equals("temporaryBrowser") )
                {
                    final String url = commandTokens[1];
                    // Token 1 is the URL and token 2 the regular expression that ends the
                    // temporary browser. As single tokens, neither may contain a space.
                    final String pattern = commandTokens[2];
                    thisUI.temporaryBrowser(url, pattern);
                }
                else if( commandTokens[0].equals("saveLocal") )
                {
                    // Everything after the "saveLocal " prefix is kept, so the storage text may
                    // contain spaces. LOCAL_STORAGE_SAVED is set only after the write succeeds.
                    WINDOW_LOCAL_STORAGE = command.substring( "saveLocal ".length() );
                    try
                    {
                        ContentManagerQS.write( ContentManagerQS.LOCAL_STORAGE_FILE, WINDOW_LOCAL_STORAGE.getBytes());
                        LOCAL_STORAGE_SAVED = true;
                    }
                    catch( Exception e )
                    {
                        System.err.println( e );
                    }
                }
                else if( commandTokens[0].equals("getLocal") )
                {
                    Log.d("Lepton", "******************************** getLocal" );
                    byte []localStorage = ContentManagerQS.loadFileBytes(ContentManagerQS.LOCAL_STORAGE_FILE);
                    String s;
                    // With no stored file, the page receives leptonLocalStorage(null).
                    if( localStorage == null )
                    {
                        s = "leptonLocalStorage(null);";
                        UI.execute( s );
                        Log.d("Lepton", "getLocal exec:" + s );
                    }
                    else
                    {
                        StringBuffer sb = new StringBuffer();
                        // Large storage is sent in pieces so that no single script gets too big.
                        // When j reaches the cutoff, the chars so far are sent with 'keep' and the
                        // cutoff moves on by 8000000. A 10,000,000-char text therefore sends
                        // 8,000,001 chars with 'keep', and the last 1,999,999 go with 'parse'
                        // below.
                        int cutoff = 8000000;
                        String text = new String( localStorage, "UTF-8" );
                        for( int j=0; j<text.length(); j++ ) {
                            sb = sb.append( text.charAt( j ) );
                            if( j>=cutoff )
                            {
                                UI.execute( "leptonLocalStorage('" + escapeForScript( sb.toString() ) + "','keep');" );
                                Log.d("Lepton", "getLocal exec:leptonLocalStorage(keep)" );

                                sb = new StringBuffer();
                                cutoff += 8000000;
                            }
                        }
                        s = "leptonLocalStorage('" + escapeForScript( sb.toString() ) + "','parse');";
                    }
                    UI.execute( s );
                    Log.d("Lepton", "getLocal exec:leptonLocalStorage(parse)" );
                }
                else if( commandTokens[0].equals("loadHTML") )
                {
                    // With page transitions on, the screen is captured on the UI thread before the
                    // new page starts loading.
                    if( ScreenImageView.PAGE_TRANSITIONS )
                        Lepton.activity.runOnUiThread( new Runnable() { public void run() { ScreenImageView.captureScreen(); } } );
                    thisUI.load( commandTokens[1] );
                }
                else if( commandTokens[0].equals("enableAR") )
                {
                    if( Lepton.TANGO_DEVICE )
                    {
                        // The AR helper object is created on first use.
                        if( Lepton.tango == null )
                            Lepton.tango = new LeptonTango2();
                        Lepton.tango.enable( commandTokens[1].equals("true") );
                    }
                    else if( Lepton.ARCORE_DEVICE )
                    {
                        Lepton.arcore.enable(commandTokens[1].equals("true"), commandTokens[2].equals("true"));
                    }
                }
                else if( commandTokens[0].equals("repositionAR") )
                {
                    if( Lepton.TANGO_DEVICE )
                        Lepton.tango.reposition();
                    if( Lepton.ARCORE_DEVICE )
                        if( commandTokens[1].equals("undefined") )
                            Lepton.arcore.reposition( null );
                        else
                            Lepton.arcore.reposition( commandTokens[1] );
                }
                else if( commandTokens[0].equals("deleteAR") )
                {
                    if( Lepton.ARCORE_DEVICE )
                        if( commandTokens[1].equals("undefined") )
                            Lepton.arcore.delete( null );
                        else
                            Lepton.arcore.delete( commandTokens[1] );
                }
                else if( commandTokens[0].equals("setScaleAR") )
                {
                    float value0 = Float.parseFloat( commandTokens[1] );
                    // The second value is optional: a missing or bad token is printed and leaves
                    // it 0.
                    float value1 = 0;
                    try {
                        value1 = Float.parseFloat(commandTokens[2]);
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                    if( Lepton.TANGO_DEVICE )
                        LeptonTango2.setScaleAR( value0, value1 );
                    if( Lepton.ARCORE_DEVICE )
                        Lepton.arcore.setScaleAR( value0, value1 );
                }
                else if( commandTokens[0].equals("screenshot") )
                {
                    // Only sets LeptonRenderer.CAPTURE_SCREENSHOT to 2 and returns.
                    LeptonRenderer.CAPTURE_SCREENSHOT = 2;
                }
                else if( commandTokens[0].equals("screenVideo") )
                {
                }
                else if( commandTokens[0].equals("displayPDF") )
                {
                    thisUI.displayPDF( commandTokens[1] );
                }
                else if( commandTokens[0].equals("gotoGallery") )
                {
                    VideoRecorder.gotoGallery();
                }
                else if( commandTokens[0].equals("enableVR") )
                {
                    // Token 2 "product" turns on product-tour mode. VR emulation is set up only
                    // when VR was not the starting point, the device is not Oculus, and Daydream
                    // emulation is allowed.
                    VR.PRODUCT_TOUR_MODE = commandTokens[2].equals("product");
                    Log.w("Lepton", "***** enableVR called VR.PRODUCT_TOUR_MODE="+VR.PRODUCT_TOUR_MODE
                    +" VR_Activity.STARTED_FROM="+VR_Activity.STARTED_FROM);
                    if( VR_Activity.STARTED_FROM != VR_Activity.StartedFrom.VR )
                    {
                        if( !Lepton.OCULUS_DEVICE && Lepton.EMULATE_VR_ON_DAYDREAM_DEVICE )
                            LeptonVREmulation.initialize();
                    }
                }
                else if( commandTokens[0].equals("activateVR") )
                {
                    Log.w("Lepton", "***** activateVR from UI");
                    // activateVR is ignored in AR mode, under VR emulation and on Oculus. Token 1
                    // is a flag, and token 2 is optional and passed as null when missing.
                    if( !Lepton.ARMode() && !LeptonRenderer.VR_EMULATION && !Lepton.OCULUS_DEVICE )
                        VR_Activity.activate(commandTokens[1].equals("true"), commandTokens.length>2? commandTokens[2] : null );
                }
                else if( commandTokens[0].equals("createVRImage") )
                {
                    LeptonVRImage.createVRImage( commandTokens );
                }
                else if( commandTokens[0].equals("deleteVRImage") )
                {
                    LeptonVRImage.deleteVRImage( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageAnchor") )
                {
                    LeptonVRImage.setVRImageAnchor( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageSensor") )
                {
                    LeptonVRImage.setVRImageSensor( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageActivity") )
                {
                    LeptonVRImage.setVRImageActivity( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageSizeDeg") )
                {
                    LeptonVRImage.setVRImageSizeDeg( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageEquiRect") )
                {
                    LeptonVRImage.setVRImageEquiRect( commandTokens );
                }
                else if( commandTokens[0].equals("setFog") )
                {
                    Fog.setFog( commandTokens[1].equals("true") ,
                            Float.parseFloat(commandTokens[2]) , Float.parseFloat(commandTokens[3]) ,
                            Float.parseFloat(commandTokens[4]) );
                }
                else if( commandTokens[0].equals("setVRImageDepthTest") )
                {
                    LeptonVRImage.setVRImageDepthTest( commandTokens );
                }
                else if( commandTokens[0].equals("createVRImageER") )
                {
                    LeptonVRImage.createVRImageER( commandTokens );
                }
                else if( commandTokens[0].equals("setVRImageMaterial") )
                {
                    LeptonVRImage.setVRImageMaterial( commandTokens );
                }
                else if( commandTokens[0].equals("pauseVideoTexture") )
                {
                    VideoTexture.pauseVideoTexture( commandTokens[1], commandTokens[2] );
                }
                else if( commandTokens[0].equals("setImageBG") )
                {
                    ImageBG.setImageBG( commandTokens[1], commandTokens[2] );
                }
                else if( commandTokens[0].equals("setImageBGUV") )
                {
                    ImageBG.setImageBGUV( commandTokens );
                }
                else if( commandTokens[0].equals("setVideoVolume") )
                {
                    VideoTexture.setVideoVolume( commandTokens[1], commandTokens[2] );
                }
                else if( commandTokens[0].equals("trackVRCamera") )
                {
                    // Under VR emulation the argument goes straight to LeptonView.trackCamera as a
                    // camera name. Otherwise it sets TRACK_VR_CAMERA, and an unknown value is
                    // reported as an error.
                    if( LeptonRenderer.VR_EMULATION )
                        LeptonView.trackCamera( commandTokens[1] );
                    else
                    {
                        if (commandTokens[1].equalsIgnoreCase("off"))
                            TRACK_VR_CAMERA = Tracking_VR_Camera.OFF;
                        else if (commandTokens[1].equalsIgnoreCase("on"))
                            TRACK_VR_CAMERA = Tracking_VR_Camera.ON;
                        else if (commandTokens[1].equalsIgnoreCase("once"))
                            TRACK_VR_CAMERA = Tracking_VR_Camera.ONCE;
                        else
                            printError("Invalid argument of lepton.trackVRCamera: " + commandTokens[1]);
                    }
                }
                else if( commandTokens[0].equals("setVRCameraPosition") )
                {
                    StereoRenderer.setVRCameraPosition(commandTokens);
                    // On a VR client or Oculus, a camera position ends the scene-loading phase
                    // begun by load, and default point lights are added when configured.
                    if( Lepton.VR_CLIENT || Lepton.OCULUS_DEVICE )
                    {
                        LOADING_VRCLIENT_SCENE = false;
                        if (Lepton.SET_DEFAULT_POINT_LIGHTS)
                            Lepton.activity.setDefaultPointLights();
                    }
                }
                else if( commandTokens[0].equals("getColladaTranslate") )
                {
                    LeptonObject.getColladaTranslate( commandTokens[1] ,  commandTokens[2] );
                }
                else if( commandTokens[0].equals("getColladaRotate") )
                {
                    LeptonObject.getColladaRotate( commandTokens[1] ,  commandTokens[2] );
                }
                else if( commandTokens[0].equals("getColladaScale") )
                {
                    LeptonObject.getColladaScale( commandTokens[1] ,  commandTokens[2] );
                }
                else if( commandTokens[0].equals("setColladaTranslate") )
                {
                    LeptonObject.setColladaTranslate( commandTokens );
                }
                else if( commandTokens[0].equals("incrColladaTranslate") )
                {
                    LeptonObject.incrColladaTranslate( commandTokens );
                }
                else if( commandTokens[0].equals("setColladaRotate") )
                {
                    LeptonObject.setColladaRotate( commandTokens );
                }
                else if( commandTokens[0].equals("incrColladaRotate") )
                {
                    LeptonObject.incrColladaRotate( commandTokens );
                }
                else if( commandTokens[0].equals("setColladaScale") )
                {
                    LeptonObject.setColladaScale( commandTokens );
                }
                else if( commandTokens[0].equals("multColladaScale") )
                {
                    LeptonObject.multColladaScale( commandTokens );
                }
                else if( commandTokens[0].equals("resetColladaTransforms") )
                {
                    LeptonObject.resetColladaTransforms( commandTokens[1] );
                }
                else if( commandTokens[0].equals("stopColladaAnimations") )
                {
                    LeptonObject.stopColladaAnimations( commandTokens[1] );
                }
                else if( commandTokens[0].equals("pauseColladaAnimations") )
                {
                    LeptonObject.pauseColladaAnimations( commandTokens[1] );
                }
                else if( commandTokens[0].equals("resumeColladaAnimations") )
                {
                    LeptonObject.resumeColladaAnimations( commandTokens[1] );
                }
                else if( commandTokens[0].equals("scanQR") )
                {
                    QRCode.scan();
                }
                else if( commandTokens[0].equals("test") )
                {
                    Bluetooth.test();
                }
                else if( commandTokens[0].equals("printVRImages") )
                {
                    LeptonVRImage.printVRImages( commandTokens[1].equals( "true" ) );
                }
                else if( commandTokens[0].equals("trace") )
                {
                    Log.w("Lepton", "Trace called" );
                    Lepton.trace();
                }
                else if( commandTokens[0].equals("time") )
                {
                    Log.d("Lepton", "UI.exec time="+(Lepton.getTimeMicros()-startTime ) );
                }
                else if( commandTokens[0].equals("send") )
                {
                    // send starts an echo round trip: the page is asked to send "echo" plus its
                    // performance.now() back through lepton.exec.
                    sendEchoTime = Lepton.getTimeMicros();
                    UI.execute("var msg = 'echo '+performance.now(); lepton.exec(msg)");
                    Log.w("Lepton", "Echo request sent at "+sendEchoTime );
                }
                else if( commandTokens[0].equals("echo") )
                {
                    long echoTime = Lepton.getTimeMicros();
                    // Only a VR client acts on the echo reply, by calling VR_Client.echoReply.
                    if( Lepton.VR_CLIENT )
                    {
                        Log.w("Lepton", "Echo response received");
                        VR_Client.echoReply();
                    }
                }
                else if( commandTokens[0].equals("addPointLight") )
                {
                    PointLights.addPointLight( commandTokens[1], commandTokens[2], commandTokens[3], commandTokens[4] );
                }
                else if( commandTokens[0].equals("setPointLights") )
                {
                    PointLights.setPointLights( commandTokens[1], commandTokens[2], commandTokens[3] );
                }
                else if( commandTokens[0].equals("setPointLitObjects") )
                {
                    PointLights.setPointLitObjects( commandTokens[1], commandTokens[2] );
                }
                else if( commandTokens[0].equals("setViewBox") )
                {
                    ViewBox.setViewBox( commandTokens );
                }
                else
                    printError("API function "+commandTokens[0]+" is not implemented");
            }
            catch( Exception e )
            {
                // Catches every handler failure, such as missing tokens or bad numbers, so one bad
                // command cannot stop the bridge.
                printError( "Exception "+e+" in "+commandTokens[0] );
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Prepares text for a single-quoted JavaScript literal. Backslashes are doubled first so that
     * the escapes added afterwards are not doubled again: it's becomes it\'s, and a line break
     * becomes \n.
     */
    private static String escapeForScript( String s )
    {
        return s.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }

    /**
     * Creates the shared WebView only the first time; later instances reuse it and only replace
     * thisUI and the context.
     */
    public UI( final Context context )
    {
        if( webView == null ) {
            webView = new LeptonWebView(context);
        }
        thisUI = this;
        this.context = context;
        Log.d("Lepton", "New UI view created");
    }

    /**
     * Swaps the shared WebView for a fresh one inside Lepton.views and sets firstCall on the
     * container. Nothing happens while Lepton.views is null.
     */
    public void recreateWebView()
    {
        final Context context = this.context;
        Log.w("Lepton", "******* recreateWebView() called");
        if( Lepton.views != null )
        {
            if( webView!=null) Lepton.views.removeView(webView.getWebView());
            if( ( webView = new LeptonWebView( context ) ) != null ) Lepton.views.addView(webView.getWebView());
            Log.w("Lepton", "******* recreateWebView() done");
            Lepton.views.firstCall = true;
        }
        else
            Log.w("Lepton", "******* recreateWebView() skipped");
    }

   /**
    * Returns true when the URL is handled natively (temporary browser finished, external app or
    * document viewer), and false to let the WebView load it.
    */
   public boolean shouldOverrideUrlLoading(View webView, String url)
    {
        Log.d("Lepton", "shouldOverrideUrlLoading "+url);
        // While a temporary browser is open, only a full regex match is intercepted. It restores
        // the main view, fires temporaryBrowserDone with the URL, and clears the pattern so that
        // later links get normal handling.
        if( pattern !=null )
        {
            boolean matches = Pattern.matches(pattern, url);
            if( matches )
            {
                temporaryBrowserHide("temporaryBrowserDone(" + url + ");");
                pattern = null;
                return true;
            }
            return false;
        }

        // In normal production mode, any non-file URL opens in another app, except on Oculus. In
        // viewer or INSTART mode, only URLs that are neither file: nor under
        // ContentManagerQS.BASE_URL leave.
        if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE)
        {
            if (!url.startsWith("file:") && Lepton.PRODUCTION && !Lepton.OCULUS_DEVICE)
            {
                viewInSeparateApp( url );
                return true;
            }
        }
        else
            if (!url.startsWith("file:") && !url.startsWith(ContentManagerQS.BASE_URL) && Lepton.PRODUCTION )
            {
                viewInSeparateApp( url );
                return true;
            }

        // The title is everything after the last "title=", URL-decoded, and the query string is
        // dropped. For example "docs/a.pdf?title=My%20Doc" becomes url "docs/a.pdf" with title "My
        // Doc".
        String title = null;
        int i = url.lastIndexOf( "?" );
        if( i!=-1 )
        {
            int j = url.lastIndexOf( "title=" );
            if( j!=-1 )
            {
                title = url.substring( j+"title=".length() );
                try
                {
                    title = URLDecoder.decode( title, "UTF-8" );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
            url = url.substring( 0, i );
        }
        Log.d("Lepton", "url="+url+" title="+title );

        // test and start viewer if appropriate
        boolean viewable = false;
        // The URL's extension is matched case-insensitively; a hit starts the viewer on a new
        // thread, because startCollateralViewer may block while it waits for a download.
        for( i=0; i<collateralExtensions.length; i+=2 )
        {
            if( url.toLowerCase().endsWith(collateralExtensions[i] ) )
            {
                String type = collateralExtensions[i+1];
                viewable = true;
                // start in another thread
                collateralViewerURL = url;
                collateralViewerTitle = title;
                collateralViewerType = type;
                new Thread( new Runnable()
                {
                    public void run()
                    {
                        startCollateralViewer( collateralViewerURL, collateralViewerTitle, collateralViewerType );
                    }
                }).start();
                break;
            }
        }
        if( viewable )
            return true;

        // For pages that the WebView will load itself, the screen is captured first when
        // transitions are on.
        if (ScreenImageView.PAGE_TRANSITIONS)
        {
            ScreenImageView.captureScreen();
        }

        return false;
    }

    /**
     * Copies a document into BASE_DIR/temp under a readable name and opens it with an ACTION_VIEW
     * intent through the FileProvider. The url gives the source path, type gives the MIME type,
     * and title gives the file name.
     */
    private void startCollateralViewer( String url, String title,String type )
    {
        if( Lepton.LEPTON_VIEWER )
        {
            TerminalError.showNonTerminal( "Warning!", "Lepton Viewer doesn't support collateral viewing");
            return;
        }

        String path;
        if( Lepton.INSTART_MODE )
        {
            // In INSTART mode the URL is mapped to a manifest path. An unknown path stops here; a
            // file still downloading is raised to high priority unless it is already loading.
            path = ContentManagerQS.urlToFilename( url );
            Log.d("Lepton", "Collateral viewer filepath=" + path + " type=" + type);
            ContentManagerFile fd = ContentManagerQS.thisContentManager.manifestHashtable.get(path);
            if( fd==null )
            {
                Log.e("Lepton", "CollateralViewer file not found: " + path );
                return;
            }
            if (!fd.loaded) {
                if( !fd.loading )
                    ContentManagerQS.thisContentManager.setHighPriority(path);
                InstartProgressbar.showLoading();
                TerminalError.showNonTerminal("Loading, please wait...", "");
                while(!fd.loaded) {
                    // Polls every 500 ms with a progress bar. For example, 250000 of 1000000 bytes
                    // shows 25 percent. This loop blocks its caller until the file is loaded.
                    float percent = (float) fd.fileLength / (float) fd.fileLengthFromManifest * 100f;
                    Log.d("Lepton", "Collateral loading percent=" + percent);
                    InstartProgressbar.setLoading(percent);
                    ContentManagerQS.waitms(500);
                }
                TerminalError.dismissWarning();
                InstartProgressbar.hideLoading();
            }
        }
        else
            path = url.substring( 7 ).substring( ContentManagerQS.APP_DIR.length()+1 );  //  exclude "file://" and the app directory
        File baseTemp = new File(ContentManagerQS.BASE_DIR, "temp");
        if( !baseTemp.exists() )
            baseTemp.mkdir();

        // Title characters other than letters, digits and whitespace become spaces; without a
        // title the name is "Document".
        Log.d("Lepton", "Collateral viewer path="+path+" type="+type );

        // extension map
        if( title!=null )
            title = sanitize( title );
        else
            title = "Document";
        // Adds the extension of each entry whose MIME type equals type, so application/pdf yields
        // a name ending in .pdf.
        for( int i=1; i<collateralExtensions.length; i+=2 )
            if( type.equals(collateralExtensions[i] ) )
            {
                title+="."+collateralExtensions[i-1];
            }
        File fin = new File(ContentManagerQS.APP_DIR, path );
        if( !fin.exists() )
            TerminalError.show( "File not found: "+path );
        File fout = new File( baseTemp, title );
        try
        {
            FileOutputStream fos = new FileOutputStream(fout.getAbsolutePath());
            FileInputStream fis = new FileInputStream(fin.getAbsolutePath());
            // Copies in chunks of up to 65536 bytes until read returns a negative count.
            for( ; ; )
            {
                int i = fis.read( buffer, 0, buffer.length );
                if( i<0 ) break;
                fos.write(buffer, 0, i);
            }
            fos.close();
            fis.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        if( !fout.exists() )
        {
            Log.e("Lepton", "File not created: " + fout.getAbsolutePath());
            return;
        }

        Log.e("Lepton", "File created: " + fout.getAbsolutePath());
        // The file is shared through a content URI, and the intent's read grant lets the viewer
        // app open it.
        Uri uri = FileProvider.getUriForFile(Lepton.context, Lepton.FILE_PROVIDER, fout );

        Log.e("Lepton", "CollateralViewer uri=" + uri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType( uri, type );

        try
        {
            List<ResolveInfo> list = Lepton.activity.getPackageManager().queryIntentActivities(intent, 0);
            Log.e("Lepton", "list size = " + list.size());
            // With no viewer, get(0) throws IndexOutOfBoundsException; it is caught below together
            // with ActivityNotFoundException and only logged.
            ResolveInfo resInfo = list.get(0);
            Log.e("Lepton", "ResolveInfo = " + resInfo.activityInfo);
            if( list.size()==1 && resInfo.activityInfo.toString().indexOf( "infraware.polarisoffice" )!=-1 )
            {
                polarisViewerUseCount++;
                if( polarisViewerUseCount==2 )
                    TerminalError.showNonTerminal("Warning", "If you have trouble viewing this document, please install Adobe Reader");
            }
            Lepton.activity.startActivity(intent);
        }
        catch( ActivityNotFoundException | IndexOutOfBoundsException e )
        {
            Log.e("Lepton", "No collateral Viewer for file: " + uri.toString());
        }
    }

    private void viewInSeparateApp( String url )
    {
        viewInSeparateApp( url, null );
    }

    /**
     * Opens the URL with ACTION_VIEW, adding a MIME type only when one is given. When no app can
     * handle it, the failure is only logged.
     */
    private void viewInSeparateApp( String url, String mimeType )
    {
        Uri uri = Uri.parse(url);
        Log.e("Lepton", "View In Separate App uri=" + uri.toString() + " scheme=" + uri.getScheme());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if( mimeType!=null )
            intent.setDataAndType( uri, mimeType );
        else
            intent.setData( uri );
        try
        {
            Lepton.activity.startActivity(intent);
        }
        catch( ActivityNotFoundException e )
        {
            Log.e("Lepton", "No Viewer available for URL: " + uri.toString());
        }
    }

    /**
     * Splits a mailto URL into recipient, subject, body, cc and bcc for an ACTION_SEND intent. For
     * "mailto:name?subject=Hi%20there&body=Line%2520one" it gives to "name", subject "Hi there"
     * and body "Line one".
     */
    private void mailTo( String url )
    {
        String prefix = "mailto:",body = "", to = "",subject = "",cc = "",bcc = "";
        url = url.substring( prefix.length() );

        int i = url.indexOf("?");
        if( i==-1 )
            to = url;
        else
        {
            to = url.substring( 0, i );
            url = url.substring( i+1 );

            boolean notFinal = true;
            while( notFinal )
            {
                String substr = url;
                i = url.indexOf("&");
                // The loop stops after the piece that follows the last '&'; each piece is matched
                // by its key prefix.
                notFinal = i>0;
                if( i!=-1 )
                {
                    substr = url.substring( 0, i );
                    url = url.substring(i + 1);
                    Log.w("Lepton", "body="+url);
                }
                if( substr.startsWith( "subject=" ) )
                {
                    subject = substr.substring( "subject=".length() );
                    try { subject = URLDecoder.decode( subject, "ASCII"); } catch( Exception e ) { System.err.println( e ); }
                }

                if( substr.startsWith( "body=" ) )
                {
                    body = substr.substring( "body=".length() );
                    try {
                        // The body is decoded twice, so "%2520" first becomes "%20" and then a
                        // space.
                        body = URLDecoder.decode( body, "ASCII");
                        body = URLDecoder.decode( body, "ASCII");
                        Log.w("Lepton", "mailedText="+body);
                    }
                    catch( Exception e )
                    {
                        System.err.println( e );
                    }
                }

                if( substr.startsWith( "cc=" ) )
                {
                    cc = substr.substring( "cc=".length() );
                    try { cc = URLDecoder.decode( cc, "ASCII"); } catch( Exception e ) { System.err.println( e ); }
                }

                if( substr.startsWith( "bcc=" ) )
                {
                    bcc = substr.substring( "bcc=".length() );
                    try { bcc = URLDecoder.decode( bcc, "ASCII"); } catch( Exception e ) { System.err.println( e ); }
                }

            }
        }
        String[] address = new String[] { to };
        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_EMAIL, address);
        // The body is passed as HTML and the intent type is text/html.
        it.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(body));
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        it.putExtra(android.content.Intent.EXTRA_CC, cc);
        it.putExtra(android.content.Intent.EXTRA_BCC, bcc);
        it.setType("text/html");
        Log.w("Lepton", "Start e-mail activity");
        Lepton.activity.startActivity(it);
    }

    /**
     * Replaces every char that is neither whitespace nor a letter or digit with a space; "Q3
     * Report/Final.v2" becomes "Q3 Report Final v2".
     */
    private String sanitize( String s )
    {
        StringBuffer sb = new StringBuffer( s );
        for( int j=0; j<sb.length(); j++ )
        {
            Character c = new Character( sb.charAt( j ) );
            if( !Character.isWhitespace( c ) && !Character.isLetterOrDigit( c ) )
                sb.setCharAt(j, ' ');
        }
        return sb.toString();
    }

    /**
     * Resolves the URL of a page and loads it in the shared WebView on the UI thread. In VR it may
     * switch to the VR index page, it chooses file or server addressing, and it hands local
     * storage across a change of origin.
     */
    public void load( final String url )
    {
        boolean vrModeOn = Lepton.OCULUS_DEVICE || VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR;
        String newURL;
        // In VR mode a URL ending in Lepton.INDEX_HTML loses its last ten chars (the length of
        // "index.html"), and Lepton.VRINDEX_HTML is appended.
        if (Lepton.VR_ENABLED && vrModeOn && url.endsWith(Lepton.INDEX_HTML) && !url.endsWith(Lepton.VRINDEX_HTML))
            newURL = url.substring(0, url.length()-"index.html".length()) + Lepton.VRINDEX_HTML;
        else newURL = url;
        // Outside VR_MENU_MODE, a missing VR index page shows a VR dialog and the load is
        // abandoned.
        if (vrModeOn && newURL.endsWith(Lepton.VRINDEX_HTML))
            if (!VR_Client.VR_MENU_MODE)
            {
                boolean vrIndexExists = ContentManagerQS.fileExists(newURL);
                Log.e("Lepton", "Check if file exists " + newURL + "  " + vrIndexExists);
                if (!vrIndexExists)
                {
                    LeptonVRDialog.createVRDialog(0, 0, 0, 1, 1, 1, Lepton.VRINDEX_HTML + " file not found", "Arial", 32);
                    return;
                }
            }

        urlToLoad = newURL;
        Log.w("Lepton", "***** urlToLoad=" + urlToLoad);

        // In test or INSTART mode the page comes from ContentManagerQS.BASE_URL. Otherwise a
        // relative URL such as "page2.html" becomes "file:" + APP_DIR + "/page2.html", and http or
        // https URLs are kept as they are.
        if( Lepton.TEST_WEBGL )
            urlToLoad = ContentManagerQS.BASE_URL+"/"+newURL;
        else
        if( Lepton.INSTART_MODE )
            urlToLoad = ContentManagerQS.BASE_URL+"/"+newURL;
        else
        if( !newURL.startsWith( "http://" ) && !newURL.startsWith( "https://" ) )
            urlToLoad = "file:" + ContentManagerQS.APP_DIR + "/" + newURL;

        final String pageURL = urlToLoad; // a later load may change urlToLoad before this one runs
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                double t = Lepton.getTime();
                String originURI = webView.getUrl();
                RESTORE_LOCAL_STORAGE = false;
                // Leaving a file: page in INSTART mode, or an http page in normal mode, counts as
                // a change of origin.
                if ((Lepton.INSTART_MODE && originURI != null && originURI.startsWith("file:")) ||
                        (!Lepton.INSTART_MODE && originURI != null && originURI.startsWith("http")))
                    {
                        RESTORE_LOCAL_STORAGE = true;
                        LOCAL_STORAGE_SAVED = false;
                    }
                Log.d("Lepton", "Load HTML: " + pageURL + " Switch Domain=" + RESTORE_LOCAL_STORAGE);
                loading = true;
                if ( RESTORE_LOCAL_STORAGE )
                {
                    Log.d("Lepton", "***** Send request to save local storage locally" );
                    UI.execute( "likeLocalStorage.saveLepton()" );
                }
                // Polls every 100 ms until saveLocal reports the save, but never beyond the 0.5
                // limit on elapsed Lepton.getTime(); after that the page loads anyway. This wait
                // runs on the UI thread.
                while ( RESTORE_LOCAL_STORAGE && !LOCAL_STORAGE_SAVED && Lepton.getTime()-t<0.5 )
                    try{ Thread.sleep(100); }
                    catch( Exception e )
                    {

                    }

                // A pending WebView recreation is done before loading, except in VR started from
                // the VR activity; the flag is cleared so it happens once.
                if (Lepton.RECREATE_WEBVIEW && !(VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR))
                {
                    recreateWebView();
                    Lepton.RECREATE_WEBVIEW = false;
                }
                webView.loadUrl(pageURL);
            }
        });
    }

    public static void execute( String script )
    {
        execute( script, false );
    }

    /**
     * Skips everything when a non-production build has Lepton.WEBGL_URL set. In single-interaction
     * mode a non-silent script waits in uiCommands for getCommands; otherwise it is posted to the
     * UI thread as its own Command. Without an activity the script is dropped.
     */
    public static void execute( String script, boolean isSilent )
    {
        if( !Lepton.PRODUCTION && Lepton.WEBGL_URL!=null )
            return;
        if( SINGLE_INTERACTION && !isSilent)
        {
            if( Lepton.activity!=null )
                uiCommands += script + ";";
        }
        else
        {
            if( Lepton.activity!=null )
            {
                Lepton.activity.runOnUiThread( new Command( script ) );
            }
        }
    }
    /**
     * Runnable that evaluates page JavaScript on the UI thread. The single commandExecutor
     * instance drains commandQueue instead of running its own command.
     */
    private static class Command implements Runnable, ValueCallback<String>
    {
        private String command;
        public Command( String command )
        {
            this.command = command;
        }
        public void run()
        {
            // Checked by identity: only commandExecutor drains the queue, in order, and several
            // getCommands calls made before it runs are all handled in one pass.
            if( this==commandExecutor )
            {
                while( !commandQueue.isEmpty() )
                {
                    String queued = commandQueue.remove( 0 );
                    if( queued!=null && UI.webView!=null )
                        UI.webView.evaluateJavascript( queued, null );
                }
                return;
            }
            if( command!=null && UI.webView!=null )
                UI.webView.evaluateJavascript( command, null);
        }

        /**
         * Takes a JSON-encoded evaluateJavascript result and passes it to the bridge. "null" or an
         * empty string ends here. Otherwise the surrounding quotes are stripped and \n and \" are
         * unescaped, so "\"\\nload a\"" becomes a newline followed by "load a".
         */
        @Override
        public void onReceiveValue( String s )
        {
            if( s.equals( "null" ) || s.equals( "\"\"" ) )
            {
                return;
            }
            if (s.startsWith("\""))
                s = s.substring(1, s.length() - 1);

            s = s.replace( "\\n", "\n" ).replace("\\\"","\"");
            UI.thisJSInterface.exec( s );
        }
    }

    /**
     * Sends all buffered single-interaction scripts to lepton.getCommands inside one double-quoted
     * string argument. The call is queued for commandExecutor on the UI thread, and the buffer is
     * cleared afterwards.
     */
    public static void getCommands()
    {
        String script = "lepton.getCommands(\"" + uiCommands + "\");";
        if( LOG_INTERACTIONS )
        {
            Log.w("Lepton", "********** getCommands executes " + script );
        }
        commandQueue.add( script );
        Lepton.activity.runOnUiThread( commandExecutor );
        uiCommands = "";
    }

    /**
     * Tells the page the view size, the screen diagonal and a model string with device capability
     * suffixes. It then fires sizeChanged and the version event, and injects the exec replacements
     * that the mode flags request.
     */
    public static void setSize()
    {
        closestW = LeptonRenderer.framebufferWidth;
        closestH = LeptonRenderer.framebufferHeight;

        if( USE_SCALED_DENSITY )
        {
            // Converts pixels to density-independent units with rounding: a 1440x2560 framebuffer
            // at scaledDensity 3.5 gives 411x731.
            closestW = (int)(closestW/Lepton.scaledDensity+0.5f);
            closestH = (int)(closestH/Lepton.scaledDensity+0.5f);
        }

        // Suffixes are appended in a fixed order, so an ARCore device with ARCore enabled reports
        // the device model followed by " Tango ARCore".
        String model = Build.MODEL;
        if( Lepton.TANGO_DEVICE || Lepton.ARCORE_DEVICE )
            model += " Tango";
        if( Lepton.VR_ENABLED &&
                ( Lepton.OCULUS_DEVICE || ( Lepton.DAYDREAM_DEVICE && (Lepton.ALLOW_DAYDREAM_DEVICE || VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR ) ) ) )
                model += " Daydream";
        if ( Lepton.ARCORE_ENABLED && Lepton.ARCORE_DEVICE )
            model += " ARCore";
        Log.e("Lepton", "**********************************************" );
        Log.e("Lepton", "* setSize(" +closestW+","+closestH+","+Lepton.SCREEN_DIAGONAL+",'"+model+"') *" );
        Log.e("Lepton", "**********************************************" );
        UI.execute("lepton.setSize("+closestW+","+closestH+","+Lepton.SCREEN_DIAGONAL+",'"+model +"')" );
        UI.fireEvent("sizeChanged");
        UI.fireEvent( "version("+Version.VERSION+")" );
        if( COMMAND_QUEUE_ON_REQUEST )
            UI.execute("lepton.androidCommandQueue=true;" );
        if( USE_WEBSOCKET && !Lepton.CONTAINERVR )
        {
            Log.w("Lepton", "Replace lepton.exec with\n" + replacementExec );
            UI.execute( replacementExec );
        }
        if( SINGLE_INTERACTION )
        {
            Log.w("Lepton", "Replace lepton.exec with\n" + replacementExecForSingleInteraction );
            // Sent silently, so the replacement runs at once rather than waiting in uiCommands.
            UI.execute( replacementExecForSingleInteraction, true );
        }
    }

    /**
     * Runs up to MAX_COMMANDS_PER_FRAME queued commands with postpone=false. Commands that are
     * parked again during loading are put back at the end of the queue and counted in the same
     * cap.
     */
    public static void execPostponed()
    {
        if( thisUI==null )
            return;

        // In VR only stereo pass 0 drains the queue, so commands do not run again on later stereo
        // passes.
        if( VR.ACTIVE && VR.stereoPass!=0 )
            return;
        synchronized( thisUI )
        {
            for( int j=0; j<MAX_COMMANDS_PER_FRAME; j++ )
            {
                final String command;
                // The list lock is held only while removing, so the bridge can keep adding while a
                // command runs.
                synchronized( postponedCommands )
                {
                    if( postponedCommands.size()==0 )
                        break;
                    command = postponedCommands.remove( 0 );
                }
                if( command==null )
                    break;
                thisJSInterface.exec( command, false );
            }
        }
    }

    /**
     * Decodes a base64 PDF from the page, writes it to TempPDF.pdf in the app directory and opens
     * it through the collateral viewer. A failed write is only logged before the viewer is tried.
     */
    private void displayPDF( String base64PDF )
    {
        byte []pdfBytes = Base64.decode( base64PDF, Base64.DEFAULT );
        try
        {
            ContentManagerQS.write( "TempPDF.pdf", pdfBytes );
        }
        catch( Exception e )
        {
            Log.e("Lepton", "Exception " + e);
        }
        startCollateralViewer( "file://" + ContentManagerQS.APP_DIR + "/TempPDF.pdf", null, "application/pdf" );
    }

    /**
     * Replaces the activity's content with a temporary WebView that loads the given URL, and arms
     * pattern so that shouldOverrideUrlLoading can spot the URL that ends it.
     */
    private void temporaryBrowser( final String HTML, String pattern )
    {
        UI.pattern = pattern;
        Lepton.activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                if( temporaryView==null ) {
                    temporaryView = new LeptonWebView(Lepton.views.getContext());
                    Log.d("Lepton", "temporaryView created");
                }
                Lepton.activity.setContentView(temporaryView);
                Log.d("Lepton", "Lepton.activity.setContentView called");

                Log.d("Lepton", "temporaryView brought to front load url=" + HTML);
                temporaryView.loadUrl( HTML );
                temporaryView.setVisibility( View.VISIBLE );
            }
        });
    }

    /**
     * Puts Lepton.views back as the activity content, fires the given event to the page and drops
     * the temporary WebView, all on the UI thread.
     */
    private void temporaryBrowserHide( String jsCommand )
    {
        final String command = jsCommand;
        Lepton.activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                Lepton.activity.setContentView(Lepton.views);
                fireEvent( command );
                temporaryView = null;
            }
        });
    }

    /**
     * Sends every hotspot's screen position and radius to the page in one script, then marks the
     * scene stable. For example, screenX 700 at scaledDensity 3.5 is reported as 200. Hidden
     * hotspots are sent as zeros with false.
     */
    public static void reportVisibleHotspots()
    {
        String script = "";
        if( UI.USE_SCALED_DENSITY )
            scaleX = scaleY = Lepton.scaledDensity;
        for (int j = 0; j < LeptonHotspot.hotspotCount; j++)
        {
            LeptonHotspot h = Lepton.hotspots.get(j);
            if (h.visible)
            {
                String label;
                label = h.hotspotID;
                script += "lepton.updateHotspot('" + label + "'," + h.screenX/scaleX + ',' + h.screenY/scaleY + "," + h.screenRadius/scaleX + ",true);\n";
            }
            else
                script += "lepton.updateHotspot('" + h.hotspotID + "'," + 0 + ',' + 0 + "," + 0 + ",false);\n";
        }
        execute( script );
        setSceneStable( true );
    }

    /**
     * Fires sceneStable on the change to stable. On the change to unstable it tells the page to
     * hide hotspots and fires sceneChanging. Repeating the same state sends nothing.
     */
    public static void setSceneStable( boolean newSceneStable )
    {
        if( newSceneStable!=sceneStable )
        {
            if( newSceneStable )
                fireEvent( "sceneStable" );
            else
                execute( "lepton.updateHotspots(false); lepton.fireEvent('sceneChanging');" );
            sceneStable = newSceneStable;
        }
    }

    /**
     * Event strings are not escaped. In single-interaction mode double quotes become single quotes
     * and the call uses single quotes, because getCommands wraps all scripts in one double-quoted
     * string.
     */
    public static void fireEvent( String event )
    {
        Log.e("Lepton", "fireEvent("+event+")" );
        if( Lepton.TEST_WEBGL )
        {
            Log.w("Lepton", "fireEvent "+event+" ignored");
            return;
        }
        if( SINGLE_INTERACTION )
            execute( "lepton.fireEvent('"+event.replace( "\"", "'" )+"');" );
        else
            execute( "lepton.fireEvent(\""+event+"\");" );
    }

    /**
     * Also logs the text, which is placed unescaped inside double quotes.
     */
    public static void jsError( String event )
    {
        Log.w("Lepton", "jsError("+event+")" );
        execute( "console.error(\""+event+"\");" );
    }

    /**
     * Stores the variable. With scene-state tracing, it also queues a script that copies the value
     * into lepton.sceneState for postGlobalVar. The notify argument is not read.
     */
    public static void setGlobalVar( String name, String value, boolean notify )
    {
        String script = null;
        if( LeptonScript.TRACE_SCENE_STATE )
            script = "void(lepton.sceneState['"+name+"']='"+value+"');";
        if( LeptonScript.TRACE_SCENE_STATE )
            globalVarsString.append( script );
        globalVarsNotify = true;
        GLOBAL_VAR.put( name, value );
    }

    /**
     * Sends the collected scene-state script in one execute, then fires sceneStateChange and
     * empties the buffer. It needs clearGlobalVar to have run first, because the buffer starts
     * null.
     */
    public static void postGlobalVar()
    {
        if( LeptonScript.TRACE_SCENE_STATE && !globalVarsString.toString().equals("") )
        {
            execute( globalVarsString.toString() );
            if( globalVarsNotify )
                fireEvent( "sceneStateChange" );
            globalVarsString.delete( 0, globalVarsString.length() );
        }
    }

    /**
     * Also creates the scene-state buffer, which setGlobalVar and postGlobalVar need when tracing
     * is on.
     */
    public static void clearGlobalVar()
    {
        GLOBAL_VAR.clear();
        globalVarsString = new StringBuffer( 1024 );
        globalVarsNotify = false;
    }

    /**
     * Tests every script's preconditions and sends all results to lepton.preconditions in one
     * script. In MULTI_SCRIPT mode it walks LeptonScript.scriptsArray; otherwise it walks the
     * model's script table.
     */
    public static void passPreconditions()
    {
        double t=Lepton.getTime();
        if( LeptonScript.MULTI_SCRIPT )
        {
            int n = LeptonScript.scriptsArray.length;
            for (int j = 0; j < n; j++) {
                LeptonScript script = LeptonScript.scriptsArray[j];
                precondBuffer.append( ( "lepton.preconditions['" + script.scriptID + "'] = " + script.testPreconditions()+";" ) );
            }
        }
        else
        {
            String scriptID;
            Enumeration<String> e = Lepton.MODEL.scripts.keys();
            while (e.hasMoreElements())
            {
                scriptID = e.nextElement();
                LeptonScript script = Lepton.MODEL.scripts.get( scriptID );
                precondBuffer.append( ( "lepton.preconditions['" + scriptID + "'] = " + script.testPreconditions()+";" ) );
            }
        }
        execute( precondBuffer .toString() );
        precondBuffer.delete(0, precondBuffer.length());
        Log.w("Lepton", "passPreconditions time="+(Lepton.getTime()-t));
    }

    public static void postSceneChange()
    {
        fireEvent( "sceneStateChange" );
    }

    /**
     * Posts one segment's progress to the page and fires liveUpdate, then blocks, polling every 16
     * ms, until the UI-thread runnable clears postLiveSegment. The lock keeps one segment in
     * flight, so the two shared fields are not overwritten midway.
     */
    public static synchronized void postLiveSegment( String segmentHash, float percentComplete  )
    {
        postLiveSegment = segmentHash;
        postPercent = percentComplete;

        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                execute( "lepton.liveSegmentStatus['"+postLiveSegment+"']="+postPercent+";" );
                fireEvent("liveUpdate(" + postLiveSegment+")");
                postLiveSegment = null;
            }
        });

        // wait until the UI thread has posted the segment
        while( postLiveSegment != null )
            ContentManagerQS.waitms(16);
    }

    static private String postLiveSegment;
    private static float postPercent;

    /**
     * Null until clearGlobalVar creates it.
     */
    private static StringBuffer globalVarsString;
    private static boolean globalVarsNotify;

    private static void checkURIHandled( String schemes )
    {
        String []schemeList = schemes.split( "," );
        String handled = "";
        for( int j=0; j<schemeList.length; j++ )
        {
            String uri = schemeList[j] + "://" + Lepton.INDEX_HTML;
            if( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) )
                    .resolveActivity( Lepton.activity.getPackageManager() ) != null )
            {
                if( handled.equals( "" ) )
                    handled = schemeList[j];
                else
                    handled += " " + schemeList[j];
            }
        }
        String event = "handledURIs(" + handled + ")";
        Log.w("Lepton", schemes + "\n" + event );
        fireEvent( event );
    }

    /**
     * Looks among plain-text ACTION_SEND targets for the requested network: "twitter" must match
     * one exact activity class name, and "facebook" any activity name containing that word. The
     * first match is launched explicitly with message, a space, then url. With no match nothing
     * happens.
     */
    private static void social( String network, String url, String message )
    {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");

        it.putExtra(Intent.EXTRA_TEXT, message + " " + url);
        PackageManager pm = Lepton.activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(it, 0);
        for (final ResolveInfo app : activityList)
        {
            Log.e("Lepton", app.activityInfo.name);
            if ((network.equals("twitter") && "com.twitter.android.PostActivity".equals(app.activityInfo.name))
            || (network.equals("facebook") && app.activityInfo.name.contains("facebook")))
            {

                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                it.addCategory(Intent.CATEGORY_LAUNCHER);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                it.setComponent(name);
                Lepton.activity.startActivity(it);
                break;
            }
        }
    }

    /**
     * Recomputes engine flags from GLOBAL_PROPERTIES, each with its default when the property is
     * missing. Pass null to skip the VR property groups. The script-tracing flags change only
     * while a model exists, and shaders are reloaded then too.
     */
    public static void getDefaultProperties( String []optionalList )
    {
        LeptonMaterial.SCENE_UNLIT = getBooleanProp( "scene-unlit", LeptonRenderer.DEFAULT_SCENE_UNLIT );
        Log.w("Lepton", "LeptonMaterial.SCENE_UNLIT="+LeptonMaterial.SCENE_UNLIT );
        LeptonScript.MULTI_SCRIPT = getBooleanProp("multi-script", false);
        TouchController.HANDLE_TOUCH_ON_ANIMATION = getBooleanProp("handle-touch-on-animation", false);
        LeptonScript.VIEW_TRANSITION_FROM_CURRENT = getBooleanProp("view-transition-from-current", false);
        Lepton.CONSISTENT_Z = getBooleanProp("consistent-z", Lepton.CONSISTENT_Z_DEFAULT) ;
        LeptonScript.TRACE_CURRENT_TIME_MODE = getBooleanProp("get-current-script-time", false);
        LeptonObject.RENDER_FADED_AS_ALPHA = getBooleanProp("render-fading-as-alpha", false);
        // On-demand texture loading is on when the limit property is above 0, or always on a VR
        // client.
        LeptonTexture.ON_DEMAND_TEXTURE_LOADING = getIntProp("on-demand-textures-limit-mpels", 0)>0 || Lepton.VR_CLIENT;
        Log.w("Lepton", "LeptonTexture.ON_DEMAND_TEXTURE_LOADING="+LeptonTexture.ON_DEMAND_TEXTURE_LOADING );
        Lepton.TELEPORT_ANYWHERE = getBooleanProp("teleport-anywhere", Lepton.VR_CLIENT);
        // Teleport-anywhere is always false outside a VR client, whatever the property says.
        if( !Lepton.VR_CLIENT )
            Lepton.TELEPORT_ANYWHERE=false;
        else
            Log.w("Lepton", "Lepton.TELEPORT_ANYWHERE="+Lepton.TELEPORT_ANYWHERE );

        if( Lepton.MODEL !=null )
        {
            LeptonScript.TRACE_PRECONDITIONS = getBooleanProp("get-preconditions", !Lepton.MODEL.COLLADA);
            LeptonScript.TRACE_SCENE_STATE = getBooleanProp("get-scene-state", !Lepton.MODEL.COLLADA);
        }
        LeptonView.getViewProperties();
        if( Lepton.VR_ENABLED && optionalList !=null )
        {
            // Only token 1 is searched for the group names; for setProperties that is the first
            // space-separated piece of the JSON.
            if (optionalList[1].indexOf("vr-hotspot") != -1) LeptonHotspot.getHotspotsProperties();
            if (optionalList[1].indexOf("vr-gradient") != -1) Gradient.getGradientProperties();
            if (optionalList[1].indexOf("laserbeam") != -1) VR_Controller.getLaserBeamProperties();
        }
        LeptonRenderer.SHOW_VRCLIENT_DISPLAY = getBooleanProp("show-vrclient-display", false);
        OculusQuestJNI.B_BUTTON_ELEVATES_CAMERA = getBooleanProp("b-button", false);
        if( Lepton.MODEL!=null )
            Shaders.loadProperProgram();
    }

    /**
     * Only the exact string "true" counts, so "TRUE" or "1" read as false.
     */
    public static boolean getBooleanProp( String prop, boolean defaultValue )
    {
        String value = GLOBAL_PROPERTIES.get(prop);
        if( value==null )
            return defaultValue;
        return value.equals( "true" );
    }

    /**
     * A missing or non-numeric value returns defaultValue.
     */
    public static float getFloatProp( String prop, float defaultValue )
    {
        try
        {
            String value = GLOBAL_PROPERTIES.get(prop);
            if( value == null )
                return defaultValue;
            return Float.parseFloat( value );
        }
        catch( Exception e )
        {
            return defaultValue;
        }
    }

    /**
     * A missing or non-integer value, such as "2.5", returns defaultValue.
     */
    public static int getIntProp( String prop, int defaultValue )
    {
        try
        {
            String value = GLOBAL_PROPERTIES.get(prop);
            if( value==null )
                return defaultValue;
            return Integer.parseInt( value );
        }
        catch( Exception e )
        {
            return defaultValue;
        }
    }

    public static String getStringProp( String prop, String defaultValue )
    {
        String value = GLOBAL_PROPERTIES.get(prop);
        if( value==null )
            return defaultValue;
        return value;
    }

    /**
     * Tells the page which share networks are installed: "facebook|twitter" for both, "twitter" or
     * "facebook" for one, and an empty string for neither.
     */
    public static void sendSocial()
    {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        PackageManager pm = Lepton.activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(it, 0);
        boolean hasTwitter = false, hasFacebook = false;
        for (final ResolveInfo app : activityList)
        {
            if ("com.twitter.android.PostActivity".equals(app.activityInfo.name))
                hasTwitter = true;
            if (app.activityInfo.name.contains("facebook"))
                hasFacebook = true;
        }
        String networks = "facebook";
        if (hasTwitter && hasFacebook) networks = "facebook|twitter";
        else if (hasTwitter) networks = "twitter";
        else if (!hasFacebook) networks = "";
        fireEvent("social('" + networks + "')");
    }

    /**
     * Defines lepton.setVRImageLayer in the page so that it builds "setVRImageLayer <id> <layer>"
     * and sends it through lepton.exec.
     */
    public static void makeAPatch()
    {
        String patch = "    if ( lepton ) lepton.setVRImageLayer = function( imageID, layer )\n" +
                "    {\n" +
                "        var command = \"setVRImageLayer \"+imageID+\" \"+layer;\n" +
                "        lepton.exec(command);\n" +
                "    }\n" +
                "\n";
        Log.w("Lepton", patch );
        execute( patch );
    }

    /**
     * Always logs the error. It also writes it to the page console unless the device is Oculus, a
     * VR client and Bluetooth-enabled all at once.
     */
    public static void printError( String error )
    {
        Log.e("Lepton", error );
        if( !Lepton.OCULUS_DEVICE || !Lepton.VR_CLIENT || !Lepton.BLUETOOTH_ENABLED )
            execute("console.error('"+error+"')",true);
    }

    /**
     * Last size computed by setSize.
     */
    private static int closestW;
    private static int closestH;

    /**
     * Scripts from getCommands waiting for commandExecutor on the UI thread; Vector's own locking
     * covers the two threads.
     */
    private static Vector< String> commandQueue = new Vector< String>();
    /**
     * Identity marker: Command.run drains commandQueue only when it is this instance.
     */
    private static Command commandExecutor = new Command( "" );
}
