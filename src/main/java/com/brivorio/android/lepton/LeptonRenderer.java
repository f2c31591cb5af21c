/*
 * Runs the GL surface and per-frame loop of a scene viewer. Each frame, drawFrame does
 * housekeeping in initRender, clears the screen, and draws the current model through renderModel
 * and render. After that it carries out pending unload and load requests and runs queued UI
 * commands. Requests from outside the frame, such as load3DModel, unload3DModel, pause and
 * screenshot requests, mostly set static flags (MODEL_TO_LOAD, MODEL_TO_UNLOAD, RENDERING_PAUSED,
 * CAPTURE_SCREENSHOT), which the frame loop acts on at fixed points. A null GL argument marks a
 * frame drawn for a VR eye, and most time-driven work runs only in stereo pass 0. Translucent and
 * fading parts are queued into reusable batch lists during the opaque pass and drawn after it.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.ETC1Util;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface view and renderer for Lepton scenes.
 * <br>The scene passes are issued by {@link #render()}:
 * <ol>
 *   <li>floor reflection</li>
 *   <li>floor shadow</li>
 *   <li>opaque geometry</li>
 * </ol>
 * Fading and translucent batches are collected during the opaque pass and drawn afterwards.
 */
public class LeptonRenderer extends GLSurfaceView 
		implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser
{
	private static String TAG = "Lepton";
	private Context context;

	public static int TOOLBAR_HEIGHT = 37;
	public static boolean VR_EMULATION_ORI = false, VR_EMULATION = false;

	/**
	 * Floor shadow helper. renderModel prepares it, render() draws it, and load3DModel resets it
	 * when a new model is requested.
	 */
	private FloorShadow shadow = new FloorShadow();

	/**
	 * Stays true until the first initRender, which decides texture compression support on that
	 * frame and then clears it.
	 */
	public static boolean firstDraw = true;

	public float thetaIncrement = 0f;
	
	/**
	 * modelNo counts loads done by loadModel. frameNo is set to 0 on every load and unload and
	 * incremented once per initRender, so isSceneStable's 30-frame wait and the frame-60 VR event
	 * both count from the latest model.
	 */
	public static int modelNo = 0, frameNo = 0;
	public static int framebufferWidth, framebufferHeight;
	
	public static boolean MODEL_LOADING;
	
	/**
	 * Cleared by unloadModel when it captures the last 3D frame instead of unloading. The model
	 * then stays in memory until drawFrame's load path sets this back to true and unloads it just
	 * before loading the next one.
	 */
	public static boolean ALLOWED_TO_UNLOAD = true;
	
	public static String MODEL_LOADED, MODEL_TO_LOAD; 
	private static int MODEL_TO_LOAD_NEXT_FRAME;
	public static boolean MODEL_TO_UNLOAD;	
	/**
	 * Cache that loadModel consults when KEEP_ALL_MODELS_IN_MEMORY is set, keyed by the same path
	 * string as MODEL_TO_LOAD. A missing entry falls back to a fresh load.
	 */
	public static Hashtable<String, LeptonModel> modelsInMemory;
	public static float BGCOLOR_RED, BGCOLOR_BLUE, BGCOLOR_GREEN;
    public static float FOG_ZNEAR, FOG_ZFAR;
  
    public static boolean  CONTROLLER_MODEL = true;
	public static boolean DEFAULT_SCENE_UNLIT;
	public static int VR_FPS = 0;
	private static boolean SHOW_VR_FPS = false;
	private static boolean OPTIMIZED_VR_HOTSPOTS = true;

	
    /**
     * Number of pending screenshots. drawFrame calls captureScreenshot at two points per frame
     * while this is positive, and each call consumes one request, so up to two are served per
     * frame.
     */
    public static int CAPTURE_SCREENSHOT = 0;
	public static int[] PIXEL_BUFFER;

    public static float GLOBAL_MIN_Y, GLOBAL_MAX_Y;
    
	public static boolean SHOW_VRCLIENT_DISPLAY = false;

	public static boolean CHECK_GL_ERROR;
	public static double FRAME_START_TIME;
	private static double drawStartTime;
	public static double drawStartTimeLimit = 0.05;
	public static boolean INIT_RENDER_DEPTH;
	public static boolean RENDER_DEPTH;
	/**
	 * Absolute time, in Lepton.getTime units, at which a pause started by pause() ends. drawFrame
	 * lifts the pause once the clock has passed it.
	 */
	public static double RENDERING_PAUSE_END_TIME;
	public static int touchEventCount;
	public static int MATRIX_MULT_COUNT = 0;
	/**
	 * Frames left in which renderModel recomputes the objects' vertical extent for shadow and
	 * reflection. It is set to 2 on every frame a script is still running, so the refresh
	 * continues for two frames after the script stops.
	 */
	private static int AFTER_SCRIPT_FINISHED = 0;
	/**
	 * Global scene fade from 0 to 1, written by setSceneAlpha. At exactly 0, renderModel returns
	 * after its preparation steps and draws no geometry. unloadModel restores it to 1.
	 */
	public static float FADE_ALL_ALPHA = 1f;
	/**
	 * -1 means the default depth function has not been read yet. renderFading queries it from GL
	 * once and restores it after its equal-depth pass.
	 */
	public static int[] defaultDepthFunc = {-1};
	public static boolean TRACKED_HOTSPOT_Z = false;

	public static boolean RENDERING_FOR_VR = false;
	public static boolean WAITING_FOR_DOWNLOAD_VR = false;
	public static boolean WAITING_FOR_CONNECTIVITY_VR = false;
	public static boolean WAITING_FOR_UPDATE_VR = false;
	public static boolean VERSION_MISMATCH_ERROR = false;

	private long lastSecond = 0L;
	private int FPS = 0; 
	private boolean STOPPED = false;
	private float[] PREV_MODELVIEW_MATRIX = new float[16];
	
	private static final int benchmarkingRunLength = 1000; // measure frame rate for this number of frames
	private static double benchmarkingRunStartTime;
	
	public static boolean shadersLoaded;
	
	/**
	 * Create GLES context. Set depth buffer and stencil buffer size.<br>
	 * On Nexus7 2013 set RGBA8888 pixel format.
	 */
	public LeptonRenderer(Context context)
	{
		super(context);
		this.context = context;
		// When Lepton.OCULUS_DEVICE is set, none of the configuration below runs: no context
		// version, config chooser, renderer or render mode is installed on this view.
		if(!Lepton.OCULUS_DEVICE)
		{
			this.setEGLContextClientVersion(2);
			// Two nested if statements without braces. The first else belongs to the NEXUS_7_2013
			// check and the second to the model-string check. A matching model gets either
			// RGBA8888 with 24-bit depth and no stencil, or this class's own chooseConfig. Every
			// other device gets 8-bit RGBA, 24-bit depth and 8-bit stencil.
			if(Build.MODEL.indexOf("Nexus 7")!=-1)
				if(Lepton.NEXUS_7_2013)
				{
					Log.w(TAG,"Nexus-7 2013");
					this.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
					this.getHolder().setFormat(PixelFormat.RGBA_8888);
				}
				else
				{
					Log.w(TAG,"Tegra-3 Nexus-7");
					this.setEGLConfigChooser(this);
				}
			else
			{
				this.setEGLConfigChooser(8, 8, 8, 8, 24, 8);
				Log.w(TAG,"Depth: 24 bit, stencil: 8 bit");
			}   
			if (!Lepton.PRODUCTION)
			{
				// In non-production builds GLSurfaceView checks for a GL error after every GL
				// call, on top of the optional checkGLError calls in this class.
				this.setDebugFlags(DEBUG_CHECK_GL_ERROR);
			}
			// The context version and config chooser calls must come before this, because
			// GLSurfaceView rejects them once a renderer is set. setRenderer also starts the GL
			// thread that calls onSurfaceCreated, onSurfaceChanged and onDrawFrame.
			setRenderer(this);
			// Asks GLSurfaceView to keep the EGL context over a pause, so shader programs and
			// textures can survive. onSurfaceCreated still reloads programs whenever it receives a
			// different GL object.
			setPreserveEGLContextOnPause(true);
            if (Lepton.TEST_WEBGL)
            {
                setRenderMode(RENDERMODE_WHEN_DIRTY);
            }
            else
            {
                Log.d(TAG,"leptonRenderer.setRenderMode("+Lepton.RENDERMODE+")");
                setRenderMode(Lepton.RENDERMODE);
                // In RENDERMODE_WHEN_DIRTY nothing is drawn until a render is requested, so one
                // request is made here to get the first frame on screen.
                if (Lepton.RENDERMODE==RENDERMODE_WHEN_DIRTY)
                {
                    requestRender();
                }
            }
		}
	}

