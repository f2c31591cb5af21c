/*
 * Runs the app's main activity and holds, as static fields, the flags, counters, matrices and
 * shared objects that the rest of the program reads and writes. onCreate works out how the
 * activity was started (launcher, VR activity or a custom link), settles the content base URL,
 * measures the display, and builds a Panel holding the renderer and the UI web view. It then
 * detects AR and VR hardware, sets shader preprocessor values, and either loads a page or starts
 * the ContentManagerQS service. The lifecycle callbacks pause and resume the renderer, web view,
 * audio, video and AR sessions in step. A short-lived killer thread, started from onStop and
 * cancelled from onDestroy, ends the process after a link-started session is left.
 */
package com.brivorio.android.lepton;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

/**
 * Runnable supplies the killer thread's body in run(); SurfaceHolder.Callback forwards surface
 * events to the native `oculus` object when one was created in onCreate.
 */
public class Lepton extends Activity implements Runnable, SurfaceHolder.Callback
{
    public static final String TAG = "Lepton";
    public static final boolean SUPPORT_RAW_GEOMETRY = true;
    /**
     * Set in onCreate to the application context of this activity, or of VR_Activity in VR-only
     * mode; null until the first onCreate runs.
     */
    public static Context context; // global
    /**
     * When null, showInContainerVR and showMenuInContainerVR log the message and drop it instead
     * of sending it.
     */
    public static WebSocket currentWebSocket;

    public static boolean INSTART_ENABLED = Version.VERSION_10_OR_Later;
    public static boolean INSTART_MODE = false;
    public static boolean LEPTON_VIEWER = false;
    public static boolean LEPTONVR;
    public static final int FILECHOOSER_RESULTCODE = 1;

    public static boolean BLUETOOTH_ENABLED;
    public static boolean PRELOAD;
    public static boolean VR_ENABLED;
    public static boolean VR_ACTIVE;
    public static boolean hasBeenStartedByCustomURL;
    public static boolean hasBeenStartedByCustomURL_QA;

    // rendering statistics
    public static int TRI_COUNT;
    public static int ALPHA_TRI_COUNT;
    public static int REFL_TRI_COUNT;
    public static int BATCH_COUNT;
    public static int ALPHA_BATCH_COUNT;
    public static int ALPHA_SORT_COUNT;
    public static int VRIMAGE_COUNT;

    public static boolean CONSISTENT_Z;
    public static boolean CONSISTENT_Z_DEFAULT;
    public static boolean DETECT_HOTSPOTS;
    public static boolean IGNORE_LIVE_SEGMENTS;
    public static boolean KEEP_ALL_MODELS_IN_MEMORY;
    public static boolean REAL_OCCLUSION;

    public static float FLOOR_MIN_X;
    public static float FLOOR_MIN_Y;
    public static float FLOOR_MIN_Z;
    public static float FLOOR_MAX_X;
    public static float FLOOR_MAX_Y;
    public static float FLOOR_MAX_Z;
    public static float GLOBAL_MIN_Z;
    public static float GLOBAL_MAX_Z;

    public static String INIT_SCRIPT_NAME;
    public static String WEBGL_URL;
    public static LeptonHotspot TRACK_HOTSPOT;

    public static ValueCallback<Uri> uploadMessage = null;

    public static boolean PROGRESSIVE_TEXTURES = Version.VERSION_10_OR_Later;
    /**
     * Volatile because it is read and written from more than one thread; writes are seen by other
     * threads without locking.
     */
    public static volatile int IS_PROGRESSIVE_UPDATE = 0;

    public static boolean LOADING_PROGRESSBAR = false;
    public static boolean KEEP_GZIPPED = Version.VERSION_10_OR_Later;
    public static boolean KEEP_GZIPPED_IN_PAR = Version.VERSION_10_OR_Later;
    /**
     * Takes KEEP_GZIPPED's value at class initialisation, since it is declared after it; a later
     * change to KEEP_GZIPPED does not carry over to this field.
     */
    public static boolean KEEP_GZIPPED_ASTC = KEEP_GZIPPED;
    public static boolean USE_CTFC = false;

    public static boolean PRINT_EXTENSIONS = false;

    public static boolean CONTAINERVR = false;
    public static boolean TEST_WEBGL = false;

    public static boolean ACTUAL_MD5 = true;

    public static boolean CAN_HAVE_DYNAMIC_URL = true;

    public static boolean USE_SOCIAL_NETWORKS = false;

    public static LeptonScript RUNNING = null;

    /**
     * Because this is true, the static block below overrides many of the defaults declared in this
     * class when the class loads.
     */
    public static boolean PRODUCTION = true;

    public static boolean LANDSCAPE_ONLY = false;
    public static boolean PORTRAIT_ONLY = false;

    public static boolean FORCE_USE_PRIMARY_MANIFEST = false;
    public static boolean TRACE = false;

    public static int RENDERMODE = 1;

    /**
     * Points at the most recently created instance; each onCreate overwrites it, so static helpers
     * act on the newest activity.
     */
    public static Lepton activity;

    public static boolean USE_COMPRESSED_TEXTURES = true;

    public static boolean USE_ETC_COMPRESSION = false;

    public static boolean USE_ASTC_COMPRESSION = false;

    public static boolean SUPPORTED_COMPRESSION_DETERMINED = false;

    public static boolean USE_ALPHA_SORT = true;   //Alpha triangles sorted to distance from camera
    public static boolean RENDER_ALPHA_ONLY = false;
    public static boolean RENDER_OPAQUE_ONLY = false;

    public static boolean RENDER_EHL = true;

    public static boolean RENDER_FOR_DIGGER = false;

    public static boolean USE_GRADIENT = true;

    public static boolean USE_BACK_BUTTON_TO_TOGGLE_XXX = false;

    //extra variables for experiments
    public static boolean XXX = false;
    public static boolean hasBeenStartedByCustomURL_LeptonQA = false;

    public static boolean BENCHMARKING = false;

    // Show frames per second
    public static boolean SHOW_FPS = true;

    //macro for visualizing/debugging hotspots
    public static boolean VISUALIZE_HOTSPOTS = false;
    public static boolean VR_HOTSPOTS_VISIBLE = true;
    public static boolean VISUALIZE_RENDERED_HOTSPOTS = false;

    //Clears depth buffer after rendering gradient images.
    public static boolean CLEAR_DEPTH_ON_GRAD = true;

    //Simulation of loading of new content
    public static boolean SIMULATE_CONTENT_CHANGES = false;

    //MD5 intentionally erroneous file
    public static boolean SIMULATE_ERRONEOUS_FILES = false;

    //Simulation of testing with throttled bandwidth of 3G
    public static boolean SIMULATE_3G = false;

    /**
     * The static block replaces this list with null while PRODUCTION is true, so code reading it
     * must allow for null.
     */
    public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD = new Vector<String>();

    public static boolean DETECT_FAKE_ALPHA = true;

    public static boolean ACCU_MEASURE = true;
    public static boolean USE_ISLIT_UNIFORM = true;
    public static boolean DIFFUSE_IN_LIGHTMAP = true;

    // offscreen model culling
    public static boolean OM_CULL = true;

    public static boolean SPHERICAL_NORMALS = false; // for productions always false.

    public static boolean ALPHA_UNSORTED_ALWAYS = false;


    public static String APP_NAME = "LeptonQA";
    public static String FILENAME_FROM_URL;

    public static boolean DXT_SUPPORTED = false;
    public static boolean ETC_SUPPORTED = false;
    public static boolean PVR_SUPPORTED = false;
    public static boolean ASTC_ENABLED = true;
    public static boolean ASTC_SUPPORTED = false;

    public static String UUID = null;

    public static UI ui = null;
    public static LeptonRenderer renderer = null;
    public static Panel views = null;
    public static int REFLECTED_LIGHTMAP = 1;

    /**
     * Multiply degrees by this to get radians, e.g. 90 * DEG_TO_RAD ≈ 1.5708.
     */
    public static float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static LeptonModel MODEL = null;
    public static LeptonObject SCENE = null;

    public static float currAspectScale;
    public static float canvasWidth, canvasHeight;
    public static float scaledDensity = 1.0f;

    public static int xdpi;

    public static float ambientLightIntensity;
    public static double CURRENT_TIME, LAST_TIME;
    public static double CAMERA_MOTION_LAST_TIME;

    public static boolean POINT_LIGHTS_ENABLED = false;
    public static boolean POINT_LIGHTS_AUTO    = false;

    /**
     * Each array holds a 4x4 matrix as 16 floats, the layout OpenGL ES expects.
     */
    public static float[] MODELVIEW_MATRIX = new float[16];
    public static float[] MODELVIEW_MATRIX_ORIG = new float[16];
    public static float[] PROJECTION_MATRIX = new float[16];

    public static boolean isCullFaceEnabled = false;

    public static ArrayList<LeptonHotspot> hotspots = new ArrayList<LeptonHotspot>();

    /**
     * Filled from the web view in onDestroy and read in the next onCreate, so a recreated activity
     * can reload the page it was showing.
     */
    public static String loadedWebPageURL = null;
    public static boolean gotURL;

    public static boolean dirtyMinY = false;

    public static boolean TELEPORT_ANYWHERE = true; // global
    public static boolean HAS_BEEN_RECREATED_AFTER_UPDATE = false;


    /**
     * Set true at the end of onDestroy and reset to false in onCreate.
     */
    private static boolean HAS_BEEN_DESTROYED = false;
    public static boolean handleBackButtonInUI = false;

    public static boolean RUNNING_IN_BACKGROUND = false;
    public static boolean RECREATE_WEBVIEW = true;

    /**
     * Static, so it survives activity recreation inside the same process; onCreate compares the
     * new display shape against it.
     */
    public static boolean LAST_ORIENTATION_LANDSCAPE;

    /**
     * Time in seconds from getTime() at the last onDestroy, used to tell a quick recreation from a
     * fresh start.
     */
    private static double DESTROY_TIME;
    /**
     * True only when the display shape changed and the activity was recreated less than one second
     * after it was destroyed; it keeps the existing UI alive across such a restart.
     */
    private static boolean ORIENTATION_CHANGED;

    public static boolean NEXUS_7_2013 = false;
    public static boolean KINDLE_FIRE = false;

    public static ViewGroup kindleView = null;

    public static boolean POST_PROC_SHADERS = true;

    /**
     * Holds the text "Landscape" or "Portrait"; getURLFromURI writes it and setRequiredOrientation
     * reads it back in LeptonQA builds.
     */
    private static String LEPTONQA_ORIENTATION_FILE = "$$$orientation.txt";

    public static String BASE_DIR;

    public static LeptonTangoInt tango;
    public static LeptonARCore arcore;
    /**
     * Holds Display.getRotation(), a Surface.ROTATION_* value, refreshed by setAndroidOrientation
     * on resume and on display changes.
     */
    public static int tangoAndroidRotation;

    /**
     * Physical screen diagonal in inches, truncated to one decimal place in onCreate;
     * isAndroidPhone and checkForSpecialDevices test it.
     */
    public static float SCREEN_DIAGONAL;

    /**
     * Set in onCreate to SDK_INT > 19; chooses the theme applied at the end of onCreate.
     */
    public static boolean ANDROID_5 = false;

    public static GL10 gl;

    public static int COMMON_VERTEX_BUFFER_INDEX;

    public static volatile boolean SERVICE_STARTED=false;

    public static volatile boolean KILL_AFTER_RELOAD = true;

    public static boolean SHADOW_ENABLED = true;
    public static boolean SHADOW_VISIBLE = true;
    public static boolean REFLECTION_ENABLED = true;
    public static boolean REFLECTION_VISIBLE = true;

    public static float thetaShadowIncrement;
    public static float phiShadowIncrement;

    public static float REFLECTION_ANGLE_THRESHOLD = 5f;

    public static boolean TANGO_2_ENABLED = false;
    public static boolean TANGO_DEVICE = false;
    public static boolean ARCORE_ENABLED = false;
    public static boolean ARCORE_DEVICE = false;
    /**
     * Atomic so one thread can set it and another can test and clear it without locking.
     */
    public static AtomicBoolean TANGO_FRAME_UPDATED = new AtomicBoolean(false);
    public static String FILE_PROVIDER = "";

    public static boolean DAYDREAM_DEVICE=false;
    public static boolean ALLOW_DAYDREAM_DEVICE=false;
    public static boolean EMULATE_VR_ON_DAYDREAM_DEVICE=false;
    /**
     * Static and only ever set true, so activateVR schedules VR activation at most once per
     * process.
     */
    private static boolean ACTIVATE_VR_THREAD_STARTED = false;
    public static boolean POLARIS = false;

    public static int TEST_CASE = 0;
    public static ImageBG imageBG=null;
    public static boolean VR_CLIENT = false;
    public static String INDEX_HTML="index.html";
    public static String VRINDEX_HTML="vrindex.html";
    public static String CDN_FOR_VRSERVER = "";

    public static boolean SET_DEFAULT_POINT_LIGHTS=false;

    public static OculusQuestJNI oculus=null;
    /**
     * Set by startKillerThread and cleared by onDestroy; the killer thread checks it after its
     * delay, so a destroy inside that window cancels the kill.
     */
    private static boolean killTheApp;
    public SurfaceView oculusView;
    public static boolean OCULUS_DEVICE = false;
    public static boolean WEB_SERVER = false;
    public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN=true;
    /**
     * The static block overrides this 0.5 with 1 because PRODUCTION is true.
     */
    public static float CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES=0.5f;

    /**
     * Taken from VR_Activity's activity when started from VR, otherwise from this activity; used
     * for package lookups in onCreate and checkForSpecialDevices.
     */
    private PackageManager packageManager;

    static {
        // Runs once when the class loads, after the field initialisers above, and forces the
        // release values no matter what the declarations say.
        if (PRODUCTION) {
            ACTUAL_MD5 = true;
            FORCE_USE_PRIMARY_MANIFEST = false;
            TRACE = false;

            USE_COMPRESSED_TEXTURES = true;
            USE_ETC_COMPRESSION = false;
            USE_ASTC_COMPRESSION = false;

            USE_ALPHA_SORT = true;
            RENDER_ALPHA_ONLY = false;
            RENDER_OPAQUE_ONLY = false;
            RENDER_EHL =  true;

            USE_GRADIENT = true;
            USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
            XXX = false;

            BENCHMARKING = false;
            SHOW_FPS = true;
            VISUALIZE_HOTSPOTS = false;
            VR_HOTSPOTS_VISIBLE = true;

            CLEAR_DEPTH_ON_GRAD = true;
            SIMULATE_CONTENT_CHANGES = false;
            // This leaves the field null for the whole process while PRODUCTION stays true.
            SIMULATE_ERROR_ON_DOWNLOAD = null;
            DETECT_FAKE_ALPHA = true;
            DIFFUSE_IN_LIGHTMAP = true;
            USE_ISLIT_UNIFORM = true;
            OM_CULL = true;
            SPHERICAL_NORMALS = false;
            SIMULATE_3G = false;

            DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN=true;
            CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES=1f;

            TEST_WEBGL = false;

            SHADOW_ENABLED = true;
            SHADOW_VISIBLE = true;
            REFLECTION_ENABLED = true;
            REFLECTION_VISIBLE = true;

            ALPHA_UNSORTED_ALWAYS = false;
        }
    }