	public void stop()
	{
		// Only raises flags: the actual unload runs later on the GL thread, inside drawFrame's
		// MODEL_TO_UNLOAD block.
		STOPPED = true;
		if (Lepton.MODEL!=null) MODEL_TO_UNLOAD = true;
	}
	
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] num_config = new int[1];
		EGLConfig[] configs = new EGLConfig[128];
		egl.eglChooseConfig(display, null, configs, 0, num_config);
		
		// Requests a 5-6-5 RGB color buffer, a 16-bit depth buffer and ES 2.0 support, plus the
		// two coverage-sampling attributes named in the comments. The first matching config is
		// returned.
		int[] attribs = new int[] { 
				EGL10.EGL_RED_SIZE,      5,
				EGL10.EGL_GREEN_SIZE,    6,
				EGL10.EGL_BLUE_SIZE    , 5,
				EGL10.EGL_DEPTH_SIZE   , 16,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				0x30E0, 1,	// EGL_COVERAGE_BUFFERS_NV
				0x30E1, 5,	// EGL_COVERAGE_SAMPLES_NV
				EGL10.EGL_NONE       
		};
		egl.eglChooseConfig(display, attribs, configs, 128, num_config);		
		return configs[0];
	}
		

	@Override
	protected void onDraw(Canvas canvas)
	{
		Log.w(TAG, "onDraw");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.w(TAG,"onSurfaceCreated gl="+gl);
		// Shader programs belong to a GL context, so they are reloaded only when a GL object
		// different from the stored one arrives. A repeated callback with the same object skips
		// the reload.
		if (Lepton.gl != gl ) Shaders.loadPrograms();
		Lepton.gl = gl;
	}

	/**
	 * Reload shader programs if the GL context has changed and pass the new size on.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, final int width, final int height)
	{
		Log.w(TAG,"onSurfaceChanged gl="+gl+" "+width+"x"+height);
		if (Lepton.gl != gl ) Shaders.loadPrograms();
		Lepton.gl = gl;
		// With this device flag the framebuffer size is taken from the callback, and the layout is
		// redone on the UI thread, because Android views may only be changed from that thread.
		if (Lepton.KINDLE_FIRE)
		{
			LeptonRenderer.framebufferWidth = width;
			LeptonRenderer.framebufferHeight = height;
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					Lepton.kindleView.requestLayout();
					UI.setSize();
				}
			});
		}

		if (Lepton.ARCORE_ENABLED && Lepton.ARCORE_DEVICE &&  Lepton.arcore != null )
		{
			Lepton.arcore.setDisplayGeometry(width,height);
		}

	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
        drawFrame(gl);
    }

	/**
	 * Render frame.
	 */
	public void drawFrame(GL10 gl)
	{

		// Looper.prepare throws if it is called twice on the same thread. The flag makes it run
		// once on the rendering thread, and only when Bluetooth is enabled.
		if ( ! LOOPER_PREPARED && Lepton.BLUETOOTH_ENABLED )
		{
			Looper.prepare();
			LOOPER_PREPARED = true;
		}


		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 0");

		if ( Lepton.ARCORE_ENABLED && Lepton.arcore!=null && Lepton.arcore.isActivated() )
		{
			Lepton.arcore.update();
		}

		FRAME_START_TIME = Lepton.getTime();
		drawStartTime = FRAME_START_TIME;

		boolean rendering_for_vr = gl==null; // a null GL means the frame is rendered for a VR context

		// Logs a banner only when the kind of context changes, so switching between normal and VR
		// frames prints once rather than every frame.
		if ( RENDERING_FOR_VR != rendering_for_vr )
		{
			if (!rendering_for_vr)
			{
				Log.w(TAG,"*****************************************");
				Log.w(TAG,"*     Rendering in Lepton context       *");
				Log.w(TAG,"*****************************************");
			}
			else
			{
				if (Lepton.OCULUS_DEVICE)
				{
					Log.w(TAG,"*****************************************");
					Log.w(TAG,"*   Rendering in Oculus Quest context   *");
					Log.w(TAG,"*****************************************");
				}
				else
				{
					Log.w(TAG,"*****************************************");
					Log.w(TAG,"*     Rendering in Google VR context    *");
					Log.w(TAG,"*****************************************");
				}
			}
			RENDERING_FOR_VR = rendering_for_vr;
		}

		// While VR is active and Lepton.OCULUS_DEVICE is not set, frames coming from the normal GL
		// context are dropped, so only the VR frames (null GL) draw.
		if (!RENDERING_FOR_VR && VR.ACTIVE && !Lepton.OCULUS_DEVICE ) return;

		// Recenters head tracking on the first frame after a model load or unload, when frameNo is
		// still 0.
		if (RENDERING_FOR_VR && VR.AUTO_RECENTER && frameNo==0 && !Lepton.OCULUS_DEVICE )
		{
			VR.thisVR.getGvrView().recenterHeadTracker();
		}


		if (Lepton.VR_ENABLED  && ( RENDERING_FOR_VR || Lepton.OCULUS_DEVICE ) )
		{
			// Evaluated as (not all downloaded and not initializing) or waiting for connectivity
			// or waiting for an update. Any of these replaces the scene with a message dialog, and
			// the frame returns at the end of this block.
			if (!ContentManagerQS.isAllDownloaded() && !ContentManagerQS.isInitializing() || WAITING_FOR_CONNECTIVITY_VR || WAITING_FOR_UPDATE_VR )
			{
				// WAITING_FOR_DOWNLOAD_VR latches on the first waiting frame. The dialog text,
				// shader preprocessor defines and program reload happen only then, while later
				// waiting frames just clear and draw the dialog.
				if (!WAITING_FOR_DOWNLOAD_VR )
				{
					if (WAITING_FOR_UPDATE_VR)
					{
						LeptonVRDialog.createVRDialog( 0f, 0f, 0f,1f, 1f, 1f, "Please wait while we update", "Arial", 24);
					}
					else if (WAITING_FOR_CONNECTIVITY_VR )
					{
						LeptonVRDialog.createVRDialog( 0f, 0f, 0f,1f, 1f, 1f, ContentManagerQS.CONNECT_MESSAGE, "Arial", 24);
					}
					else if (!VR_Client.VR_MENU_MODE)
					{
						LeptonVRDialog.createVRDialog( 0f, 0f, 0f,1f, 1f, 1f, "Please wait while we install", "Arial", 24);
					}
					WAITING_FOR_DOWNLOAD_VR = true;
					Shaders.setPreprocessorVariable("FILTERS",0);
					Shaders.setPreprocessorVariable("DUDV",0);
					Shaders.setPreprocessorVariable("GRADIENT",0);
					Shaders.setPreprocessorVariable("FOG",0);
					Shaders.setPreprocessorVariable("REFLECTED_LIGHTMAP",1);
					Shaders.setPreprocessorVariable("USE_ISLIT_UNIFORM",Lepton.USE_ISLIT_UNIFORM?1:0);
					Shaders.setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP",Lepton.DIFFUSE_IN_LIGHTMAP?1:0);
					Shaders.setPreprocessorVariable("ACCU_MEASURE",0);
					Shaders.setPreprocessorVariable("NORMALIZE_NORMALS",0);
					Shaders.setPreprocessorVariable("ISLIT",LeptonMaterial.SCENE_UNLIT ?0:1);
					if (Lepton.OCULUS_DEVICE )
					{
						// shadersLoaded makes the full program load happen at most once on this
						// path. After that, only the main program is bound.
						if (!shadersLoaded )
						{
							Shaders.loadPrograms();
							shadersLoaded = true;
						}
						Shaders.useProgram(Shaders.MAIN_SHADER);
					}
					else
					{
						Shaders.reloadMain();
					}
				}
				initRender();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				if (Lepton.OCULUS_DEVICE )
				{
					OculusQuestJNI.loadPerspective(VR.stereoPass,Lepton.PROJECTION_MATRIX,0.1f,10000f);
				}
				LeptonVRDialog.renderVRDialog();
				if ( VR_Client.VR_MENU_MODE )
				{
					VR_Controller.render(VR.stereoPass);
					VR_Controller.update();
				}
				return;
			}
			// Reached only once content is ready. A deletion of VR images requested elsewhere is
			// carried out here on the rendering thread, and then its one-shot flag is cleared.
			if (VR_Activity.DELETE_VR_IMAGES)
			{
				LeptonVRImage.deleteAllVRImages();
				VR_Activity.DELETE_VR_IMAGES = false;
			}
			LeptonTTS.checkForCompletion();
		}

		// When VR has just finished, programs are reloaded for the normal context and the rest of
		// this frame is skipped.
		if (Lepton.VR_ENABLED && VR.FINISHED )
		{
			Shaders.loadPrograms();
			VR.FINISHED = false;
			return;
		}

	    // Time-driven setup runs once per displayed frame: on every frame outside VR, and only on
	    // stereo pass 0 in VR, so the second eye reuses the same state.
	    if ( !VR.ACTIVE || VR.stereoPass==0 )
		{
			double modelDisappearance_startTime = 0,
			       modelDisappearance_duration = 0;
			if (Lepton.TANGO_DEVICE )
			{
				modelDisappearance_startTime = LeptonTango2.startModelDisappearanceTime;
				modelDisappearance_duration  = LeptonTango2.MODEL_APPEARANCE_TIME;
			}
			// Only one fade is applied per frame. If a recording is in progress, its fade-in is
			// computed after the disappearance fade and replaces it in FADE_ALL_ALPHA.
			if (modelDisappearance_startTime>0 && Lepton.MODEL!=null) setSceneAlpha(modelDisappearance_startTime,0,modelDisappearance_duration,true);
			if (VideoRecorder.RECORDING)
				setSceneAlpha(VideoRecorder.recordingStartTime,VideoRecorder.NO_3D_TIME,VideoRecorder.APPEARANCE_TIME,false);

			if (Lepton.TANGO_2_ENABLED) TOOLBAR_HEIGHT = 0;
			if (RENDERING_PAUSED && !VR.ACTIVE && !Lepton.OCULUS_DEVICE )
			{
				// Once the end time has passed, the pause lifts, and both time bases are set to
				// now so elapsed time is measured from the resume rather than across the pause.
				// Otherwise pause() has reset RENDERING_PAUSED_FRAME to 0, so the first two paused
				// frames (counter 1 and 2) still render. From the third frame on, the frame
				// returns early.
				if (Lepton.getTime()>RENDERING_PAUSE_END_TIME)
				{
					RENDERING_PAUSED = false;
					Lepton.CAMERA_MOTION_LAST_TIME =
						Lepton.LAST_TIME = Lepton.getTime();
					Log.w(TAG,"***** Rendering resumed");
				}
				else
				// keep rendering the first 2 paused frames, then skip
				if (++RENDERING_PAUSED_FRAME>2)
				{
					// Postponed UI commands still run on skipped paused frames, so queued commands
					// are not held up by a pause.
					if (UI.USE_COMMAND_QUEUE)
					{
						UI.execPostponed();
					}
					return;
				}
			}


			if (Gradient.animationInProgress) Gradient.setAnimatedGradient();
			
			// reload shaders if necessary
			if (CHECK_GL_ERROR) checkGLError("onDrawFrame 1");
			if (Lepton.POST_PROC_SHADERS)
			{
				// Post-processing commands are applied and the main program is rebuilt, if
				// requested, before initRender and the scene passes, so the frame already uses the
				// new shader. RELOAD_MAIN is a one-shot flag.
				ShaderPostProc.handleCommands();
				if (ShaderPostProc.RELOAD_MAIN)
				{
					Log.w(TAG,"LeptonRenderer calls Shaders.reloadMain");
					Shaders.reloadMain();
					ShaderPostProc.RELOAD_MAIN = false;
				}
				ShaderPostProc.setPostShaderParams();
			}

			// check for various states before drawing
			initRender();
		}


		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 2");

		// clear the GL Buffer and render scene
		clear(true);
		
		// Reads the pixel under the tap right after the clear, which gives the background color.
		// isTapOnObject reads the same pixel after the scene is drawn, and a difference means an
		// object covers the tap.
		if (INITIATE_DOUBLE_TAP_ZOOM )
		{
			DOUBLE_TAP_X = TouchController.touchx[0];
			DOUBLE_TAP_Y = TouchController.touchy[0];
			getTapRGBA(0);
		}

		// A filename arriving by URL first marks the current model for unload. The unload block
		// below runs in this same frame, and loadFromURL then passes the name to the UI thread.
		if (Lepton.FILENAME_FROM_URL!=null && !UI.loading )
		{
			if (Lepton.MODEL!=null)
			{
				MODEL_TO_UNLOAD = true;
				Log.w(TAG,"***** 0 MODEL_TO_UNLOAD = "+MODEL_TO_UNLOAD);
			}
		}


		// Screenshot requests are served here, before the model is drawn, and again after the load
		// step. Each call consumes one pending request.
		if (CAPTURE_SCREENSHOT>0)
		{
			captureScreenshot();
		}

		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3");

		// While the AR session is still initializing, only the background pass above is drawn.
		if ( Lepton.ARCORE_ENABLED && Lepton.arcore!=null && Lepton.arcore.isInitializing() )
		{
			return;
		}

        if ( Lepton.MODEL != null  && !( Lepton.OCULUS_DEVICE && UI.LOADING_VRCLIENT_SCENE ) ) renderModel();

		// With no model, while a client scene loads, or while paused on Lepton.OCULUS_DEVICE, the
		// frame becomes a black clear plus VR images and the controller.
		if ( Lepton.MODEL == null || UI.LOADING_VRCLIENT_SCENE || (Lepton.OCULUS_DEVICE && RENDERING_PAUSED )   )
		{
			if (Lepton.OCULUS_DEVICE )
			{
				if (!shadersLoaded )
				{
					Shaders.loadPrograms();
					shadersLoaded = true;
				}
				Shaders.useProgram(Shaders.MAIN_SHADER);
			}
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			if (Lepton.OCULUS_DEVICE )
			{
				OculusQuestJNI.loadPerspective(VR.stereoPass,Lepton.PROJECTION_MATRIX,0.1f,10000f);
			}
			LeptonVRImage.renderImages(true);
			VR_Controller.render(VR.stereoPass);
			if (Lepton.OCULUS_DEVICE ) VR_Controller.update();
        }

		if (Lepton.ARCORE_ENABLED && Lepton.arcore!=null && Lepton.arcore.isActivated() )
		{
        	Lepton.arcore.renderTexture(true);
		}

        if ( Lepton.TANGO_DEVICE && Lepton.tango!=null && FADE_ALL_ALPHA < 1f && Lepton.tango.isActivated() )
        {
        	Lepton.tango.renderTexture(true);
        }

		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 4");

        // One-shot capture of the current framebuffer into the 3D bitmap used by page transitions.
        // It is taken only when a model is present, but the request is cleared either way.
        if (ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D && CAPTURE_SCREEN )
        {
			if ( Lepton.MODEL != null)
			{
				LeptonHotspot.readPixelBuffer();
				ScreenImageView.screenImageView.setBitmap3D(Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888));
			}

            CAPTURE_SCREEN = false;
        }

		// Unloading runs here on the rendering thread. The model is kept while a VR catalog is
		// requested, and in that case the request is still cleared at the end of this block.
		// unloadModel may also capture the frame instead of unloading, leaving the model in
		// memory.
		if (MODEL_TO_UNLOAD)
		{
			Log.w(TAG,"***** MODEL_TO_UNLOAD VR.REQUEST_VR_CATALOG="+VR.REQUEST_VR_CATALOG);
			if (Lepton.MODEL != null && !VR.REQUEST_VR_CATALOG)
			{
				unloadModel();
				LeptonVRImage.deleteAllVRImages();
			}
			clear(true);
			if (Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_TO )
			{
				Log.w(TAG,"***** Gradient.release()");
				Gradient.release();
				VR_Activity.activate(true,"product",false);
			}
			if (Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_BACK )
			{
				Log.w(TAG,"***** Gradient.release()");
				Gradient.release();
				Log.w(TAG,"LeptonRenderer VR_Activity.activate(false,null)");
				VR_Activity.activate(false,null);
			}
			if (Bluetooth.SHOW_INIT_MENU )
			{
				Bluetooth.connectionMenu();
				Bluetooth.SHOW_INIT_MENU = false;
			}
			MODEL_TO_UNLOAD = false;
		}


		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 5");


		if (Lepton.FILENAME_FROM_URL!=null )
		{
			if (!UI.loading ) loadFromURL();
		}

		if (MODEL_TO_LOAD != null )
		{
			Log.d(TAG,"MODEL_TO_LOAD="+MODEL_TO_LOAD+" Lepton.INSTART_MODE="+Lepton.INSTART_MODE+" UI.DOCUMENT_BASE_URI="+UI.DOCUMENT_BASE_URI);
		}
		if (MODEL_TO_LOAD != null )
		{
			// In INSTART_MODE the load waits until a document base URI is known. MODEL_TO_LOAD
			// stays set meanwhile, so this check repeats every frame.
			if ( !Lepton.INSTART_MODE || UI.DOCUMENT_BASE_URI!=null )
			{
				// the previous model's unload was put off after its 3D frame was captured: unload it before loading
				if (Lepton.MODEL != null && !ALLOWED_TO_UNLOAD)
				{
					// ALLOWED_TO_UNLOAD is restored first because unloadModel returns early while
					// it is false. The 3D bitmap is already set by now, so unloadModel skips its
					// capture branch and really unloads.
					ALLOWED_TO_UNLOAD = true;
					unloadModel();
				}
				loadModel();
			}
		}
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 6");

		if (CAPTURE_SCREENSHOT>0)
		{
			captureScreenshot();
		}
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 7");
		
		// call JS listener if there is any
		if (Lepton.VR_ENABLED && ( VR.ACTIVE || Lepton.OCULUS_DEVICE ) && VR.stereoPass==1 )
		{
			UI.execute("window.leptonTick&&window.leptonTick();");
			if (UI.COMMAND_QUEUE_ON_REQUEST)
			{
			    if (UI.SINGLE_INTERACTION)
			        UI.getCommands();
			    else
				    UI.execute("lepton.getCommands();"); // get command queue from JS engine
			}
		}

		if (UI.USE_COMMAND_QUEUE)
		{
			UI.execPostponed();
		}

		// Outside VR, commands are fetched every frame. In SINGLE_INTERACTION mode they are
		// fetched directly; otherwise the JS side is asked to deliver them.
		if (!VR.ACTIVE && UI.COMMAND_QUEUE_ON_REQUEST )
		{
            if (UI.SINGLE_INTERACTION)
                UI.getCommands();
            else
                UI.execute("lepton.getCommands();"); // get command queue from JS engine
		}

        if (CHECK_GL_ERROR) checkGLError("onDrawFrame 7");
	}


	/**
	 * Takes one pending screenshot per call.
	 */
	private void captureScreenshot()
	{
		// The counter is decremented before capturing, so the screenshot index counts down. For
		// example, with 2 pending, the first call captures index 1 and the call later in the same
		// frame captures index 0.
		CAPTURE_SCREENSHOT--;
		if (CAPTURE_SCREENSHOT>=0 )
		{
			Screenshot.capture(CAPTURE_SCREENSHOT);
		}
	}

	/**
	 * Per-frame housekeeping before rendering.
	 */
	private void initRender()
	{
		AudioPlayers.timer();
		if (LoadingIndicator.isVisible()) LoadingIndicator.hide();
		// One-shot promotion: a depth render requested through INIT_RENDER_DEPTH becomes
		// RENDER_DEPTH for this frame. renderModel clears it after DepthMap has drawn.
		if (INIT_RENDER_DEPTH )
		{
			RENDER_DEPTH = true;
			INIT_RENDER_DEPTH = false;
		}

		// Per-frame statistics start from zero here. The scene passes add to them, and the FPS log
		// in renderModel prints them once per second.
		Lepton.VRIMAGE_COUNT = 0;
		Lepton.ALPHA_BATCH_COUNT = 0;
		Lepton.BATCH_COUNT = 0;
		Lepton.ALPHA_TRI_COUNT = 0;
		Lepton.REFL_TRI_COUNT = 0;
		Lepton.TRI_COUNT = 0;
		MATRIX_MULT_COUNT = 0;
		frameNo++;

		if ( firstDraw )
		{
            if ( Lepton.USE_COMPRESSED_TEXTURES )
            {
				byte[] manifest = ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST_NAME_FILE);
            	// Without a download manifest, on Lepton.OCULUS_DEVICE, or when started from VR,
            	// support is read from the GL extension list. Otherwise the manifest text decides
            	// which compressed format the downloaded content uses.
            	if ( manifest == null || Lepton.OCULUS_DEVICE ||
						VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR )
				{
					checkSupportedCompression();
					boolean PVR_SUPPORTED = Lepton.PVR_SUPPORTED;
					// When ETC and DXT are both available, DXT is dropped. ASTC is chosen when it
					// is both enabled and supported; otherwise ETC is used exactly when the device
					// supports it.
					if ( Lepton.ETC_SUPPORTED && Lepton.DXT_SUPPORTED ) Lepton.DXT_SUPPORTED = false;
					if (Lepton.ASTC_ENABLED && Lepton.ASTC_SUPPORTED)
					{
						Lepton.USE_ASTC_COMPRESSION = true;
					}
					else
					{
						Lepton.USE_ETC_COMPRESSION = Lepton.ETC_SUPPORTED;
					}

					if ( !Lepton.ETC_SUPPORTED && !Lepton.DXT_SUPPORTED && !Lepton.ASTC_SUPPORTED )
					{
						// neither ASTC, DXT nor ETC compression is supported. Fallback is 32-bit uncompressed
						Lepton.USE_COMPRESSED_TEXTURES = false;
					}
				}
             	else
				{
					String text = new String(manifest);
					Log.w(TAG,"Using manifest: " + text);
					// "astc" is checked before "ktx", so a manifest that mentions both selects
					// ASTC. A manifest that mentions neither leaves the compression flags as they
					// were.
					if (text.contains("astc"))
					{
						Lepton.ASTC_SUPPORTED = true;
						Lepton.USE_ASTC_COMPRESSION = true;
					}
					else
					if ( text.contains("ktx") )
					{
						Lepton.ETC_SUPPORTED = true;
						Lepton.USE_ETC_COMPRESSION = true;
					}
				}
			}
			// Marked as determined even when compressed textures are not in use, so anything
			// waiting on this flag is not held back.
			Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
			Log.w(TAG,"USE_ASTC_COMPRESSION="+Lepton.USE_ASTC_COMPRESSION);
			Log.w(TAG,"USE_ETC_COMPRESSION ="+Lepton.USE_ETC_COMPRESSION);
			firstDraw = false;
			// The controller model is loaded once, on the first drawn frame, and only when both
			// flags are set.
			if (CONTROLLER_MODEL && Lepton.OCULUS_DEVICE) ControllerModel.load(Lepton.activity);
		}

		Lepton.CURRENT_TIME = Lepton.getTime();
			
		if (GlobeLattice.globeCascades!=null) {
			GlobeLatticeCascade.animateCascades();
		}
		if (Lepton.BENCHMARKING)
		{
			thetaIncrement += 0.5f;
		}
		// The tracked-hotspot list is emptied at the start of each frame, filled during rendering,
		// and turned into one event at the end of renderModel. While the list is null, tracking is
		// off.
		if (trackedHotspotsList != null ) {
			trackedHotspotsList.delete(0, trackedHotspotsList.length());
			TRACKED_HOTSPOT_Z = UI.getBooleanProp("tracked-hotspot-Z", false);
		}
		// frameNo restarts at 0 on each load, so this VR display event fires 60 frames after every
		// model load.
		if ( ( VR.ACTIVE || Lepton.OCULUS_DEVICE ) && frameNo == 60)
		{
			UI.fireEvent("vrDisplayOn(true,Daydream)");
			Log.d(TAG,"vrDisplayOn(true,Daydream) event fired");
		}
	}
	
	/**
	 * Load 3D Model. Perform post-load actions.
	 */

	private void loadModel()
	{
        double time = Lepton.getTime();
		Log.d(TAG,"****** LeptonRenderer.loadModel called");
		UI.clearGlobalVar();
        // A cache hit skips LeptonModel.load entirely, including fake-alpha detection. Without the
        // cache, or on a miss, Lepton.MODEL becomes null and a fresh load follows.
        if ( Lepton.KEEP_ALL_MODELS_IN_MEMORY && LeptonRenderer.modelsInMemory != null )
        {
			Lepton.MODEL = modelsInMemory.get(MODEL_TO_LOAD);
			Log.w(TAG,"********** Got model "+MODEL_TO_LOAD+" from cache");

        }
        else
        {
            Lepton.MODEL = null;
        }

		if (Lepton.MODEL == null )
		{
			Lepton.MODEL = new LeptonModel();
            Lepton.MODEL.load(MODEL_TO_LOAD);
            // A load that leaves Lepton.SCENE null counts as failed. The model is dropped and
            // MODEL_TO_LOAD is cleared, so drawFrame does not retry it every frame.
            if (Lepton.SCENE == null)
            {
                Lepton.MODEL = null;
                MODEL_TO_LOAD = null;
                return;
            }
			Log.d(TAG,"****** LeptonRenderer.loadModel ended");
			if (Lepton.DETECT_FAKE_ALPHA) FakeAlpha.detectFakeAlpha();
        }

        MODEL_TO_LOAD = null;
		LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME,false,false); 
		INIT_SCRIPT_RUNNING = true;
		// Resetting frameNo restarts the 30-frame wait in isSceneStable, which holds off hotspot
		// detection for the new scene.
		frameNo = 0;
		modelNo++;
		Lepton.SCENE.createChildrenArrays();

		Log.e(TAG, "********* MODEL LOADED ******** time = " + (int)( 1000.0 * (Lepton.getTime() - time) ) + " msec");
        UI.setSize();
        if (Lepton.BENCHMARKING) {
        	benchmarkingRunStartTime = Lepton.getTime();	
        	benchmarkingFrameNo = 0;
        }
        Shaders.loadProperProgram();

		// Set by load3DModel and cleared only here, after the scene has been set up and its shader
		// program chosen.
		MODEL_LOADING = false;

		if (ScreenImageView.PAGE_TRANSITION_STARTED ) ScreenImageView.interruptDelay();
		if (Lepton.VR_CLIENT )
		{
			if (Lepton.BLUETOOTH_ENABLED )
			{
				Bluetooth.requestSceneState();
			}
			else
				VR_Client.requestSceneState();
		}
	}

	private void unloadModel()
	{
		// Capture branch: when page transitions need a 3D snapshot and none has been taken yet,
		// the framebuffer is copied into a bitmap, and unloading is put off by clearing
		// ALLOWED_TO_UNLOAD. This is skipped when a VR swap is requested.
		if ( ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D && ScreenImageView.screenImageView!=null && ScreenImageView.screenImageView.bitmap3D==null &&
				( !Lepton.VR_ENABLED || !VR.REQUEST_VR_SWAP_TO ) )
		{
			Log.d(TAG,"**************unloadModel readPixelBuffer started");
			LeptonHotspot.readPixelBuffer();
			ScreenImageView.screenImageView.bitmap3D = Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888);
			Log.d(TAG,"**************unloadModel readPixelBUffer ended");
			CAPTURE_SCREEN = false;
            ALLOWED_TO_UNLOAD = false;
			return;
		}

		if (!ALLOWED_TO_UNLOAD) return;

		Log.e(TAG,"******************** UNLOAD 3D MODEL *********************");
		// Alpha sorting is stopped before the model is unloaded and released only after both batch
		// lists are emptied, so no queued batch is left pointing at objects of the old model.
		LeptonAlphaSort.stop();
		Lepton.MODEL.unload();
		Lepton.MODEL = null;
		alphaBatches.clear();
		fadingBatches.clear();
		LeptonAlphaSort.release();
		MODEL_TO_UNLOAD = false;
		Log.w(TAG,"***** 3 MODEL_TO_UNLOAD = " + MODEL_TO_UNLOAD);
		// Resets the fade, AR appearance timers, touch state, video textures, camera theta
		// scaling, post-processing and fog, so the next model starts from default view state.
		FADE_ALL_ALPHA = 1f;
		LeptonTango2.startModelDisappearanceTime =
		LeptonTango2.startModelAppearanceTime    = 0;
		TouchController.initialize();
		VideoTexture.releaseAll();
		frameNo = 0;
		LeptonView.SCALE_THETA = 1;
		LeptonView.THETA_RANGE_SET = false;
		ShaderPostProc.release();
		if (Fog.FOG_ENABLED ) Fog.setFog(false, 0f, 0f, 0f);
		StereoRenderer.VR_CAMERA_PARENT_ID = null;
	}
	
	/**
	 * Performed every frame.
	 * Rendering of transparent objects is deferred.
	 * Translucent batches are collected in alphaBatches and fading batches in fadingBatches,
	 * and both are drawn after the opaque pass.
	 *
	 */
	private synchronized void renderModel()
	{
        // For this one APP_NAME value, the depth test is switched to GL_LEQUAL before any pass of
        // the frame.
        if (Lepton.APP_NAME.equals("Dell")) GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// execute script if there is one running
		if ( ( ! VR.ACTIVE || VR.stereoPass==0 ) && LeptonScript.isRunning() )
		{
			LeptonScript.performScript();
			if (LeptonScript.isRunning()) AFTER_SCRIPT_FINISHED = 2;
			MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
		}

		// we need to know in advance whether reflection/shadow is visible in the current frame
		if ( !VR.ACTIVE && !Lepton.OCULUS_DEVICE)
		{
			if (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED) LeptonRenderer.isReflectionVisible();
		}
		// detect hotspots after the scene has become stable
		DETECT_HOTSPOTS_ON_FRAME--;
		if (DETECT_HOTSPOTS_ON_FRAME==1) UI.setSceneStable(false);
		// Detection is skipped while the scene is unstable (unless the countdown is at 0), in
		// either AR mode, or in a VR product tour. In these cases it is re-armed by clearing
		// HOTSPOTS_DETECTION_DONE.
		if ( (!isSceneStable() && DETECT_HOTSPOTS_ON_FRAME!=0) ||
				Lepton.ARMode() || Lepton.ARCoreMode() || (VR.ACTIVE && VR.PRODUCT_TOUR_MODE )
		)
		{
			Lepton.DETECT_HOTSPOTS = false;
			HOTSPOTS_DETECTION_DONE = false;
		}
		else
		{
			// Evaluated as: hotspots exist, and either (detection not yet done and no script
			// running) or the countdown reached 0. A stable scene is therefore scanned once until
			// something makes it unstable again.
			if (LeptonHotspot.hotspotCount>0 && ( !HOTSPOTS_DETECTION_DONE &&  !LeptonScript.isRunning() || DETECT_HOTSPOTS_ON_FRAME==0) )
	        {
				HOTSPOTS_DETECTION_DONE = true;
				LeptonView.CAMERA_SNAPPED = false;
				Shaders.useProgram(Shaders.MAIN_SHADER);
				renderHotspots();
				// When rendered hotspots are being visualized, the frame stops here so the
				// detection image stays on screen, and detection is re-armed for the next frame.
				if (Lepton.VISUALIZE_RENDERED_HOTSPOTS)
				{
					HOTSPOTS_DETECTION_DONE = false;
					return;
				}
			}
	        // isSceneStable was called above, so its consecutive-frame counter advances once per
	        // frame through this check.
	        UI.setSceneStable(true);
		}

		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.0");
		
		// render depth map
		if (!VR.ACTIVE && !Lepton.OCULUS_DEVICE )
		{
			if (RENDER_DEPTH )
			{
				DepthMap.renderDepthForMeasure();
				RENDER_DEPTH = false;
			}

			// render shadow maps
			if ( !VideoRecorder.RECORDING && FADE_ALL_ALPHA == 1f )
				Lepton.renderer.shadow.prepareFloorParameters();

            if (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED)
            {
                // While a script moves objects, and for two frames after it ends, the vertical
                // extent is recomputed so the floor shadow and reflection follow the moved
                // geometry.
                if (LeptonScript.isRunning() || AFTER_SCRIPT_FINISHED>0) {
					LeptonObject.getMinMaxY();
                    --AFTER_SCRIPT_FINISHED;
                }
                if (Lepton.SHADOW_VISIBLE && !Lepton.RENDER_ALPHA_ONLY)
                	Lepton.renderer.shadow.prepare();
            }
			if (Lepton.TANGO_2_ENABLED && Lepton.tango != null  && Lepton.tango.isInitializing() )
            {	// ignore object motion in AR mode before the point cloud is initialized
				UI.setSceneStable(false);
            }
		}
		// A fully faded-out scene skips every draw call below, including VR images, controller,
		// FPS and tracking.
		if (FADE_ALL_ALPHA==0f ) return;
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1");
		Shaders.useProgram(Shaders.MAIN_SHADER);
        if (Fog.FOG_ENABLED ) Fog.setFogPar(false, false);

        this.render();

		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.2");


		 if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.3");
		 // Fading batches go first: their first pass writes depth, so the translucent batches
		 // drawn afterwards are depth-tested against them.
		 if (fadingBatchCount>0 ) renderFading();
		 if (alphaBatchCount>0 ) renderAlpha();
		 if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.4");
		 // render vr symbol
		 if (!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS )
		 	LeptonVRImage.renderImages(false);
		 if (( (Lepton.VR_ENABLED && VR.ACTIVE) || VR_EMULATION || Lepton.OCULUS_DEVICE ) && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS )
		 {
			 if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.5");
			 if (Lepton.VR_HOTSPOTS_VISIBLE )
			 {
				 // The non-optimized path draws each hotspot with blending on and depth writes
				 // off, then restores both to their defaults.
				 if (OPTIMIZED_VR_HOTSPOTS )
				 	LeptonHotspot.renderHotspotsVR();
				 else
				 {
					 GLES20.glEnable(GLES20.GL_BLEND);
					 GLES20.glDepthMask(false);
					 if (VR.PRODUCT_TOUR_MODE )
					 {
						 LeptonHotspot.recalcSize();
					 }
					 for (int i=0; i<Lepton.hotspots.size(); i++)
						 Lepton.hotspots.get(i).render(true);
					 GLES20.glDisable(GLES20.GL_BLEND);
					 GLES20.glDepthMask(true);
				 }
			 }
			 if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.6");
		}
		if (Lepton.VR_ENABLED && ( VR.ACTIVE || Lepton.OCULUS_DEVICE  ) && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS )
		{
			// A failure in controller update or rendering is logged and does not abort the rest of
			// the frame.
			try
			{
				if (Lepton.OCULUS_DEVICE) VR_Controller.update();
				if (!Lepton.OCULUS_DEVICE || !RENDERING_PAUSED )
					VR_Controller.render(VR.stereoPass);
			}
			catch (Exception e)
			{
				System.err.println(e);
				e.printStackTrace(System.err);
			}
		}
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.7");

		if (!VR.ACTIVE || VR.stereoPass==0)
		{	
			// initiate double tap zoom
			if (DOUBLE_TAP_X>0)
			{
				if (isTapOnObject())
					LeptonView.CAMERA.doubleTapZoom(DOUBLE_TAP_X, DOUBLE_TAP_Y);	
				DOUBLE_TAP_Y = DOUBLE_TAP_X = -1.f;
				INITIATE_DOUBLE_TAP_ZOOM = false;
			}
			
			// render hotspots visualization
			if (Lepton.VISUALIZE_HOTSPOTS )
			{
				for (int i=0; i<Lepton.hotspots.size(); i++)
				{	
					Lepton.hotspots.get(i).render(false);
				}
			}
			
			// Averages over each run of benchmarkingRunLength frames. For example, 1000 frames in
			// 16.0 time units gives 1000/16 = 62.5, kept to two decimals through the int cast.
			if (Lepton.BENCHMARKING)
			{
				benchmarkingFrameNo++;
				
				if (benchmarkingFrameNo == benchmarkingRunLength) {
					double benchmarkingRunEndTime = Lepton.getTime();
					double fps = (int)(1000.0 / (benchmarkingRunEndTime - benchmarkingRunStartTime ) * 100) / 100.0;
					Log.e(TAG, "Average " + fps + " FPS"  ); 
					benchmarkingFrameNo = 0;
					benchmarkingRunStartTime = Lepton.getTime();
				}
			}
			if (trackedHotspotsList != null) {
				if (trackedHotspotsList.length() > 0) {
					// The list's last character is dropped and the rest is wrapped, so a list
					// reading "a,b," becomes "trackHotspots(a,b)". The event fires only when the
					// string differs from the one last fired.
					trackedHotspotsList.delete(trackedHotspotsList.length() - 1, trackedHotspotsList.length());
					trackedHotspotsList.insert(0, "trackHotspots(");
					trackedHotspotsList.append(")");
					String eventString = trackedHotspotsList.toString();
					if (!eventString.equals(lastTrackedEvent)) {
						UI.fireEvent(eventString);
						lastTrackedEvent = eventString;
					}
				}

				trackCount++;
			}
            UI.postGlobalVar();

		}
		// show frame rates FPS number
		if (Lepton.SHOW_FPS && (!VR.ACTIVE || VR.stereoPass==1) )
		{
			FPS++;
            long second = Lepton.getTimeSeconds();
            if (second != lastSecond )
            {
            	if (Lepton.OCULUS_DEVICE) FPS /= 2;
            	Log.e(TAG, FPS 	+ " FPS. " + Lepton.TRI_COUNT + " triangles. " 
						+ Lepton.REFL_TRI_COUNT + " refl.tris. " 
            			+ Lepton.ALPHA_TRI_COUNT + " alpha tris. "
            			+ Lepton.BATCH_COUNT	+ " batches. " + Lepton.ALPHA_BATCH_COUNT + " alpha batches. "
						+ MATRIX_MULT_COUNT + " matr.mults. "
						+ LeptonScript.runningCount() + " scr. "
						+ Lepton.VRIMAGE_COUNT + " VR img "
						+ framebufferWidth+"x"+framebufferHeight
            	);
                if (VR.ACTIVE && SHOW_VR_FPS && VR.stereoPass==1 )
					LeptonVRDialog.showFPS(FPS);
            	Lepton.ALPHA_SORT_COUNT = 0;
                lastSecond = second;
                touchEventCount = 0;
                FPS = 0;
                VR_FPS = 0;
            }
		}
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.8");
	}


    private static String loadFileFromURL;
	private void loadFromURL()
	{
		Log.e(TAG, "Lepton.FILENAME_FROM_URL 0 =" + Lepton.FILENAME_FROM_URL);
		// The name is copied into a static field and the source is cleared before posting, so the
		// next frame's checks see null and do not start the load twice. The runnable reads the
		// copy on the UI thread.
		loadFileFromURL = Lepton.FILENAME_FROM_URL;
		Lepton.FILENAME_FROM_URL = null;
		Lepton.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.e(TAG, "loadFileFromURL =" + loadFileFromURL);
				Lepton.ui.load(loadFileFromURL);
			}
		});
	}


    public static void clear(boolean drawBackground)
    {
        int value = 0;

		// In the first AR mode, the camera texture replaces the color clear when a model is
		// present and textures are used. Otherwise the screen is cleared to transparent black. The
		// ARCore branch always draws its texture and clears only depth.
		if (Lepton.TANGO_2_ENABLED && Lepton.tango != null && Lepton.tango.isActivated() )
		{
			if (!Lepton.tango.useTexture() || Lepton.MODEL == null)
			{
				GLES20.glClearColor(0f, 0f, 0f, 0f);
				value = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
			}
			else
			{
				Lepton.tango.renderTexture(false);
				value = GLES20.GL_DEPTH_BUFFER_BIT;
			}
		}
        else if (Lepton.ARCORE_ENABLED && Lepton.arcore!=null && Lepton.arcore.isActivated() )
        {
			Lepton.arcore.renderTexture(false);
			value = GLES20.GL_DEPTH_BUFFER_BIT;
        }
        else
		{
			// A background image, when one is drawn, replaces the color clear entirely. Only depth
			// is cleared, and none of the background options below run.
			if (Lepton.imageBG != null && (!Lepton.VR_ENABLED || !VR.ACTIVE)) {
				if (Lepton.imageBG.renderImageBG()) {
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
					return;
				}
			}

            // drawBackground false gives opaque black, as used by hotspot detection. Otherwise the
            // stored background color is used, or the gradient is drawn. After a gradient, depth
            // is cleared only with CLEAR_DEPTH_ON_GRAD, and otherwise nothing is cleared at all.
            if (!drawBackground)
            {
                value = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
                GLES20.glClearColor(0f, 0f, 0f, 1f);
            }
            else if (!Gradient.IS_SET)
            {
                value = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
                GLES20.glClearColor(BGCOLOR_RED, BGCOLOR_GREEN, BGCOLOR_BLUE, 1f);
            }
            else
			{
				Gradient.render();
				if (Lepton.CLEAR_DEPTH_ON_GRAD)
				{
					value = GLES20.GL_DEPTH_BUFFER_BIT;
				}
			}
        }
        if (value!=0)
            GLES20.glClear(value);
    }
	
	public static int currentVBO = -1;

	/**
	 * Set global vertex attribute array.
	 * 
	 * @param index of VBO
	 * @param enforceRefresh rebind even if the VBO is already current
	 */
	public static void setGlobalBufferObject(int index, boolean enforceRefresh)
	{
		// currentVBO caches the bound index, so repeated calls for the same buffer skip the GL
		// calls. Callers that bind another array buffer themselves must pass enforceRefresh,
		// because the cache cannot see that.
		if (enforceRefresh || currentVBO!=index)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[index]);
			GLES20.glEnableVertexAttribArray(0);
			// Vertices are interleaved, 8 floats (32 bytes) each. Attribute 0 reads 3 floats at
			// byte 0, attribute 1 reads 2 floats at byte 12, and attribute 2 reads 3 floats at
			// byte 20.
			GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 8 * 4, 0);
			GLES20.glEnableVertexAttribArray(1);
			GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8 * 4, 3 * 4);
			GLES20.glEnableVertexAttribArray(2);
			GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 8 * 4, 20);
			currentVBO = index;
		}
	}

	public static boolean RENDERING_PAUSED = false;
	public static int RENDERING_PAUSED_FRAME = 0;
	/**
	 * Null disables hotspot tracking. When it is set, initRender empties it each frame and
	 * renderModel turns its contents into a trackHotspots event.
	 */
	public static StringBuilder trackedHotspotsList = null;
	public static int trackCount = 0;
	private static String lastTrackedEvent = "";

	public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;
	/**
	 * Frames left until hotspot detection is forced. renderModel decrements it every frame and
	 * acts at 1 and at 0, so -1 means no forced detection is pending.
	 */
	public static int DETECT_HOTSPOTS_ON_FRAME = -1;

	private void renderHotspots()
	{
		//render hotspot geometry into the framebuffer
		ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = UI.getBooleanProp("hotspots-behind-translucent",false);
		if (LeptonHotspot.USE_FBO)
			LeptonHotspot.setFBO();
		GLES20.glDisable(GLES20.GL_DITHER);

		// Detection draws on an opaque black clear, without the background. With DETECT_HOTSPOTS
		// set, render() skips the reflection, shadow and VR-image passes, so only the scene
		// geometry lands in the buffer.
		clear(false);
		
		Lepton.DETECT_HOTSPOTS = true;
		GLES20.glDepthMask(true);	
		render();
		// Detection order: scene geometry is drawn and its objects collected, the flag is cleared,
		// hotspots are drawn, visible ones are found and reported, and then the default
		// framebuffer is restored if an FBO was used.
		LeptonHotspot.getHotspotsObjects();
		Lepton.DETECT_HOTSPOTS = false;
		
		LeptonHotspot.renderHotspots(false);
		LeptonHotspot.findVisibleHotspots();
        UI.reportVisibleHotspots();
		
		//restore the default framebuffer
		if (LeptonHotspot.USE_FBO)
			LeptonHotspot.resetFBO();
		
		//clear the framebuffer unless the rendered hotspots are visualized
		if ( ! Lepton.VISUALIZE_RENDERED_HOTSPOTS) 
		{
			clear(true);
		}
	}
	
	@SuppressWarnings("unused")
	private static void printInfo()
	{		
		String gl_version = 	GLES20.glGetString(GLES20.GL_VERSION);	
		String gl_renderer =  GLES20.glGetString(GLES20.GL_RENDERER);
		String gl_extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);	
		Log.w(TAG, "Opengl ES version: " + gl_version);
		Log.w(TAG, "Device Name: " + gl_renderer);
		
		String[] extensions = gl_extensions.split(" ");
		boolean DXT1_SUPPORT = false;
		boolean ASTC_SUPPORTED = false;
		
		for (int i = 0; i < extensions.length; i++) {
			Log.w(TAG, "Supported Extension: " + extensions[i]);
			if (extensions[i].indexOf("texture_compression_dxt1") != -1)
				DXT1_SUPPORT = true;
			if (extensions[i].indexOf("texture_compression_astc") != -1)
				ASTC_SUPPORTED = true;
		}

		boolean ETC1_SUPPORTED = ETC1Util.isETC1Supported();


		Log.w(TAG, "DXT Supported: " + DXT1_SUPPORT);		
		Log.w(TAG, "ETC1 Supported: " + ETC1_SUPPORTED);
		Log.w(TAG, "ASTC Supported: " + ASTC_SUPPORTED);
		
		int[] values = new int[100];
		
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, values,0);
		Log.w(TAG, "GL_MAX_VERTEX_UNIFORM_VECTORS: " + values[0]);
		GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, values,0);
		Log.w(TAG, "GL_MAX_FRAGMENT_UNIFORM_VECTORS: " + values[0]);
		GLES20.glGetIntegerv(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, values,0);
		Log.w(TAG, "GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: " + values[0]);					
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, values,0);
		Log.w(TAG, "GL_MAX_TEXTURE_IMAGE_UNITS: " + values[0]);	
		GLES20.glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES,values,0);
		Log.w(TAG, "GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES: " + values[0]);	
		
		float[] v = new float[100];
		GLES20.glGetFloatv(GLES20.GL_DEPTH_RANGE, v,0);
		Log.w(TAG, "GL_DEPTH_RANGE: " + v[0] + " .. " + v[1]);		
		
		
		int[] R = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_RED_BITS, R,0);
		Log.w(TAG, "GL_RED_BITS: " + R[0]);
		
		GLES20.glGetIntegerv(GLES20.GL_ALPHA_BITS, R,0);
		Log.w(TAG, "GL_ALPHA_BITS: " + R[0]);

		GLES20.glGetIntegerv(GLES20.GL_DEPTH_BITS, R,0);
		Log.w(TAG, "GL_DEPTH_BITS: " + R[0]);
	}
	
	public static void checkSupportedCompression()
	{
		String gl_extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		String[] extensions = gl_extensions.split(" ");
		// Index-buffer use starts false for each scan. It becomes true when an extension name
		// contains "element_index_uint", and NEVER_USE_INDEX_BUFFER overrides that afterwards.
		LeptonAlphaSort.USE_INDEX_BUFFER = false;
		for (int i = 0; i < extensions.length; i++) {
			if (Lepton.PRINT_EXTENSIONS) Log.d(TAG, "Supported Extension: " + extensions[i]);
			if ( extensions[i].indexOf("texture_compression_dxt1") != -1 
					|| extensions[i].indexOf("texture_compression_s3tc") != -1 )
				Lepton.DXT_SUPPORTED = true;
			if ( extensions[i].indexOf("texture_compression_pvrtc") != -1 )
				Lepton.PVR_SUPPORTED = true;
			if ( extensions[i].indexOf("element_index_uint") != -1 )
				LeptonAlphaSort.USE_INDEX_BUFFER = true;
			if ( extensions[i].indexOf("texture_compression_astc") != -1 )
				Lepton.ASTC_SUPPORTED = true;
		}
		if (LeptonAlphaSort.NEVER_USE_INDEX_BUFFER )
			LeptonAlphaSort.USE_INDEX_BUFFER = false;

		Lepton.ETC_SUPPORTED = ETC1Util.isETC1Supported();
		Log.w(TAG, "PVRTC Supported: " + Lepton.PVR_SUPPORTED);		
		Log.w(TAG, "DXT   Supported: " + Lepton.DXT_SUPPORTED);		
		Log.w(TAG, "ETC1  Supported: " + Lepton.ETC_SUPPORTED);
		Log.w(TAG, "ASTC  Supported: " + Lepton.ASTC_SUPPORTED);
		Log.w(TAG, "Alpha Sort with Index Array: " + LeptonAlphaSort.USE_INDEX_BUFFER);
	}
	
	
	
	/**
	 * Reusable batch pools. addAlphaBatch and addFadingBatch refill existing entries before adding
	 * new ones, so each list keeps its largest size. The counts below mark how many entries are
	 * valid in this frame.
	 */
	private static ArrayList<AlphaBatch> alphaBatches = new ArrayList<>();
	private static ArrayList<AlphaBatch> fadingBatches = new ArrayList<>();
	
	private static int alphaBatchCount, fadingBatchCount;
	
	private void renderAlpha()
	{
		if (LeptonAlphaSort.SKIP )
			return;
		if (Fog.FOG_ENABLED ) Fog.setFogPar(false, true);

		GLES20.glEnable(GLES20.GL_BLEND);
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects colors already multiplied by alpha. Depth
		// writes stay on only during a depth render, so translucent surfaces do not hide each
		// other.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
        boolean useSortedTransparent = false;
		if (!RENDER_DEPTH ) GLES20.glDepthMask(false);
        if ( !Lepton.USE_ALPHA_SORT)
            useSortedTransparent = false;
        else
        {
        	// sorting is done only in the first stereo pass, later passes reuse the sorted order
        	if ( !VR.ACTIVE || VR.stereoPass==0 )
        	{
        		// EHL batches are drawn directly before sorting. Sorting runs only on pass 0 in
        		// VR, and the second eye reuses that sorted order.
        		if (Lepton.MODEL.hasEHL )
        		{
					for (int i = 0; i < alphaBatchCount; i++) {

						AlphaBatch batch = alphaBatches.get(i);
						if (batch.isEHL) {
							batch.object.renderBatch(batch, true);
						}
					}
				}
				LeptonAlphaSort.alphaSort(alphaBatches,alphaBatchCount);
        	}
        	useSortedTransparent = true;
    	}

		if (useSortedTransparent)
		{
			LeptonAlphaSort.renderSorted();
    	}
    	else
		{
			if ( (!Lepton.USE_ALPHA_SORT || !LeptonAlphaSort.ALPHA_RENDER_IN_PAR )
				)
			{
				renderBatches(alphaBatchCount,alphaBatches, true,true);
			}
    	}
	

		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
    }
	
	private void renderFading()
	{
		Uniforms.setUniform4f(2,1, 1, 1, 1);
		// pass 1 - render depth	
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glColorMask(false, false, false, false);
		GLES20.glDepthMask(true);
		// Pass 1 writes only depth, with color writes masked, so each pixel keeps just the nearest
		// fading surface. Pass 2 then blends color only where the depth is equal, so overlapping
		// parts of a fading object are blended once instead of stacking.
		renderBatches(fadingBatchCount, fadingBatches, false, false);

		// pass 2 - blend color where the depth is equal
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glColorMask(true, true, true, true);        	
		if ( defaultDepthFunc[0]==-1 ) GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC,defaultDepthFunc,0);
		GLES20.glDepthFunc(GLES20.GL_EQUAL);
		if (!RENDER_DEPTH ) GLES20.glDepthMask(false);
		renderBatches(fadingBatchCount, fadingBatches, true,false);
		GLES20.glDepthFunc(defaultDepthFunc[0]);
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
    }

	private void renderBatches(int count, ArrayList<AlphaBatch> batches, boolean checkFrustum, boolean isAlpha)
	{
		for (int i=0; i<count; i++) {	
            AlphaBatch batch = batches.get(i);
			batch.object.renderBatch(batch, checkFrustum );
		}
		// Counts every batch drawn. A fading list goes through twice in renderFading, so for
		// example 3 fading batches add 6.
		Lepton.ALPHA_BATCH_COUNT += count;
	}

    public void setBGColor(float r, float g, float b)
    {
    	BGCOLOR_RED = r;
    	BGCOLOR_GREEN = g;
    	BGCOLOR_BLUE = b;
    	Log.e(TAG,"setBGColor "+r+" "+g+" "+b);
    }

	public static void load3DModel(String str)
	{
		MODEL_LOADING = true;
		if (Lepton.VR_CLIENT)
		    VR_Client.resetWaiting();
		Log.e(TAG, "*******************************************************");
		Log.e(TAG, "********* LOAD 3D MODEL " + str + "*****");
		Log.e(TAG, "*******************************************************");

		String FOLDER = UI.webView.getFolder();
		// Relative paths are resolved against the web view's folder. With folder "shop", "car.obj"
		// becomes "shop/car.obj", "shop/car.obj" is kept, and "../x" becomes "shop/../x" before
		// sanitizing. With an empty folder the path is used as given.
		if (!FOLDER.equals("") && str.startsWith("../") )
		{
			str = ContentManagerQS.sanitize(FOLDER + "/" + str);
			Log.e(TAG, "********* LOAD 3D MODEL " + str + "*****");
			Log.e(TAG, "*******************************************************");
		}
		else if (!FOLDER.equals("") && !str.startsWith(FOLDER + "/"))
		{
			str = ContentManagerQS.sanitize(FOLDER + "/" + str);
			Log.e(TAG, "********* LOAD 3D MODEL " + str + "*****");
			Log.e(TAG, "*******************************************************");
		}

		// The old model is only marked for unload here, and the new path is stored. drawFrame
		// unloads and then loads on the rendering thread, in that order, within one frame.
		unload3DModel();
		MODEL_LOADED = MODEL_TO_LOAD = str;
		LeptonView.CAMERA_MODE = 0;
        LeptonView.SCALE_PHI = 1f;
        LeptonView.SCALE_THETA = 1f;
		UI.sceneStable = true;
		// sceneStable is forced to true before setSceneStable(false) is called.
		UI.setSceneStable(false);
        if ((Lepton.SHADOW_ENABLED || Lepton.TANGO_2_ENABLED) && Lepton.renderer.shadow != null)
    		Lepton.renderer.shadow.reset();
		// Loading needs continuous frames, because the load itself happens inside drawFrame.
		if (Lepton.renderer != null && (!Lepton.OCULUS_DEVICE ) )	Lepton.renderer.setRenderMode(RENDERMODE_CONTINUOUSLY);

		if (Lepton.USE_SOCIAL_NETWORKS)
			UI.sendSocial();
		Log.e(TAG, "********* LOAD 3D MODEL " + str + " ended *****");
	}
	
	public static void unload3DModel() 
	{
		RENDERING_PAUSED = false;
		LeptonScript.resetScripts();
		// Mirrors, AR scale, video capture, background image, consistent-Z and the explicit near
		// plane are reset at once. The model itself is unloaded later on the rendering thread.
		if (Lepton.MODEL != null)
		{
			LeptonMirror.deleteMirrors();
			MODEL_TO_UNLOAD = true;
			Log.w(TAG,"***** MODEL_TO_UNLOAD = " + MODEL_TO_UNLOAD);
			Log.w(TAG,"***** sceneUnloaded fired" );
			UI.fireEvent("sceneUnloaded");
			if (Lepton.TANGO_DEVICE && UI.videoRecorder != null)
			{
				UI.videoRecorder.stopVideoCapture();
			}
			if (Lepton.TANGO_DEVICE && Lepton.tango!=null ) LeptonTango2.resetScaleAR();
			if (Lepton.ARCORE_DEVICE && Lepton.arcore!=null ) Lepton.arcore.resetScaleAR();
			ImageBG.hide();
			Lepton.imageBG = null;
			Lepton.CONSISTENT_Z = false;
			UI.GLOBAL_PROPERTIES.put("consistent-z","false");
			CAMERA_NEAR_PLANE = 0;
			if (Digger.HAS_DIGGER) Digger.releaseAll();
		}
	}

    /**
     * 0 selects the automatic near plane. Values up to 1 are used as a fraction of the camera
     * distance, and values above 1 as an explicit distance scaled by 1/mm (see buildProjection).
     */
    public static float CAMERA_NEAR_PLANE = 0f;


	public static boolean CAPTURE_SCREEN = false;

	public static float reflectionFadingAlpha = 1f, zoomReflectionFade = 1f;
    public static boolean RENDER_SHADOW = false;
    
	public static float[] orientation = new float[16];
	private static float[] perspective = new float[16];

    private static boolean reflectionParSet;
    public static float[] TEMP_MATRIX = new float[16];
    
	public static boolean INIT_SCRIPT_RUNNING = false;
	public static boolean FLOOR_CHECK_DISABLED = false;
	public static boolean REFLECTION_PASS = false;
	// floor reflection strength, offset and alpha
	public static float[] REFLECTION_PAR = {(float)Math.sqrt(0.5f),0,0.3f};
	/**
	 * Derived per frame by calcReflectionPar from REFLECTION_PAR and reflectionFadingAlpha, and
	 * uploaded by setReflectionInternal.
	 */
	public static float[] reflectionPar = new float[4];

    public void buildProjection()
    {
        if (LeptonView.CAMERA == null)
            return;
        
        // Aspect of the drawing area above the toolbar. For example, 1920x1117 with TOOLBAR_HEIGHT
        // 37 gives 1920/1080 = 1.78. A camera aspect of 1.5 (less than 1.78) gives aspectScale
        // 1.5/1.78 = 0.84; otherwise aspectScale is 1/cameraAspect.
        float aspect = (float)framebufferWidth / (framebufferHeight - TOOLBAR_HEIGHT);
        float aspectScale, cameraAspect =  LeptonView.CAMERA.aspect;

        if (cameraAspect < aspect)
            aspectScale = cameraAspect/aspect;
        else
            aspectScale = 1/cameraAspect;
        // Off-center shift. For example, cx = 0.6 at aspect 1.78 gives (0.1/1.78)*2 = 0.11, while
        // cy = 0.6 gives 0.2, since y is scaled by aspect only when aspect is below 1. The shift
        // is left out for the shadow render and for VR emulation.
        float transX = (LeptonView.CAMERA.cx - 0.5f);
        float transY = (LeptonView.CAMERA.cy - 0.5f);

        if (aspect > 1) transX /= aspect;
        if (aspect < 1) transY *= aspect;
        transX *= 2;
        transY *= 2;

        MatrUtil.loadIdentity(orientation);

        if (!RENDER_SHADOW && !VR_EMULATION )
            MatrUtil.translateApply(orientation, transX,transY, 0);
        MatrUtil.scaleApply(orientation, aspectScale, aspectScale, 1);
        MatrUtil.scaleApply(orientation, 1, aspect, 1);
        
        Lepton.currAspectScale = aspectScale;

		LeptonVRImage.adjustClippingPlanes();

        
        boolean tango = (Lepton.TANGO_2_ENABLED  && Lepton.tango != null && Lepton.tango.isActivated());
        boolean ARCORE = Lepton.ARCORE_ENABLED  && Lepton.arcore != null && Lepton.arcore.isPositioned();
        // Clip planes follow the scene's depth range with a 5% margin (10% in AR). For example,
        // GLOBAL_MAX_Z -10 and GLOBAL_MIN_Z -50 give near 9.5 and far 52.5; with mirrors, far
        // grows by 2*40 to 132.5. Expects Lepton.MODEL to be set.
        float NEAR_PLANE_CHECK = Lepton.GLOBAL_MAX_Z * -0.95f;
        float FAR_PLANE_CHECK  = Lepton.GLOBAL_MIN_Z * -1.05f; 
        if (tango || ARCORE ) 
        {
            NEAR_PLANE_CHECK = Lepton.GLOBAL_MAX_Z * -0.90f;
            FAR_PLANE_CHECK  = Lepton.GLOBAL_MIN_Z * -1.10f;
        }
		if (Lepton.MODEL.hasMirrors ) FAR_PLANE_CHECK += 2 * ( Lepton.GLOBAL_MAX_Z - Lepton.GLOBAL_MIN_Z );

        // Near is kept at least 1/mm, and a non-positive far falls back to 1000.
        if (NEAR_PLANE_CHECK < 1/Lepton.MODEL.mm)
            NEAR_PLANE_CHECK = 1/Lepton.MODEL.mm;
        if (FAR_PLANE_CHECK<=0) FAR_PLANE_CHECK = 1000;
        // The else belongs to the inner if. Above 1, CAMERA_NEAR_PLANE sets near directly (capped
        // at 200/mm on Lepton.OCULUS_DEVICE). Otherwise it raises near to at least
        // CAMERA_NEAR_PLANE*dist; for example, 0.1 at dist 50 gives at least 5.
        if (!tango && !ARCORE) 
        	if (CAMERA_NEAR_PLANE>1)									// near plane is set explicitly
        	{
        		NEAR_PLANE_CHECK = (CAMERA_NEAR_PLANE/Lepton.MODEL.mm);
				if (Lepton.OCULUS_DEVICE && NEAR_PLANE_CHECK>200/Lepton.MODEL.mm) NEAR_PLANE_CHECK = 200/Lepton.MODEL.mm;
        	}
        	else
				NEAR_PLANE_CHECK = Math.max(NEAR_PLANE_CHECK, CAMERA_NEAR_PLANE * LeptonView.CAMERA.dist);
		if (LeptonVRImage.RENDER_CUBEMAP) FAR_PLANE_CHECK *= 2f;
        // Fog uses the planes as computed so far. The VR override just below changes only the
        // projection, not these values.
        FOG_ZNEAR = NEAR_PLANE_CHECK;
        FOG_ZFAR = FAR_PLANE_CHECK;
        float fov = LeptonView.CAMERA.fov;

        if (Lepton.VR_ENABLED && ( ( VR.ACTIVE && RENDERING_FOR_VR ) || Lepton.OCULUS_DEVICE ) )
		{
			// In VR without an explicit near plane, near becomes a fixed 100/mm, or 500/mm when no
			// controller model is used, instead of the depth-range estimate.
			if ( CAMERA_NEAR_PLANE==0 )
			{
				if (VR.PRODUCT_TOUR_MODE)
					NEAR_PLANE_CHECK = 100 / Lepton.MODEL.mm;
				else if ( !CONTROLLER_MODEL )
					NEAR_PLANE_CHECK = 500 / Lepton.MODEL.mm;
				else
					NEAR_PLANE_CHECK = 100 / Lepton.MODEL.mm;
			}
			if (Lepton.OCULUS_DEVICE )
			{
				OculusQuestJNI.loadPerspective(VR.stereoPass,Lepton.PROJECTION_MATRIX, NEAR_PLANE_CHECK, FAR_PLANE_CHECK);
			}
			else
			if (StereoRenderer.eye != null)
				System.arraycopy(StereoRenderer.eye.getPerspective(NEAR_PLANE_CHECK, FAR_PLANE_CHECK), 0, Lepton.PROJECTION_MATRIX, 0, 16);
		}
		else if (ARCORE )
		{
			Lepton.arcore.getPerspectiveProjection(Lepton.PROJECTION_MATRIX, NEAR_PLANE_CHECK, FAR_PLANE_CHECK);
		}
		else if ( tango )
		{	// Tango projection matrix
			Lepton.tango.getPerspectiveProjection(Lepton.PROJECTION_MATRIX, NEAR_PLANE_CHECK, FAR_PLANE_CHECK, Lepton.LAST_ORIENTATION_LANDSCAPE );
		}
		else
		{	// non VR projection matrix
			// The non-VR projection is built with aspect 1 and then premultiplied by orientation,
			// which carries the aspect scaling and the off-center shift.
			MatrUtil.loadPerspective(perspective, fov, 1.f, NEAR_PLANE_CHECK, FAR_PLANE_CHECK);
			MatrUtil.multiply(Lepton.PROJECTION_MATRIX, orientation, perspective);
		}

		// modify camera projection
		if (ViewBox.VIEWBOX!=null)
			ViewBox.VIEWBOX.applyTransform(Lepton.PROJECTION_MATRIX);

    }
    
    
    private void prepareTransforms()
    {
        // Starts from identity, so a missing camera leaves an identity model-view matrix.
        MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
        if (LeptonView.CAMERA == null)
        {
            return;
        }

		float zoom_adjustment = Lepton.OCULUS_DEVICE?0.7f:1f;
		LeptonView.CAMERA.apply(thetaIncrement, zoom_adjustment);
		if (Lepton.ARCoreMode() )
		{
			Lepton.arcore.getModelViewMatrix(Lepton.MODELVIEW_MATRIX);
		}
		else if (Lepton.ARMode() )
		{
            Lepton.tango.getModelViewMatrix();
		}

        // Outside VR all transforms are recomputed. In VR the Z range is computed on pass 0 only,
        // and each eye's transform is multiplied into the model-view matrix before the transforms
        // are computed.
        if ( ! VR.ACTIVE && !Lepton.OCULUS_DEVICE ) 
        {
        	Lepton.SCENE.calculateAllTransforms(true, true);
        }
        else
        {
        	if (VR.stereoPass==0) Lepton.SCENE.calculateMinMaxZ();
            if ( VR.PRODUCT_TOUR_MODE && !Lepton.VR_CLIENT )
            {
                MatrUtil.multiply(tempMatr1, VR.EYE_TRANSFORM_MATRIX, Lepton.MODELVIEW_MATRIX);
                System.arraycopy(tempMatr1, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
            }
            else
            {
                StereoRenderer.getVRModelViewMatrix(tempMatr1);       
                MatrUtil.multiply(Lepton.MODELVIEW_MATRIX, VR.EYE_TRANSFORM_MATRIX, tempMatr1);
				if (SHOW_VRCLIENT_DISPLAY && VR.stereoPass==1) sendModelViewToServer();
            }
        	Lepton.SCENE.calculateAllTransforms(false,true);
        }

        // A copy of the finished model-view matrix, taken before any pass changes it.
        System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, Lepton.MODELVIEW_MATRIX_ORIG, 0, 16);
        
        if (Lepton.POINT_LIGHTS_ENABLED )
        {
			// Point-light uniforms are set on their own program, and the main program is bound
			// again, since the passes that follow expect it.
			Shaders.useProgram(Shaders.POINT_LIGHT_SHADER);
			PointLights.setPointLightUniforms();
			Shaders.useProgram(Shaders.MAIN_SHADER);
        }
    }

    public void render()
    {
        // MODEL_TO_UNLOAD is checked again between stages, so a request raised during the frame
        // stops the passes before the next stage reaches the model.
        if (MODEL_TO_UNLOAD)
			return;
        checkGLError("render() enter");
        // Reflection uniforms are uploaded at most once per render() call. This reset lets
        // setReflectionInternal upload them again for the new frame.
        reflectionParSet = false;
		if (Lepton.TANGO_2_ENABLED ) TOOLBAR_HEIGHT = 0;
		if (VR.ACTIVE )
        	VR.setViewport();
        else
        	GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);
        if (!VR.ACTIVE && !Lepton.OCULUS_DEVICE || VR.stereoPass==0 ) 
        	TouchController.handleTouches(); 
        prepareTransforms();
		checkGLError("render() 0");
		if (Digger.HAS_DIGGER)
		{
			Enumeration<Digger> enumDig = Digger.diggers.elements();
			while (enumDig.hasMoreElements())
			  enumDig.nextElement().renderDigger();
		}
        buildProjection();

        checkGLError("render() 1");
        if (MODEL_TO_UNLOAD)
			return;

		boolean vrimagesBehind = UI.getBooleanProp("render-vrimages-behind-opaque",false);
		if (!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && vrimagesBehind) LeptonVRImage.renderImages(true);
		if (MODEL_TO_UNLOAD)
			return;
		// render reflecting models
        if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS &&
				 !VR.ACTIVE && !LeptonMirror.MIRROR_PASS)
        {
			Shaders.useProgram(Shaders.REFLECTION_SHADER);
            setReflectionInternal(true);
        	REFLECTION_PASS = true;
            // The reflected scene is drawn with the opposite face culled, and front-face culling
            // is restored afterwards for the passes that follow.
            GLES20.glCullFace(GLES20.GL_BACK);
            Lepton.SCENE.render();
            REFLECTION_PASS = false;
            GLES20.glCullFace(GLES20.GL_FRONT);
        }
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.1");
		if (MODEL_TO_UNLOAD)
			return;
        //shadows        
        if (Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS
				&& !VR.ACTIVE && !Lepton.OCULUS_DEVICE && !LeptonMirror.MIRROR_PASS )
        {
        	Lepton.renderer.shadow.render();
        }

		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.2");

		GLES20.glEnable(GLES20.GL_DEPTH_TEST); 	    	
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glColorMask(true, true, true, true);
		GLES20.glFrontFace(GLES20.GL_CCW);
	    GLES20.glCullFace(GLES20.GL_FRONT);
	    
		// Batch counts restart each render() call. The opaque scene pass refills the lists through
		// addAlphaBatch and addFadingBatch, and renderModel draws them after this method returns.
		alphaBatchCount = 0;
		fadingBatchCount = 0;


		//===================== render opaque and translucent parts ================================
		if (MODEL_TO_UNLOAD)
			return;
		// On Lepton.OCULUS_DEVICE the scene is not drawn until a camera parent is set (outside
		// product tour mode) or while rendering is paused.
		if (Lepton.OCULUS_DEVICE && StereoRenderer.VR_CAMERA_PARENT_ID==null && !VR.PRODUCT_TOUR_MODE ) return;
		if (Lepton.OCULUS_DEVICE && RENDERING_PAUSED ) return;
		if ( Lepton.MODEL.hasMirrors && ! LeptonMirror.MIRROR_PASS )
		{
			LeptonMirror.renderMirrors();
		}
		Lepton.SCENE.renderScene();
		if (!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && !vrimagesBehind )
			LeptonVRImage.renderImages(true);
		if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.3");
    }
    
    
    //************************** deferred translucent batches *********************
    
	public static void addAlphaBatch(LeptonObject o, LeptonMaterial mat, int offset, int length, float alpha, boolean hasEHL, boolean culled, boolean reflectionCulled)
    {
		// Reuses an existing entry when the pool already has one at this index. For example, with
		// 5 entries and count 2, entry 2 is refilled; at count 5 a new entry is appended.
		if (alphaBatchCount < alphaBatches.size())
		{
			alphaBatches.get(alphaBatchCount).copy(o, mat, offset, length, alpha, hasEHL, culled,reflectionCulled);
		}
		else
		{
			alphaBatches.add(new AlphaBatch(o, mat, offset, length, alpha, hasEHL, culled,reflectionCulled));
		}
    	alphaBatchCount++;
    }

	public static void addFadingBatch(LeptonObject o, LeptonMaterial mat, int offset, int length, float alpha, boolean hasEHL, boolean culled, boolean reflectionCulled)
    {
		if (fadingBatchCount < fadingBatches.size())
		{
			fadingBatches.get(fadingBatchCount).copy(o, mat, offset, length, alpha, hasEHL, culled,reflectionCulled);
		}
		else
		{
			fadingBatches.add(new AlphaBatch(o, mat, offset, length, alpha, hasEHL, culled,reflectionCulled));
		}
		fadingBatchCount++;
    }

    public static boolean isSceneStable()
    {
        // Every condition must hold: no benchmark, no script, no pending double tap, no touch, no
        // measuring, no view-box change, at least 30 frames since the load, and a stable camera.
        boolean ret = true;
        if (Lepton.BENCHMARKING)
            ret = false;
        if (LeptonScript.isRunning())
            ret = false;
        if (INITIATE_DOUBLE_TAP_ZOOM || DOUBLE_TAP_X>=0)
            ret = false;
        if (TouchController.touchCount > 0)
            ret = false;
        if (TouchController.isMeasuring())
            ret = false;
		if (ViewBox.hasBeenChanged() ) ret = false;
        if (frameNo<30)
            ret = false;

		if (ret && LeptonView.CAMERA!=null) ret = LeptonView.CAMERA.isStable();

        // The result is true only after more than 5 consecutive qualifying calls, so the 6th call
        // in a row is the first to return true. Each extra call also advances or resets the
        // counter.
        if (ret)
            stableCount ++;
        else
            stableCount = 0;

        ret = stableCount > 5;

        return ret;
    }

    private static int stableCount = 0;

	private static float[] prevModelViewMatrix = new float[16];

	
	static boolean HOTSPOTS_DETECTION_DONE = true;
	public static float   DOUBLE_TAP_X = -1, DOUBLE_TAP_Y = -1;
	public static boolean INITIATE_DOUBLE_TAP_ZOOM = false;
	public static int 	  DOUBLE_TAP_RGBA[][] = new int[2][1];
	
	private static int benchmarkingFrameNo = 0;
	
	public static void getTapRGBA(int num)
	{	
		// Tap coordinates are fractions of the framebuffer, and y is flipped because GL rows start
		// at the bottom. For example, 0.5 and 0.25 on a 1080x1920 framebuffer read pixel (540,
		// 1440).
		GLES20.glReadPixels((int) (DOUBLE_TAP_X * framebufferWidth), (int) ((1.0 - DOUBLE_TAP_Y) * framebufferHeight), 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(DOUBLE_TAP_RGBA[num]));
	}
	
	public static boolean  isTapOnObject()
	{
		getTapRGBA(1);
		return DOUBLE_TAP_RGBA[0][0] != DOUBLE_TAP_RGBA[1][0];
	}

	public static void pause(double p_time)
	{
		// p_time is relative to now. While already paused, the end time is only ever moved later:
		// with the pause ending at 12, pause(1) at time 10 gives 11 and keeps 12.
		p_time += Lepton.getTime();
		if (RENDERING_PAUSED )
		{
			if (p_time>RENDERING_PAUSE_END_TIME) RENDERING_PAUSE_END_TIME = p_time;
		}
		else
		{
			RENDERING_PAUSED = true;
			RENDERING_PAUSE_END_TIME = p_time;
			RENDERING_PAUSED_FRAME = 0;
			LeptonScript.pauseScript(false);
			Log.w(TAG,"***** Rendering paused");
		}
	}

	public static void resume()
	{
		// Time bases are reset only when a pause was actually active. RENDERING_PAUSED is cleared
		// either way.
		if (RENDERING_PAUSED )
		{
			Lepton.LAST_TIME =
			Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();
			LeptonScript.continueScript(false);
		}
		RENDERING_PAUSED = false;
		Log.w(TAG,"***** Rendering resumed");
	}

	public static void setCameraNearPlane(float p_near)
	{
        LeptonRenderer.CAMERA_NEAR_PLANE = p_near;
        if (p_near < 0) LeptonRenderer.CAMERA_NEAR_PLANE = 0.f;
	}

	public static void  isReflectionVisible()
	{
		if (Lepton.MODEL.is2D)
		{
			Lepton.REFLECTION_VISIBLE = false; Lepton.SHADOW_VISIBLE = false;
			return;
		}
		// Elevation of the camera above the floor, from atan(height / dist) divided by DEG_TO_RAD,
		// compared with phi. Floor effects are visible only when phi - theta is negative and
		// zoomReflectionFade is positive. They are switched off when GLOBAL_MIN_Y is more than 0.1
		// away from FLOOR_MIN_Y, unless that check is disabled.
		float dist = Math.abs(LeptonView.CAMERA.y-Lepton.FLOOR_MIN_Y) ;
		float dx = LeptonView.CAMERA.dist;
		float theta = ((float) Math.atan(dist / dx)) / Lepton.DEG_TO_RAD;
		float phi = LeptonView.CAMERA.phi;
		float angle = phi - theta;
		Lepton.REFLECTION_VISIBLE = Lepton.SHADOW_VISIBLE =
						angle < 0 && zoomReflectionFade > 0;

		if (Lepton.REFLECTION_VISIBLE)
		{
			if ( Math.abs(GLOBAL_MIN_Y-Lepton.FLOOR_MIN_Y)>0.1 && !FLOOR_CHECK_DISABLED )
            {
				Lepton.REFLECTION_VISIBLE = false; Lepton.SHADOW_VISIBLE = false;
            }
			else
			{
				reflectionFadingAlpha = 1;
				if (Lepton.REFLECTION_VISIBLE || Lepton.SHADOW_VISIBLE) 
				{
					// Close to the threshold, the reflection fades linearly. For example, with a
					// threshold of 10 and an angle of -4, alpha = 1 - 6/10 = 0.4; from an angle of
					// -10 downward, alpha stays 1.
					if (angle > -Lepton.REFLECTION_ANGLE_THRESHOLD) 
					{
						reflectionFadingAlpha -= (Lepton.REFLECTION_ANGLE_THRESHOLD - Math
								.abs(angle))
								/ Lepton.REFLECTION_ANGLE_THRESHOLD;
					}
					calcReflectionPar();
				}
			}
		}
	}
    
    public static void setReflectionFromUI(String strength, String offset, String alpha)
    {
    	// The text "false" disables the reflection without parsing anything else. Otherwise all
    	// three values are parsed with Float.parseFloat.
    	if ( strength.equals("false") )
    	{
    		setReflectionEnabled(false);
			return;
    	}
    	Log.d(TAG, "***** setReflectionFromUI "+strength+" "+offset+" "+alpha);
    	
    	// Strength is stored as its square root, so "0.5" gives 0.7071, the same as the default in
    	// REFLECTION_PAR. An alpha of 0 or less disables the reflection.
    	REFLECTION_PAR[0] = (float) Math.sqrt( Float.parseFloat(strength) );
    	REFLECTION_PAR[1] = Float.parseFloat(offset);
    	REFLECTION_PAR[2] = Float.parseFloat(alpha);
    	
    	if ( REFLECTION_PAR[2]<=0 )
			setReflectionEnabled(false);
    	else
    		setReflectionEnabled(true);
    }
    
    private static void setReflectionEnabled(boolean p_enable)
    {
		// In AR mode, or while its session initializes, the setting is saved and applied later
		// instead of changing REFLECTION_ENABLED now.
		if (Lepton.ARMode() || Lepton.tango!=null && Lepton.tango.isInitializing() )
		{
			Lepton.tango.setSavedReflection(p_enable);
			Log.d(TAG,"***** Floor reflection will be enabled/disabled when out of AR mode");
		}
		else
		{
			Lepton.REFLECTION_ENABLED = p_enable;
			if (p_enable)
				Log.d(TAG,"***** Floor reflection is enabled from the UI");
			else	        		
				Log.d(TAG,"***** Floor reflection is disabled from the UI");
		}
    }
    
    private static void calcReflectionPar()
    {
    	// reflectionPar[0]*x + reflectionPar[1] equals strength*(1 - (x - offset)/(alpha -
    	// offset)), a linear ramp from strength at offset down to 0 at alpha. With the defaults
    	// and no fading this gives -2.357, 0.7071 and 0.7071.
    	float strength = REFLECTION_PAR[0] * reflectionFadingAlpha;
    	reflectionPar[0] = -strength / ( REFLECTION_PAR[2] - REFLECTION_PAR[1] );
    	reflectionPar[1] = strength / ( REFLECTION_PAR[2] - REFLECTION_PAR[1] ) * REFLECTION_PAR[1] + strength;
    	reflectionPar[2] = strength;
    }
    
    
    private static boolean setReflectionInternal(boolean p_doReflect)
	{
    	if (p_doReflect)
		{
    		// Below a zoom fade of 0.1 nothing is uploaded. Otherwise the floor range, background
    		// color, fog and ramp parameters are uploaded once per render() call, with the ramp's
    		// third value scaled by zoomReflectionFade.
    		if (zoomReflectionFade < 0.1f) return false;
            if ( ! reflectionParSet )
			{
				Uniforms.setUniform1f(15, Lepton.FLOOR_MIN_Y);
				Uniforms.setUniform1f(16, Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y );
				Uniforms.setUniform1i(25, 6);

				if (!Gradient.IS_SET )
					Uniforms.setUniform4f(14, BGCOLOR_RED, BGCOLOR_GREEN, BGCOLOR_BLUE, 1);
				if (Fog.FOG_ENABLED )
					Fog.setFogPar(true, false);
				Uniforms.setUniform4f(17,reflectionPar[0],reflectionPar[1],reflectionPar[2]*zoomReflectionFade,reflectionPar[3]);
				Uniforms.setUniform1i(8, Gradient.IS_SET?1:0 );
				reflectionParSet = true;
            }
    		return true;
		}
        else
            return false;
    }

    public static int checkGLError(String msg)
    {
        // Returns 0 without querying GL when checking is off. Otherwise it drains every queued
        // error, logging each one, and returns the first code read.
        if (!CHECK_GL_ERROR)
            return 0;
        int chk = GLES20.glGetError();
        int ret = chk;
        while (chk != 0)
        {
            if (chk == GLES20.GL_INVALID_ENUM)	// 1280 0x500
            			Log.e(TAG, msg + " GL Error GL_INVALID_ENUM 0x" + Integer.toHexString(chk));        
            else if (chk == GLES20.GL_INVALID_VALUE) 
            			Log.e(TAG, msg + " GL Error GL_INVALID_VALUE 0x" + Integer.toHexString(chk));        
            else if (chk == GLES20.GL_INVALID_OPERATION) 
            			Log.e(TAG, msg + " GL Error GL_INVALID_OPERATION 0x" + Integer.toHexString(chk));
            else if (chk == GLES20.GL_OUT_OF_MEMORY) 
            			Log.e(TAG, msg + " GL Error GL_OUT_OF_MEMORY 0x" + Integer.toHexString(chk));
            else if (chk == GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) 
            			Log.e(TAG, msg + " GL Error GL_INVALID_FRAMEBUFFER_OPERATION 0x" + Integer.toHexString(chk));        
            else			Log.e(TAG, msg + " GL Error 0x" + Integer.toHexString(chk));
            chk = GLES20.glGetError();
        }
        return ret;
    }
    
    public static void setSceneAlpha(double p_startAppearing,double p_noAnimTime, double p_transitionTime, boolean p_disappear)
    {
    	if (Lepton.MODEL==null)
    	{
    		FADE_ALL_ALPHA = 1f;
    		return;
    	}
    	// Linear fade after a hold time. For example, start 10, hold 1, transition 2, now 12:
    	// (12-10-1)/2 = 0.5, which is also 0.5 when disappearing. Before the hold ends the value
    	// is 0 (1 when disappearing), and a zero transition time jumps straight to 1.
    	double DELTA = Lepton.getTime() - p_startAppearing;
    	double ret;
        if (DELTA < p_noAnimTime)
            ret = 0;
        else {
            if (p_transitionTime != 0) {
                ret = (DELTA - p_noAnimTime) / p_transitionTime;
                if (ret > 1) ret = 1;
            }
            else ret = 1;
        }
        if (p_disappear) ret = 1 - ret;
        FADE_ALL_ALPHA = (float) ret;
        Log.w(TAG,"setSceneAlpha FADE_ALL_ALPHA="+FADE_ALL_ALPHA);
 	}
    
    /**
     * One deferred draw: an object, its material, the offset and length of its range, its
     * effective alpha, and culling flags. Instances live in the reusable pools and are refilled
     * through copy.
     */
    static class AlphaBatch
    {
    	LeptonObject object;
    	LeptonMaterial mat;
    	int offset;
    	int length;
    	float effectiveAlpha;
    	boolean isEHL;
		float []projectionModelViewMatrix = new float[16];
		boolean culled;
		boolean reflectionCulled;
    	
    	public AlphaBatch(LeptonObject theObject, LeptonMaterial theMat, int theOffset, int theLength, float theEffectiveAlpha, boolean theEHL, boolean pCulled, boolean pReflReflectionCulled)
    	{
    		object = theObject;
    		mat = theMat;
    		offset = theOffset;
    		length = theLength;
    		effectiveAlpha = theEffectiveAlpha;
    		isEHL = theEHL;
    		culled = pCulled;
    		reflectionCulled = pReflReflectionCulled;
    	}

		public void copy(LeptonObject theObject, LeptonMaterial theMat, int theOffset, int theLength, float theEffectiveAlpha, boolean theEHL, boolean pCulled, boolean pReflectionCulled)
    	{
    		object = theObject;
    		mat = theMat;
    		offset = theOffset;
    		length = theLength;
    		effectiveAlpha = theEffectiveAlpha;
    		isEHL = theEHL;
    		culled = pCulled;
			reflectionCulled = pReflectionCulled;
    	}
    }

    public static float[] tempMatr  = new float[16];
    public static float[] tempMatr1 = new float[16];

	private void sendModelViewToServer()
	{
		float  matr[] = Lepton.MODELVIEW_MATRIX;

		// Sends only when the model-view matrix differs from the last one sent. After sending, it
		// stores the matrix for the next comparison.
		int diff = 0;
		for (int i=0; i<16; i++)
		if (matr[i]!=prevModelViewMatrix[i])
		{
			diff = 1;
			break;
		}
		if (diff==0 ) return;
		if (  Lepton.BLUETOOTH_ENABLED )
			Bluetooth.sendClientModelView(matr);
		else
		{
			// Without Bluetooth, the 16 values are embedded in a JS call string that the UI layer
			// executes.
			String msg ="lepton.sendToServer(" + '\'' + "lepton.setClientModelView(" +
					matr[0]+","+matr[1]+","+matr[2]+","+matr[3]  +","+matr[4]+","+matr[5]+","+matr[6]+","+matr[7] +","+
					matr[8]+","+matr[9]+","+matr[10]+","+matr[11] +","+matr[12]+","+matr[13]+","+matr[14]+","+matr[15] +")" + '\'' + ")";
			UI.execute(msg,true);
		}
		System.arraycopy(matr,0,prevModelViewMatrix,0,16);
	}

	/**
	 * Set once drawFrame has prepared a Looper on the rendering thread, so Looper.prepare is not
	 * called a second time.
	 */
	private static boolean LOOPER_PREPARED = false;
	public static void trackVRCamera(String data)
	{
	}
}