    /**
     * The order matters: launch source and BASE_URL are settled first, then display metrics, then
     * views, then device checks that read SCREEN_DIAGONAL, then content loading. Several early
     * returns (version mismatch, CONTAINERVR, VR_ONLY_MODE) leave the later steps undone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onCreate             *");
        Log.d(TAG, "*************************************");

        Log.d(TAG, "VR_Activity.STARTED_FROM=" + VR_Activity.STARTED_FROM+" this="+this);

        // Records the first launch source once; later onCreate calls keep whatever was stored
        // before.
        if(VR_Activity.INITIALLY_STARTED_FROM==VR_Activity.StartedFrom.UNKNOWN)
            VR_Activity.INITIALLY_STARTED_FROM=VR_Activity.StartedFrom.ANDROID;

        // Asks for both Bluetooth permissions and coarse location together under request code 9,
        // and also prompts to switch Bluetooth on; onActivityResult ignores the result code 0 used
        // here.
        if (BLUETOOTH_ENABLED || Lepton.CONTAINERVR) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Permission ACCESS_COARSE_LOCATION not granted, request permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION}, 9);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            } else
                Log.w(TAG, "Permission ACCESS_COARSE_LOCATION granted");
        }

        // A launch from the VR activity always turns VR on, whatever VR_ENABLED held before.
        if(VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.VR){
            Lepton.VR_ENABLED=true;
        }

        if(VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.UNKNOWN)
            VR_Activity.STARTED_FROM= VR_Activity.StartedFrom.ANDROID;

        Log.d(TAG, "VR_Activity.STARTED_FROM=" + VR_Activity.STARTED_FROM);


        // Reset on every creation; other code sets it once the service is running.
        SERVICE_STARTED=false;

        if(VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.VR)
            packageManager = VR_Activity.activity.getPackageManager();
        else
            packageManager = getPackageManager();

        // super.onCreate is skipped only when INITIALLY_STARTED_FROM was set elsewhere to
        // something other than ANDROID, since the check above turns UNKNOWN into ANDROID.
        if(VR_Activity.INITIALLY_STARTED_FROM==VR_Activity.StartedFrom.ANDROID)
            super.onCreate(savedInstanceState);

        // True only for one exact manufacturer and model pair read from Build.
        OCULUS_DEVICE = (android.os.Build.MANUFACTURER.equals("Oculus") && android.os.Build.MODEL.equals("Quest"));

        // On that device, or when started from VR, the limit on how often incremental updates are
        // checked is lifted.
        if(OCULUS_DEVICE || VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.VR)
            DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = false;

        if (ContentManagerQS.BASE_URL != null && ContentManagerQS.BASE_URL.startsWith("http://") && ContentManagerQS.BASE_URL.indexOf("10.10.0") == -1 && ContentManagerQS.BASE_URL.indexOf("192.168.1.178") == -1) {
            ContentManagerQS.BASE_URL = "https://" + ContentManagerQS.BASE_URL.substring(7);
            Log.e(TAG, "**** http BASE_URL converted to https");
        }

        // The cloud URL captures BASE_URL before any value saved from an earlier run or link is
        // restored, so onResume can later tell whether a different URL is in use.
        ContentManagerQS.BASE_CLOUD_URL = ContentManagerQS.BASE_URL;


        if(!VR_Activity.VR_ONLY_MODE) {
            context = getApplicationContext();
            ContentManagerQS.setContext(context);
        }
        else {
            context = VR_Activity.activity.getApplicationContext();
            ContentManagerQS.setContext(context);
        }

        Lepton.activity = this;

        ContentManagerQS.setCurrentDir();

        // Cached VR files are dropped on each creation with VR on, so nothing from an earlier
        // session is reused.
        if (Lepton.VR_ENABLED)
            VR_FileCache.clear();

        // Link parsing and window set-up only apply when this activity owns a real window.
        if(!VR_Activity.VR_ONLY_MODE) {
            gotURL = getURLFromURI();

            if(!KINDLE_FIRE)
                requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Relaxes StrictMode for this thread so disk and network calls made on the main thread are
        // not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        PackageInfo pInfo;
        try {

            // In VR-only mode the package name comes from VR_Activity's activity, matching the
            // PackageManager picked above.
            pInfo=VR_Activity.VR_ONLY_MODE? packageManager.getPackageInfo(VR_Activity.activity.getPackageName(), 0) : packageManager.getPackageInfo(getPackageName(), 0);

            POLARIS = android.os.Build.MODEL.equals("polaris");

            String verName = pInfo.versionName;

            // A null versionName is accepted as a match; any other mismatch with Version.VERSION
            // shows a build error dialog and ends onCreate early.
            if (verName == null || verName.equals(Version.VERSION)) {
                Log.d(TAG, "*****************************************************");
                Log.d(TAG, "* Lepton started. Version " + Version.VERSION + " Application " + APP_NAME);
                Log.d(TAG, "* Manufacturer/Device:  " + android.os.Build.MANUFACTURER + "/" + Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT);
                Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
                Log.d(TAG, "* Serial No.:  " + Build.SERIAL);

                // For VR on that device, outside CONTAINERVR, the native library is loaded and a
                // bare SurfaceView becomes the content view; this activity then receives its
                // surface callbacks and forwards them to `oculus`.
                if(VR_ENABLED && android.os.Build.MANUFACTURER.equals("Oculus") && android.os.Build.MODEL.equals("Quest") && !Lepton.CONTAINERVR) {
                    Log.w(TAG, "********** Load Library OculusQuestJNI");

                    try {
                        System.loadLibrary("OculusQuestJNI");
                        Log.w(TAG, "********** OculusQuestJNI.so Library Loaded");
                    } catch (UnsatisfiedLinkError e) {
                        Log.w(TAG, "********** OculusQuestJNI.so Library Not Loaded. UnsatisfiedLinkError");
                        Log.e(TAG, e.getMessage());
                    }

                    oculusView = new SurfaceView(this);
                    Log.w(TAG, "********** onCreate SurfaceView created");
                    setContentView(oculusView);

                    Log.w(TAG, "********** onCreate setContentView");
                    oculusView.getHolder().addCallback(this);
                    Log.w(TAG, "********** onCreate addCalback");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    oculus = new OculusQuestJNI(this);

                    oculus.create();
                }

                // Display metrics are read only when this activity has its own window; VR-only
                // mode just assumes landscape.
                if(!VR_Activity.VR_ONLY_MODE) {

                    Log.d(TAG, "* Screen size: " + activity.getWindowManager().getDefaultDisplay().getWidth() + "x" + activity.getWindowManager().getDefaultDisplay().getHeight());

                    // Set when the model string matches and the shorter screen side is at least
                    // 1000 pixels.
                    if (android.os.Build.MODEL.equals("Nexus 7") && Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight()) >= 1000) {
                        NEXUS_7_2013 = true;
                    }

                    ANDROID_5 = Build.VERSION.SDK_INT > 19;

                    DisplayMetrics dm = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Each side in inches is truncated to tenths: 1080 px at 420 dpi gives 2.571,
                    // times 10 is 25.71, cast to 25, so 2.5; 2340 px gives 5.5; sqrt(2.5² + 5.5²)
                    // = 6.04, stored as 6.0.
                    double x = (int) (dm.widthPixels / dm.xdpi * 10.0f) / 10.0;
                    double y = (int) (dm.heightPixels / dm.ydpi * 10.0f) / 10.0;
                    SCREEN_DIAGONAL = ((int) ((float) Math.sqrt(x * x + y * y) * 10.0f)) / 10.0f;

                    Log.d(TAG, "Screen diagonal is " + SCREEN_DIAGONAL + " inches x=" + x + " y=" + y);

                    canvasWidth = dm.widthPixels;
                    Log.d(TAG, "Width =" + Lepton.canvasWidth+ " xdpi="+dm.xdpi);
                    canvasHeight = dm.heightPixels;
                    Log.d(TAG, "Height =" + Lepton.canvasHeight + " ydpi="+dm.ydpi);

                    scaledDensity = dm.scaledDensity;
                    Log.d(TAG, "Scaled Density =" + Lepton.scaledDensity);

                    xdpi =dm.densityDpi;

                    // The debuggable flag is only logged; nothing else reads it.
                    boolean profiling = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    Log.d(TAG, "Is debuggable =" + profiling);
                    Log.d(TAG, "Display Refresh Rate =" + (int) (activity.getWindowManager().getDefaultDisplay().getRefreshRate() + 0.5f));

                    boolean orientLandscape = dm.widthPixels > dm.heightPixels;
                    Log.e(TAG, " orientLandscape=" + orientLandscape + " LAST_ORIENTATION_LANDSCAPE=" + LAST_ORIENTATION_LANDSCAPE + " getTime()=" + getTime() + " DESTROY_TIME=" + DESTROY_TIME);

                    // Example: the last destroy was 0.4 s ago and the display went from portrait
                    // to landscape, so this is true and the existing UI is kept; after 1.2 s it
                    // would be false.
                    ORIENTATION_CHANGED = orientLandscape != LAST_ORIENTATION_LANDSCAPE && getTime() - DESTROY_TIME < 1.0;
                    LAST_ORIENTATION_LANDSCAPE = orientLandscape;
                }
                else{
                    LAST_ORIENTATION_LANDSCAPE = true;
                }
            } else {
                Log.d(TAG, "****************************************************");
                Log.d(TAG, "* Version in manifest:" +verName+" In source code:"+Version.VERSION);
                Log.d(TAG, "* Device:  " + android.os.Build.MANUFACTURER + "/" + Build.MODEL+" SDK: "+ android.os.Build.VERSION.SDK_INT);
                Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
                Log.d(TAG, "****************************************************");
                // Stores the message so the dialog shown by ContentManagerQS can display it.
                ContentManagerQS.DOWNLOAD_MESSAGE = "* Build error: Version in manifest:" +verName+" In source code:"+Version.VERSION+" *";
                Log.e(TAG, ContentManagerQS.DOWNLOAD_MESSAGE);
                ContentManagerQS.showDialog();
                return;
            }
        } catch (Exception e) {
            // Any exception here, such as a failed package lookup, is only printed; onCreate then
            // goes on with default values.
            e.printStackTrace();
        }

        // AR is switched off for non-phones, VR-only mode and the OCULUS_DEVICE case; isARAllowed
        // reads SCREEN_DIAGONAL computed above.
        if(!isARAllowed()){
            ARCORE_ENABLED = false;
        }

        Log.d(TAG, "Lepton.context=" + context);

        // After a QA link, the BASE_URL set by getURLFromURI is written to the URL file so later
        // launches pick it up; otherwise a previously saved URL replaces BASE_URL unless this is a
        // VR client.
        if(hasBeenStartedByCustomURL_QA){
            ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
            ContentManagerQS.saveBASE_URL();
        }else{
            if (!VR_CLIENT) {
                byte[] b = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
                Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + (b != null));

                if (b != null) {
                    ContentManagerQS.BASE_URL = new String(b);
                    Log.d(TAG, "BASE_URL restored from LEPTONQA_URL_FILE=" + ContentManagerQS.BASE_URL);
                }
            }
        }

        Log.d(TAG, "BASE_CLOUD_URL = " + ContentManagerQS.BASE_CLOUD_URL + "\nBASE_URL=" + ContentManagerQS.BASE_URL);

        // CONTAINERVR never builds the renderer, panel or UI.
        if(CONTAINERVR)
            return;

        // Chooses one of three view set-ups: KINDLE_FIRE uses the renderer as content view, the
        // `oculus` case builds renderer and UI with no Panel, and the default builds a Panel
        // holding renderer and web view.
        boolean CREATE_UI = false;
        if(Lepton.KINDLE_FIRE){
            renderer = new LeptonRenderer(this);
            setContentView(renderer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // A new UI is made when none exists or when this is not a quick orientation restart;
            // otherwise the old UI and its web view are reused.
            CREATE_UI = (ui == null || !ORIENTATION_CHANGED);
            addKindleWebView(CREATE_UI);
            if (CREATE_UI)
                ui = new UI(this);

        }else if (Lepton.oculus != null) {
             renderer = new LeptonRenderer(context);
            Log.w(TAG, "***** Renderer created for Oculus");
             ui = new UI(context);
            Log.w(TAG, "***** UI created for Oculus");
             CREATE_UI = true;
        }else{
            // Detaching the old panel's children first matters because an Android view can have
            // only one parent, and the web view may be added to the new panel below.
            if(views!=null)
                views.removeAllViews();
            views = new Panel(context);

            if(!VR_Activity.VR_ONLY_MODE)
                setContentView(views);

            // Flags the next frame as the first one drawn by the new renderer.
            LeptonRenderer.firstDraw = true;
            renderer = new LeptonRenderer(context);
            views.addView(renderer);

            CREATE_UI = (ui == null || !ORIENTATION_CHANGED);

            if (CREATE_UI)
                ui = new UI(context);

            // When the web view is not recreated, the existing one is added to the new panel;
            // requestLayout then makes Panel.onLayout size all children.
            if(!VR_Activity.VR_ONLY_MODE) {
                if (!RECREATE_WEBVIEW)
                    views.addView(UI.webView.getWebView());

                views.requestLayout();
            }
         }

        // Runs after the metrics above, as it reads SCREEN_DIAGONAL.
        checkForSpecialDevices();

        // Loads a minimal HTML page into the web view right away when PRELOAD is set.
        if(PRELOAD){
            Log.d(TAG, "Empty page loaded");
            UI.webView.loadData("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "  <body bgcolor=#ff0000><div id=\"body\">\n" +
                    "  </div></body>\n" +
                    "</html>", "text/html", null);

        }

        // Each boolean flag is passed to the shader preprocessor as 1 or 0; NORMALIZE_NORMALS is 1
        // only for one device model string.
        Shaders.setPreprocessorVariable("FILTERS", 0);
        Shaders.setPreprocessorVariable("DUDV", 0);
        Shaders.setPreprocessorVariable("REFLECTED_LIGHTMAP", REFLECTED_LIGHTMAP);
        Shaders.setPreprocessorVariable("USE_ISLIT_UNIFORM", Lepton.USE_ISLIT_UNIFORM ? 1 : 0);
        Shaders.setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP", Lepton.DIFFUSE_IN_LIGHTMAP ? 1 : 0);
        Shaders.setPreprocessorVariable("ACCU_MEASURE", Lepton.ACCU_MEASURE ? 1 : 0);
        Shaders.setPreprocessorVariable("NORMALIZE_NORMALS", android.os.Build.MODEL.equals("Nexus 10") ? 1 : 0);
        Shaders.setPreprocessorVariable("GRADIENT", 0);
        Shaders.setPreprocessorVariable("FOG", 0);
        Shaders.setPreprocessorVariable("ISLIT", LeptonMaterial.SCENE_UNLIT ? 0 : 1);

        HAS_BEEN_DESTROYED=false;

        // Three paths: the viewer loads its last page or the base index page, the normal app loads
        // content through ContentManagerQS, and LEPTONVR opens the Bluetooth VR menu.
        if (LEPTON_VIEWER) {
            Log.d(TAG, "***** LeptonViewer loads " + ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);

            if (Lepton.loadedWebPageURL != null) {
                ui.load(Lepton.loadedWebPageURL);
            } else {
                ui.load(ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);
            }
        }else if(!LEPTONVR) {

            LiveSegments.load();
            Log.e(TAG, "***** LOAD from URL: " + FILENAME_FROM_URL);
            // With no running content manager, or after a custom-link start, the ContentManagerQS
            // service is started, from VR_Activity's activity in VR-only mode.
            if (ContentManagerQS.thisContentManager == null || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA) {
                Log.e(TAG, "NO CM service");
                if(!VR_Activity.VR_ONLY_MODE)
                    startService(new Intent(this, ContentManagerQS.class));
                else {
                    Intent cmService = new Intent(VR_Activity.activity, ContentManagerQS.class);
                    VR_Activity.activity.startService(cmService);
                }
            } else {
                String loadUrl = null;

                // FILENAME_FROM_URL is used once and then cleared, so a later recreation falls
                // back to the saved page URL instead.
                if (FILENAME_FROM_URL != null) {
                    loadUrl = new String(FILENAME_FROM_URL);

                    FILENAME_FROM_URL = null;
                } else if (Lepton.loadedWebPageURL != null) {
                    // keep only the part of the url starting at "product"
                    loadUrl = Lepton.loadedWebPageURL;
                    // Keeps the tail from the last "product": ".../x/product/a.html" becomes
                    // "product/a.html"; without that word the full URL is kept.
                    int index = loadUrl.lastIndexOf("product");

                    if (index != -1)
                        loadUrl = loadUrl.substring(index);
                }

                Log.e(TAG, "***** Try to reload url="+loadUrl);

                // Java binds && tighter than ||, so the index page loads when CREATE_UI is true,
                // or when this is LeptonQA with a null BASE_URL.
                if (loadUrl != null && hasBeenStartedByCustomURL) {
                    ui.load(loadUrl);
                } else if (CREATE_UI || isLeptonQA() && ContentManagerQS.BASE_URL==null) {
                    ContentManagerQS.loadIndexHtml(false);
                }
            }
        }else{
            Log.w(TAG, "ContentManagerQS.thisContentManager=" + ContentManagerQS.thisContentManager);
            Bluetooth.leptonVRMenu();
         }


        // Orientation, theme and display listener need this activity's own window, so VR-only mode
        // stops here.
        if(VR_Activity.VR_ONLY_MODE)
            return;

        setRequiredOrientation();

        if (Lepton.ANDROID_5) {
            setTheme(android.R.style.Theme_Light_Panel);
        } else {
            setTheme(android.R.style.Theme_DeviceDefault);
        }

        // On AR devices the stored display rotation is refreshed each time the display changes.
        if (TANGO_DEVICE || ARCORE_DEVICE) {
            DisplayManager manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (manager != null) {
                Log.d(TAG, "DisplayManager registers DisplayListener");
                manager.registerDisplayListener(new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        // Locks on the listener object itself, so two change callbacks cannot
                        // update the rotation at the same time.
                        synchronized (this) {
                            setAndroidOrientation();
                        }
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                    }
                }, null);
            }
        }

        Log.d(TAG, "*************************************");
        Log.d(TAG, "*  onCreate ended VR_ENABLED="+VR_ENABLED+" *");
        Log.d(TAG, "*************************************");

        // These cases must run from VR; when not started from VR the activity finishes and
        // terminate() ends the process.
        if(POLARIS || VR_Activity.VR_ONLY_MODE){
            if(VR_Activity.STARTED_FROM!= VR_Activity.StartedFrom.VR){
                finish();
                terminate();
                Log.w(TAG, "*********************** Activity terminated ***************************************");
            }

            VR_Activity.STARTED_FROM= VR_Activity.StartedFrom.VR;
            // Evaluates to false, since STARTED_FROM was set to VR on the line before.
            VR_Activity.MAIN_ACTIVITY_STARTED=VR_Activity.STARTED_FROM!= VR_Activity.StartedFrom.VR;
        }

        if(VR_ENABLED)
            activateVR();
    }

    /**
     * Schedules VR_Activity.activate about one second later on the main thread, only when started
     * from VR and not already scheduled; VR-only mode returns at once.
     */
    private void activateVR(){
        if(VR_Activity.VR_ONLY_MODE){
            Log.e(TAG, "********** Don't activate VR again");
            return;
        }

        Log.e(TAG, "********** VR_Activity.STARTED_FROM="+VR_Activity.STARTED_FROM+" polaris="+POLARIS);

        if(VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.VR){
            if(!ACTIVATE_VR_THREAD_STARTED){
                ACTIVATE_VR_THREAD_STARTED = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                    // The Handler is created inside runOnUiThread, so it is bound to the main
                    // looper and the delayed call runs there.
                    new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                Log.d(TAG, "*************************************");
                                Log.d(TAG, "*  onCreate activates VR            *");
                                Log.d(TAG, "*************************************");
                                VR_Activity.activate(true, null);
                            }

                        }, 1000);
                    }
                });
            }
        }
    }
    /**
     * Screens with a diagonal under 7 inches go through device detection: the `oculus` case,
     * otherwise VR only for OCULUS_DEVICE or VR-only mode, then the Tango and ARCore checks.
     * Camera permission is requested under code 7 when either AR kind is found, and
     * onRequestPermissionsResult then creates the ARCore session. Panel.onLayout calls this again,
     * so it can run many times.
     */
    private void checkForSpecialDevices(){

        if (SCREEN_DIAGONAL<7) {

            Log.w(TAG,"***** checkForSpecialDevices() 2");

            if (oculus != null) {
                OCULUS_DEVICE = true;
            }else {
                // Any other phone has VR turned off here, and the AR checks below run only when
                // DAYDREAM_DEVICE stays false.
                if(OCULUS_DEVICE || VR_Activity.VR_ONLY_MODE) {
                    DAYDREAM_DEVICE=true;
                }else
                    VR_ENABLED = false;

                if(!DAYDREAM_DEVICE) {
                    boolean arSdkDevPreview = false;

                    try {
                        // A missing AR package throws NameNotFoundException, which is ignored and
                        // leaves the preview flag false.
                        PackageInfo info = packageManager.getPackageInfo("com.google.tango", 0);
                        arSdkDevPreview = info.versionName.indexOf("ar-sdk-dev-preview") != -1;
                        Log.d(TAG, "* Tango:  " + info.versionName + " " + info.versionCode);

                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Tango is probed only when the installed package has no preview marker in its
                    // version name and the model is not "polaris"; a Tango device disables ARCore.
                    if (!arSdkDevPreview && !Build.MODEL.equals("polaris"))
                        TANGO_DEVICE = LeptonTango2.isTangoDevice();
                    if(TANGO_DEVICE){
                        ARCORE_ENABLED = false;
                    }
                }

                // ARCore is switched off at API level 23 and below.
                if ( Build.VERSION.SDK_INT <= 23) // ARCore requires API level 24 or later
                    ARCORE_ENABLED=false;

                if(ARCORE_ENABLED && !DAYDREAM_DEVICE){
                 ARCORE_DEVICE = LeptonARCore.isSupported();
                }
            }
        
        if(TANGO_DEVICE) {
            TANGO_2_ENABLED = true;
        }

        try {
            Log.w(TAG,"***** Request permissions");

            if(TANGO_DEVICE || ARCORE_DEVICE)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE }, 7);
        } catch (Exception e) {
            System.err.println(e);
        }
        catch(NoSuchMethodError e) {
            System.err.println(e);
        }

        }
    }
    /**
     * The VR view currently shown in the panel, or null.
     */
    private VR vrview;

    /**
     * The runnable reads the field vrview when it runs, not the argument: a non-null view is added
     * on top of the panel and shown, a null one removes the previous view's GVR view. Nothing
     * happens unless VR_ENABLED is set.
     */
    public void setVRView(final VR away){

        final VR previous = vrview;
        vrview = away;

        if(Lepton.VR_ENABLED) {
            Lepton.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(vrview!=null) {
                        Log.w(TAG, "VR view added");
                        views.addView(vrview.getGvrView());
                        vrview.getGvrView().bringToFront();
                        Lepton.views.requestLayout();

                        vrview.getGvrView().setVisibility(View.VISIBLE);
                     }else if(previous!=null)
                     views.removeView(previous.getGvrView());
                }
            });
        }
    }

    /**
     * Empty here; subclasses supply the behaviour.
     */
    public void requestVideoRecordingPermission(int videoID) {
        //to be overridden
    }

    /**
     * Camera results decide ARCore: granted creates the session once, denied clears ARCORE_DEVICE.
     * Any other denied permission ends the app unless CONTAINERVR; location denial shows a VR
     * dialog first and terminates four seconds later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
            for (int i = 0; i < grantResults.length; i++) {
                Log.w(TAG, "Permission "+permissions[i]+" = " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));

                if(permissions[i].equals(Manifest.permission.CAMERA)){
                    if(ARCORE_DEVICE){
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(arcore==null){
                                arcore = new LeptonARCore();
                                Log.w(TAG, "ARCore created "+arcore);
                            }
                        }else
                            ARCORE_DEVICE = false;
                    }

                }else {
                    if(!CONTAINERVR&&grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            // The dialog text is shown before the delayed terminate so the user
                            // can read why the app closes.
                            LeptonVRDialog.createVRDialog(0f, 0f, 0f, 1f, 0f, 0f,
                                    "Location (Bluetooth) access is required", "Arial", 28);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            Log.e(TAG, "***** Application has been terminated as the user denied neccessary permissions 0");
                                            activity.terminate();
                                        }

                                    }, 4000);
                                }
                            });
                         }else {
                            Log.e(TAG, "***** Application has been terminated as the user denied neccessary permissions 1");
                            terminate();
                         }
                    }else {
                        Log.w(TAG, "onRequestPermissions");
                    }
                }
            }
    }

    /**
     * Rounds the diagonal to whole inches before comparing: 7.4 rounds to 7, so 6.99 < 7 and it
     * counts as a phone; 7.5 rounds to 8, so 7.99 fails. VR-only mode always counts as a phone,
     * CONTAINERVR never does.
     */
    public static boolean isAndroidPhone(){
        if(CONTAINERVR) return false;

        float diagonal = Math.round(SCREEN_DIAGONAL)-0.01f;
    return diagonal<7f || VR_Activity.VR_ONLY_MODE;
     }

    /**
     * AR needs a phone outside VR-only mode and not OCULUS_DEVICE.
     */
    public static boolean isARAllowed() {
        return isAndroidPhone() && !VR_Activity.VR_ONLY_MODE && !OCULUS_DEVICE;
    }

    /**
     * Precedence: OCULUS_DEVICE forces landscape; LeptonQA follows the saved orientation file and
     * leaves orientation as it is when no file exists; then PORTRAIT_ONLY, LANDSCAPE_ONLY, and
     * finally portrait for phones and landscape otherwise.
     */
    public void setRequiredOrientation(){
        if(OCULUS_DEVICE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        if(Lepton.isLeptonQA()){
            byte[] o = ContentManagerQS.loadFileBytes(LEPTONQA_ORIENTATION_FILE);

            if(o==null)
                return;


            String ori = new String(o);

            Log.e(TAG, "setRequestedOrientation ori file="+ori);

            // Any file content other than exactly "Landscape" gives portrait.
            if(ori.equals("Landscape"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(PORTRAIT_ONLY)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(LANDSCAPE_ONLY)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            if(isAndroidPhone())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Returns null when the activity has no meta-data, the key is missing, or lookup fails; a
     * non-String value makes the cast throw, which the catch also turns into null.
     */
    private String getMetaData(String key){
        String value=null;
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle!=null)
                value=(String) aBundle.get(key);
            else
                Log.e(TAG, "metaData is null. Unable to get meta data for "+key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Saves the page URL and destroy time for the next onCreate, stops the renderer except on
     * OCULUS_DEVICE, and drops the panel.
     */
    @Override
    public void onDestroy(){

        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onDestroy            *");
        Log.d(TAG, "*************************************");

        if (UI.webView != null) {
            Lepton.loadedWebPageURL = UI.webView.getUrl();
        }

        Log.d(TAG, "onDestroy loadedWebPageURL=" + Lepton.loadedWebPageURL);

        // The renderer is left running on OCULUS_DEVICE, matching onPause and onResume, which also
        // skip it there.
        if(Lepton.renderer != null) {
            if (!OCULUS_DEVICE)
            Lepton.renderer.stop();
        }

        if (views != null) {
            views.removeAllViews();
            views = null;
        }

        LoadingIndicator.hide();
		
        HAS_BEEN_DESTROYED=true;

        super.onDestroy();

        // Cancels a kill scheduled by onStop if it has not fired yet, so a destroy inside that
        // half second keeps the process alive.
        killTheApp = false;
        TerminalError.dismiss();

        // Read by the next onCreate to decide whether a display change counts as a quick
        // orientation restart.
        DESTROY_TIME = getTime();

        if (Lepton.VR_ENABLED && oculus!=null)
            oculus.destroy();
    }

    /**
     * VR rendering on OCULUS_DEVICE returns early and keeps everything. Otherwise a link-started
     * session schedules the process kill.
     */
    @Override
    public void onStop() {

        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onStop               *");
        Log.d(TAG, "*************************************");

        super.onStop();
        if(Lepton.VR_ENABLED&&LeptonRenderer.RENDERING_FOR_VR&&Lepton.OCULUS_DEVICE)
            return;
        // For this model with no model loaded, the panel's children are removed; onRestart
        // rebuilds them under the same test.
        if (Build.MODEL.equals("Nexus 7")&&renderer != null && MODEL == null) {
            views.removeAllViews();
        }

        if(KILL_AFTER_RELOAD&&(hasBeenStartedByCustomURL||hasBeenStartedByCustomURL_QA||hasBeenStartedByCustomURL_LeptonQA))
            startKillerThread();

        TerminalError.dismissAll();
    }

    /**
     * Set when onPause returns early so the matching onResume also skips its work.
     */
    private boolean ON_PAUSE_IGNORED = false;

    /**
     * Returns early while an AR session is running and the video recorder has sent the user to the
     * gallery or is asking again for a permission, so the AR session survives. Otherwise it pauses
     * web view, renderer, audio, video and AR in turn.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onPause              *");
        Log.d(TAG, "*************************************");

        if(Lepton.TANGO_2_ENABLED && tango!=null && (VideoRecorder.WENT_TO_GALLERY || VideoRecorder.RE_ASK_FOR_PERMISSION)){
            super.onPause();
            ON_PAUSE_IGNORED=true;
            Log.w(TAG, "onPause event ignored");
            return;
        }

        if(TRACE)
            Debug.stopMethodTracing();

        // The UI gets the event before the web view itself is paused.
        com.brivorio.android.lepton.UI.fireEvent("goingBackground");

        if(ui!=null)
            UI.webView.onPause();

        if(renderer != null) {
            if (!OCULUS_DEVICE)
                renderer.onPause();
        }

        AudioPlayers.pauseAll();

        // RUNNING_IN_BACKGROUND is left false on OCULUS_DEVICE.
        if(!OCULUS_DEVICE)
            RUNNING_IN_BACKGROUND = true;
        VideoTexture.pauseAll();
        // The renderer pause is skipped only when VR is on and a VR swap has been requested.
        if(!Lepton.VR_ENABLED||!VR.REQUEST_VR_SWAP_TO){
            LeptonRenderer.pause(1000000d);
        }

       super.onPause();

        // Tango is deactivated only when not returning from the gallery or a permission request.
        if(TANGO_2_ENABLED){
            if(tango!=null) {
               if(!VideoRecorder.WENT_TO_GALLERY && !VideoRecorder.RE_ASK_FOR_PERMISSION)
                 tango.deactivate(true, false);
            }
        }

        if(ARCoreMode())
            arcore.deactivate(true, true);

        if(Lepton.VR_ENABLED&&oculus!=null)
            oculus.pause();
    }

    /**
     * super.onResume runs first; a skipped pause skips everything else too.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onResume            *");
        Log.d(TAG, "*************************************");

        if(ON_PAUSE_IGNORED) {
            ON_PAUSE_IGNORED=false;
            Log.w(TAG, "onResume event ignored");
            return;
        }

        if(renderer != null) {

            if (!OCULUS_DEVICE)
                renderer.onResume();
        }

        com.brivorio.android.lepton.UI.fireEvent("goingForeground");

        if(ui!=null)
            UI.webView.onResume();

        AudioPlayers.resumeAll();
        RUNNING_IN_BACKGROUND = false;
        VideoTexture.resumeAll();
        // Orientation is applied again because another activity may have changed it while this one
        // was away.
        setRequiredOrientation();
        LeptonRenderer.resume();

        if(CONTAINERVR)
            return;

        Log.e(TAG, "ContentManagerQS.BASE_URL="+ContentManagerQS.BASE_URL+" ContentManagerQS.BASE_CLOUD_URL="+ContentManagerQS.BASE_CLOUD_URL);

        // Outside LEPTONVR and LeptonQA, a base URL that differs from the cloud URL means a
        // preview build is running, and the warning dialog is offered.
        if(!LEPTONVR&&!isLeptonQA())
            if(!ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL)){
                if(!VideoRecorder.WENT_TO_GALLERY&&!VR_CLIENT&&!Lepton.CONTAINERVR)
                    showQAMessage();
            }

        // The tango session is reactivated only if it was active before the pause.
        if(Lepton.TANGO_DEVICE||Lepton.ARCORE_DEVICE) {
            setAndroidOrientation();
            if (Lepton.TANGO_2_ENABLED) {
                if (tango != null && tango.isActivated() && !VideoRecorder.WENT_TO_GALLERY)
                    tango.activate();
            }
        }

        // Repeats VR activation on resume for these cases; activateVR's flag keeps it to one
        // scheduled call.
        if(Lepton.VR_ENABLED&&(POLARIS || VR_Activity.VR_ONLY_MODE)){
            activateVR();
        }

        // A VR client with a model loaded asks for the current scene state again.
        if(VR_CLIENT) {
            if(Lepton.MODEL!=null)
                VR_Client.requestSceneState();
        }
        if(Lepton.VR_ENABLED&&oculus!=null)
            oculus.resume();
    }

    /**
     * This and the two callbacks below pass the surface on to the native `oculus` side only when
     * VR is on and `oculus` exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(Lepton.VR_ENABLED)
        {
            if(oculus != null) {
                Log.w(TAG, "surfaceCreated() for Oculus Quest");
                oculus.surfaceCreated(holder.getSurface());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "Lepton surfaceChanged called " + width + "x" + height);
        if(Lepton.VR_ENABLED){
            if(oculus != null) {
                Log.w(TAG, "surfaceChanged() for Oculus Quest");
                oculus.surfaceChanged(holder.getSurface());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(Lepton.VR_ENABLED)
        {
            if(oculus != null) {
                oculus.surfaceDestroyed(holder.getSurface());
                Log.w(TAG, "surfaceDestroyed() for Oculus Quest");
            }
        }
    }

    // guards against showing the dialog twice
    static boolean QA_MESSAGE_SHOWN = false;
    /**
     * Shows the preview warning on a background thread after 500 ms, waiting for the user's
     * choice. A false answer switches BASE_URL back to the cloud URL, saves it, unloads the model
     * and restarts the content manager thread. The VR early return leaves the guard set, so in
     * that case the dialog is not offered again.
     */
    private void showQAMessage(){
        if(QA_MESSAGE_SHOWN)
            return;
        QA_MESSAGE_SHOWN=true;

        if(Lepton.VR_ENABLED&&(VR_Activity.STARTED_FROM== VR_Activity.StartedFrom.VR||Lepton.OCULUS_DEVICE))
            return;

        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(500);
                } catch (Exception e) {}

                // The dialog call blocks this background thread, not the UI thread, until the user
                // picks a button.
                if(!TerminalError.showDialogAndWait("", QAMessage(), "Use Released Version", "Use Preview version", true, false)) {
                    Lepton.hasBeenStartedByCustomURL_QA = true;
                    ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
                    Log.e(TAG, "***** BASE_URL restored to BASE_CLOUD_URL");
                    ContentManagerQS.saveBASE_URL();
                    LeptonRenderer.unload3DModel();

                    if (ContentManagerQS.thisContentManager != null) {
                        if (ContentManagerQS.thisContentManagerThread != null)
                            ContentManagerQS.stopThreads();
                        ContentManagerQS.thisContentManager.startThread();
                    }
                }

                // Cleared only after the dialog closes, so another resume can offer it again.
                QA_MESSAGE_SHOWN=false;
            }
        }).start();
    }

    /**
     * Drops the base URL's text up to each of its first four dots; with four dots found and over
     * 12 characters left, characters 0–12 are formatted with index 6 skipped. Remainder
     * "abcdefghijklm" gives " ab/cd/ef@hi:jk:lm ". Otherwise a single space takes its place.
     */
    public static String QAMessage(){
            String url=ContentManagerQS.BASE_URL;
            int dotCount;
            // dotCount ends at 4 only if all four dots were found; a break leaves it at 0 to 3.
            for(dotCount=0; dotCount<4; dotCount++){

                int index = url.indexOf(".");
                if (index == -1)
                    break;
                url = url.substring(index + 1);
            }
            String date = " ";

            if(dotCount>3 && url.length()>12) {
                char chars[] = url.toCharArray();
                date = " " + chars[0] + chars[1] + "/" + chars[2] + chars[3] + "/" + chars[4] + chars[5] + "@" + chars[7] + chars[8] + ":" + chars[9] + chars[10] + ":" + chars[11] + chars[12] + " ";
            }
            String version=Version.VERSION;

            String message = "WARNING: Running" + date + "preview version on platform version " + version;
            return message;
    }

    /**
     * Restores the panel, renderer and web view removed in onStop for that model, then reapplies
     * orientation.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onRestart            *");
        Log.d(TAG, "*************************************");

        if (Build.MODEL.equals("Nexus 7")&&MODEL == null) {
            views = new Panel(this);
            setContentView(views);
            renderer = new LeptonRenderer(this);
            LeptonRenderer.firstDraw = true;
            views.addView(renderer);
            views.addView((View) UI.webView);
        }

        setRequiredOrientation();
    }

    /**
     * Requests a 32-bit RGBA window surface once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Code 1000 stores the screen-capture grant for the video recorder; denial just returns. The
     * file chooser code passes the picked URI, or null on cancel or empty data, to the waiting
     * callback once and then clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "************************** onActivityResult");

        if (requestCode == 1000) {

            // User denied grant to record screen for video capture.
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "User hasn't given permission to record screen");
                return;
            }

            VideoRecorder.saveVideoCaptureIntent(resultCode, data);
        }

        if(requestCode == Lepton.FILECHOOSER_RESULTCODE)
        {
            if (null == uploadMessage) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }
    /**
     * Paired with run(): the process dies about 500 ms later unless onDestroy clears killTheApp
     * first.
     */
    private void startKillerThread(){

        killTheApp = true;

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * The killer thread's body; it runs only when started by startKillerThread.
     */
    @Override
    public void run() {
        Log.w(TAG, "Killer thread started");
        try {Thread.sleep(500);} catch (Exception e) {}
        if(killTheApp) {
		terminate();
	    	Log.w(TAG, "*********************** Activity terminated ***************************************");
            }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Holds Configuration.orientation from the last configuration change.
     */
    public static int currentDeviceOrientation;

    /**
     * Only records the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.e(TAG, "************* onConfigurationChanged ******** newConfig="+newConfig.orientation);

        super.onConfigurationChanged(newConfig);

        currentDeviceOrientation = newConfig.orientation;
    }


    /**
     * Alternates each call: the first starts method tracing, the next creates the hprof file in
     * APP_DIR and logs its path, and so on.
     */
    public static void trace(){
        if(TRACE_STARTED) {

                File f = new File(ContentManagerQS.APP_DIR, "hprof");

                f.setReadable(true,false);

                try {
                    f.createNewFile();
                    Log.e(TAG, "Hprof data saved in " + f.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TRACE_STARTED=false;
            }else {
                startTracing();
                TRACE_STARTED=true;
            }
    }

    private static boolean TRACE_STARTED = false;
    /**
     * With handleBackButtonInUI false, back does the system default. Otherwise TRACE toggles
     * tracing, USE_BACK_BUTTON_TO_TOGGLE_XXX flips XXX, a link-started session terminates, and
     * anything else sends "systemBack()" to the UI.
     */
    @Override
    public void onBackPressed(){

        if(!Lepton.handleBackButtonInUI) {
            super.onBackPressed();
        }else {
            if(Lepton.USE_BACK_BUTTON_TO_TOGGLE_XXX||Lepton.TRACE) {
                if(Lepton.TRACE){
                    if(TRACE_STARTED) {

                        File f = new File(ContentManagerQS.APP_DIR, "hprof");

                        f.setReadable(true,false);

                        try {
                            f.createNewFile();
                            Log.e(TAG, "Hprof data saved in " + f.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TRACE_STARTED=false;
                    }else {
                        startTracing();
                        TRACE_STARTED=true;
                    }
                }
                else
                    Lepton.XXX = !Lepton.XXX;
            }
                else{
                if(Lepton.hasBeenStartedByCustomURL)
                    terminate();
                else
                    UI.fireEvent("systemBack()");
            }
        }
    }

    /**
     * Debug.startMethodTracing writes its trace under the name "trace2" in the platform's default
     * location.
     */
    public static void startTracing(){
        Debug.startMethodTracing("trace2");
    }

    /**
     * The build is LeptonQA exactly when APP_NAME equals "LeptonQA".
     */
    public static boolean isLeptonQA(){
        return APP_NAME.equals("LeptonQA");
    }

    /**
     * Returns true when the launch intent carries a URI. A LeptonQA build takes the URI as its new
     * base URL, saves it and the current orientation, and wipes old content when it changed.
     * Otherwise a scheme ending in "qa" selects QA mode, and any other link names a page to open.
     */
    private boolean getURLFromURI() {
        Lepton.hasBeenStartedByCustomURL = false;
	    Lepton.hasBeenStartedByCustomURL_QA = false;
        Lepton.hasBeenStartedByCustomURL_LeptonQA = false;

	    Intent intent = getIntent();
	    Uri uri = intent.getData();

        Log.e(TAG, "******* URL from link : " + (uri==null?"null":uri.toString()) );

        // Cleared first so a launch without a link never reuses a page name from an earlier one.
        FILENAME_FROM_URL = null;

        if(uri != null) {
            // Index of the first colon, the end of the scheme; the branches below keep the text
            // from here and swap in a web scheme.
            int IDX_COLON = uri.toString().indexOf(":");
            if (Lepton.isLeptonQA()) {

		        // Inside this branch the two assignments give true and false.
		        hasBeenStartedByCustomURL_LeptonQA = Lepton.isLeptonQA();
                hasBeenStartedByCustomURL_QA = !Lepton.isLeptonQA();

				if (uri.toString().indexOf("192.168.1.178") == -1)
					ContentManagerQS.BASE_URL = "https" + uri.toString().substring(IDX_COLON);
				else
					ContentManagerQS.BASE_URL = "http" + uri.toString().substring(IDX_COLON);

                byte[] b = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);

                if(b!=null)
                    Log.w(TAG, "Old URL="+new String(b));

                Log.w(TAG, "New URL="+ContentManagerQS.BASE_URL);

               // A new or changed URL is saved, the model unloaded, content manager threads
               // stopped and, in LeptonQA, all stored content erased.
               if(b==null || !ContentManagerQS.BASE_URL.equals(new String(b))){
                   Log.w(TAG, "***** ContentManagerQS.saveBASE_URL()");
                   ContentManagerQS.saveBASE_URL();
                   LeptonRenderer.unload3DModel();
                   if(ContentManagerQS.thisContentManager!=null){
                       if(ContentManagerQS.thisContentManagerThread!=null)
                           ContentManagerQS.stopThreads();
                       if(Lepton.isLeptonQA())
                             ContentManagerQS.thisContentManager.eraseAll();
                   }
               }

                // The current orientation is both saved to the file and locked, so
                // setRequiredOrientation restores it on later launches.
                try{

                    if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                        Log.e(TAG, "Saved orientation: landscape");
                        ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Landscape".getBytes());
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else {
                        Log.e(TAG, "Saved orientation: portrait");
                        ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Portrait".getBytes());
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }

	        } else {
                String filename = uri.toString().substring(IDX_COLON + 3);

                Log.e("Lepton", "filename="+filename);

                // An empty path means the cloud URL; otherwise the link itself, with https,
                // becomes the base URL. The cached manifest is then dropped so the new source is
                // read fresh.
                if (uri.toString().substring(0, IDX_COLON).endsWith("qa")) {
					hasBeenStartedByCustomURL_QA = true;

                    if(filename.equals(""))
                        ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
                    else
                        ContentManagerQS.BASE_URL = "https" + uri.toString().substring(IDX_COLON);
					if (Lepton.LEPTON_VIEWER) {
                        if(ContentManagerQS.thisContentManager!=null)
                            ContentManagerQS.thisContentManager.manifestBytes = null;
                    } else
						ContentManagerQS.deleteManifestNameFile();
				} else {
                    // '*' in the link stands for ':' and is turned back before validation.
                    filename = filename.replace('*', ':');

			       	// Accepts an optional name of letters, digits, '/', '.', '_', '$', '@', space
			       	// or '-' ending in "html", then an optional '#' fragment; an empty string also
			       	// matches since both parts are optional. A mismatch falls back to INDEX_HTML.
			       	String regex = "([A-Za-z0-9/._$@ -]+.html)?(#.+)?";
			        Pattern pattern = Pattern.compile(regex);
			        if (!pattern.matcher(filename).matches()) {
			        	Log.e("Lepton", "Invalid URL: "+filename);
			        	filename = Lepton.INDEX_HTML;
			        }
			        Lepton.hasBeenStartedByCustomURL = true;
		        }
				// After a QA link nothing is stored as a page to open; other links set the page
				// name used later in onCreate.
				if (!hasBeenStartedByCustomURL_QA) {
		        	Log.e("Lepton", "Load page from URL: "+filename);
				    Lepton.FILENAME_FROM_URL = filename;
                    Lepton.hasBeenStartedByCustomURL = true;
				}
			}

            // Except in the viewer, a non-QA link discards the saved page URL, so onCreate loads
            // the linked page instead.
            if (!hasBeenStartedByCustomURL_QA) {

                if(!LEPTON_VIEWER)
                    Lepton.loadedWebPageURL = null;
        	}
			// Clears the data on this intent object, so later reads of it through getIntent see no
			// URI.
			intent.setData(null);

            if(Lepton.LEPTON_VIEWER)
                ContentManagerQS.viewerCache.clear();

            return true;
		}
		return false;
	}

    /**
     * Ends the activity, hides the task, waits 500 ms on the calling thread, then kills the
     * process.
     */
    public void terminate(){
        finish();
        moveTaskToBack(true);
        SystemClock.sleep(500);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * All three use System.nanoTime, which is monotonic but has an arbitrary origin, so only
     * differences between readings mean anything. Example: 2,500,000,000 ns gives 2,500,000 µs
     * here, 2 from getTimeSeconds and 2.5 from getTime.
     */
    public static long getTimeMicros(){
        return System.nanoTime()/1000; // to microseconds
    }
    public static long getTimeSeconds(){
        return System.nanoTime()/1000000000; // to seconds, discard rest
    }
    public static double getTime(){
        return System.nanoTime()/1000000000.;
    }

    /**
     * True only when TANGO_2_ENABLED is set and the tango session exists and is active.
     */
    public static boolean ARMode(){
        if(Lepton.TANGO_2_ENABLED){
            if(Lepton.tango!=null && Lepton.tango.isActivated()){
                return true;
            }else
                return false;
        } else
            return false;
    }

    /**
     * True only when ARCore is enabled and its session exists and has a position.
     */
    public static boolean ARCoreMode() {
        if (Lepton.ARCORE_ENABLED) {
            if (Lepton.arcore != null && Lepton.arcore.isPositioned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the default display's rotation for the AR code; the display listener registered in
     * onCreate and onResume both call this.
     */
    public void setAndroidOrientation() {

        Display display = getWindowManager().getDefaultDisplay();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        tangoAndroidRotation = display.getRotation();
    }

    private static MediaPlayer shootMP;
    /**
     * Plays the system camera click only when notification volume is not zero; the player is
     * created on first use and reused, and create may return null, in which case nothing plays.
     */
    public static void shootSound()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if (volume != 0)
        {
            if (Lepton.shootMP == null) {
                shootMP = MediaPlayer.create(Lepton.context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shootMP != null) shootMP.start();
        }
    }

    /**
     * Only logs here; subclasses supply default point lights.
     */
    public void setDefaultPointLights(){
        Log.w(TAG, "Default point lights are not set");
    }

    /**
     * The message is stored for LeptonVRDialog even if the send fails; a socket that is not
     * connected raises WebsocketNotConnectedException, which is ignored.
     */
    public static void showInContainerVR(String content){

        if(currentWebSocket==null){
            Log.e(TAG, "showInContainerVR, WebSocket is not open. ");
            return;
        }

        Log.e(TAG, "showInContainerVR "+content);

        LeptonVRDialog.message = content;

        try {
            currentWebSocket.send("show "+content);
        }catch(WebsocketNotConnectedException wscce){}
    }

    /**
     * Each entry gets a Connect button whose command carries its index, plus 100 when the entry
     * ends with '*': ["A", "B*"] gives "connect 0" and "connect 101".
     */
    public static void showMenuInContainerVR(String[] menu){
        if(currentWebSocket==null){
            Log.e(TAG, "VR Menu ignored, WebSocket is not open. ");
            return;
        }

        String content = "";

        for(int i=0; i<menu.length; i++){
            int deviceId = i;
            if (menu[i].endsWith("*"))
                deviceId += 100;

            content += menu[i]+"<button onclick='lepton.sendToBluetoothServer(\"connect "+deviceId+"\")'> Connect </button><br><br>";
        }

        try {
            currentWebSocket.send("show " + content);
        }catch(WebsocketNotConnectedException wscce){}

    }

    // screenOrientation is given in degrees; the result is a quarter-turn count in 0..3
    private int getColorCameraToDisplayAndroidRotation(int cameraToDisplayDegrees, int screenOrientation) {
        // Maps 90, 180 and 270 to 1, 2 and 3; any other value, 0 included, stays 0.
        int cameraToDisplayRelativeRotation = 0;
        switch (screenOrientation) {
            case 90:
                cameraToDisplayRelativeRotation = 1;
                break;
            case 180:
                cameraToDisplayRelativeRotation = 2;
                break;
            case 270:
                cameraToDisplayRelativeRotation = 3;
                break;
        }
        // One wrap adds 4 when negative: first argument 0 with screenOrientation 270 gives 0 − 3 =
        // −3, then 1.
        cameraToDisplayRelativeRotation = cameraToDisplayDegrees - cameraToDisplayRelativeRotation;
        if (cameraToDisplayRelativeRotation < 0) {
            cameraToDisplayRelativeRotation += 4;
        }

        return cameraToDisplayRelativeRotation;
    }

    /**
     * Empty here; onCreate calls it only on the KINDLE_FIRE path.
     */
    public void addKindleWebView(boolean createUI) {
    }

    public void setDefaultPageTransition() {
    }

    /**
     * The root view group of the default set-up; it stacks the web view, renderer, screen image
     * and VR view over the same area.
     */
    class Panel extends ViewGroup{
        boolean firstCall=true;
        Panel(Context context){
            super(context);
        }

        /**
         * Gives each child the bounds (left, top, w, h) and stores w and h as the renderer's
         * framebuffer size, e.g. left 0 and right 1080 give width 1080. UI.setSize runs after that
         * so the UI sees the new size.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom){
            Log.e(TAG, "Lepton.onLayout "+changed+" "+left+" "+top+" "+right+" "+bottom);

            int w = right-left;
            int h = bottom-top;

            firstCall=false;

            if(ui!=null) {
                UI.webView.getWebView().layout(left, top, w, h);
            }
            if (renderer != null) {
                renderer.layout(left, top, w, h);
                LeptonRenderer.framebufferWidth = w;
                LeptonRenderer.framebufferHeight = h;
                if(ui != null)
                    UI.setSize();
            }

            if(ScreenImageView.screenImageView!=null){
                ScreenImageView.screenImageView.layout(left, top, w, h);
            }

            // The VR view is laid out only while VR is active and an instance exists.
            if(Lepton.VR_ENABLED) {
                if (VR.ACTIVE) {
                    Log.w(TAG, " VR view layout set: " + left + " " + top + " " + w + " " + h);
                    if (VR.thisVR != null)
                        VR.thisVR.getGvrView().layout(left, top, w, h);
                }
            }

            // With ARCore enabled, every layout pass reruns device detection and, on AR devices,
            // the camera permission request.
            if(Lepton.ARCORE_ENABLED){
                checkForSpecialDevices();
            }

        }

    }
}
