/*
 * Hosts the VR renderer as a GvrActivity and coordinates with the main Lepton activity through
 * public static flags, switching the app between Android and VR display. onCreate builds or reuses
 * the shared VR object. When not launched from the UI and the main activity never ran, onCreate
 * also instantiates the manifest's main class by reflection and calls its onCreate after one
 * second. onResume and onPause start and stop the Daydream controller and fire headset events to
 * the page, while onStop and onDestroy free resources through releaseVR. The static activate
 * methods switch in two steps: a first call only requests a model unload and returns, and the real
 * launch or exit runs when unloadFirst is false or, leaving VR, when no model is loaded.
 */
package com.brivorio.android.lepton;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class VR_Activity extends GvrActivity {
	static String TAG = "LeptonVR_Activity";

	//VR_ONLY_MODE=true if VR_Activity has invoked the main activity's onCreate itself
	public static boolean VR_ONLY_MODE=false; 
	/**
	 * When true and not in VR-only mode, onResume counts resumes and on exactly the second one
	 * asks the renderer to reload the model it had loaded.
	 */
	public static boolean LOAD_ON_SECOND_RESUME=false; 
	
	// true if VR Daydream API should be used to go into VR mode. 
	public static boolean USE_DAYDREAMAPI;
	
    public enum StartedFrom {
    	UNKNOWN,
    	ANDROID,
    	VR
    }
    /**
     * Set to VR only by the delayed reflective boot in onCreate; it decides whether releaseVR
     * keeps Gradient and whether onDestroy restarts the main activity.
     */
    public static StartedFrom STARTED_FROM=StartedFrom.UNKNOWN;
    
	// where VR_Activity was first started from
	public static StartedFrom INITIALLY_STARTED_FROM=StartedFrom.UNKNOWN;
	
	// true if VR_Activity is started from the UI
	public static boolean StartedFromUI=false;
	
	// true if the main activity has been started.
	public static boolean MAIN_ACTIVITY_STARTED=false;
	
	// true if content manager should delete VR images and ignore shared images
	public static boolean DELETE_VR_IMAGES=false;
	
	//true if VR renderer should destroy itself when it stops
	private static boolean DESTROY_ON_STOP;
	
	//true if VRINDEX.html should be shown when VR mode is activated.
	private static boolean VRINDEX_ON_RESUME;

	/**
	 * Static so it outlives one activity instance; onCreate replaces it unless VR.NEVER_SHUTDOWN
	 * is true.
	 */
	public static VR vr;
	public static VR_Activity activity;
	/**
	 * Created lazily in onResume and stopped and nulled in onPause, so each resume builds a fresh
	 * manager.
	 */
	private static ControllerManager controllerManager;
	private static DaydreamApi daydream;
	public static Controller controller;
	private static boolean firstStart=true;

	//true if VRINDEX_HTML should be loaded when VR_Activity resumes
	private boolean loadVRindex=false;
	
	// count of onResume calls
	private int RESUME_COUNT=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.w(TAG,"*****************************************");
		Log.w(TAG,"*            VR_Activity.onCreate        *");
		Log.w(TAG,"*****************************************");
		Log.d(TAG,"MAIN_ACTIVITY_STARTED="+MAIN_ACTIVITY_STARTED+" StartedFromUI="+StartedFromUI);
		if (INITIALLY_STARTED_FROM==StartedFrom.UNKNOWN)
			INITIALLY_STARTED_FROM=StartedFrom.VR;
		activity=this;		
		getWindow().getDecorView().setBackgroundColor(0xFF000000);  //black
		// Each creation starts with an empty image table.
		LeptonVRImage.images=new Hashtable<>();
		Log.w(TAG,"LeptonVRImage.images.size()="+LeptonVRImage.images.size());
		
		if (vr==null || VR.NEVER_SHUTDOWN==false)
			vr=new VR(activity);
		setGvrView(vr.getGvrView());
		setContentView(vr.getGvrView());
		VR.ACTIVE=true;
		RESUME_COUNT=0;
		LeptonHotspot.commonVboID[0]=-1;

		if (STARTED_FROM==StartedFrom.VR){
			loadVRindex=true;
		}
		
		// A launch not marked as coming from the UI always loads the VR index on resume; if the
		// main activity has not run yet, the manifest is parsed to find its class.
		if (VR_Activity.StartedFromUI==false){
			loadVRindex=true;
			if (MAIN_ACTIVITY_STARTED==false){
				ManifestParser manifestParser = new ManifestParser();
    			manifestParser.parse(this);
				// The Handler binds to the UI thread's looper, so the delayed boot runs there one
				// second after creation.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Handler handler = new Handler();

						// Invoke the main activity's onCreate after a delay
						handler.postDelayed(new Runnable(){
							// Flags are set before the call so the main class's onCreate sees
							// VR-only mode, and MAIN_ACTIVITY_STARTED keeps a later creation from
							// booting it again.
							public void run(){
				    			VR.ACTIVE=false;
								STARTED_FROM=StartedFrom.VR;
								VR_ONLY_MODE=true;
								MAIN_ACTIVITY_STARTED=true;
						    	Log.w(TAG,"*****************************************");
								Log.w(TAG,"*   VR_Activity invokes onCreate        *");
								Log.w(TAG,"*****************************************");
								Class[] paramTypes= {Bundle.class};  
								Object obj=null;
								try {
									// The instance comes from newInstance rather than an Intent,
									// so only its onCreate body runs; new Object[1] passes a
									// single null Bundle.
									obj = ManifestParser.mainClass.newInstance();
									Method m = ManifestParser.mainClass.getDeclaredMethod("onCreate", paramTypes);
									Log.w(TAG,"Lepton.onCreate="+m);
									m.invoke(obj, new Object[1]);		
					    			VR.ACTIVE=true;
									UI.thisUI.load(Lepton.VRINDEX_HTML);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}}, 1000);
					}
				});
			}
		}
		
		// Cleared so the next creation counts as not from the UI unless activate sets it again.
		StartedFromUI=false;
		LeptonVRImage.deleteAllVRImages();
	} /* END OF ON_CREATE */
	

	
	@Override
	public void onStart(){
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onStart             *");
		Log.d(TAG,"*************************************");
		super.onStart();
	}
	
	
	@Override
	public void onRestart(){
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onRestart            *");
		Log.d(TAG,"*************************************");
		super.onRestart();
	}
	
	
	@Override
  	public void onResume() {
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onResume            *");
		Log.d(TAG,"*************************************");
    	super.onResume();
        // The GvrView is resumed after the activity itself.
        vr.getGvrView().onResume();

		// In VR-only mode no display event is fired, but the headset-on event always is.
		if (VR_ONLY_MODE==false){
			Log.e(TAG,"Fire vrDisplayOn(true,Daydream) Lepton.activity="+Lepton.activity);
			UI.fireEvent("vrDisplayOn(true,Daydream)");
		}
		Log.e(TAG,"vrHeadset on");
		UI.fireEvent("vrHeadsetOn(true,Daydream)");
	    VR.ACTIVE=true;

	    // Two listener instances are used: one receives manager status callbacks, the other the
	    // controller's own events.
	    if (controllerManager==null){ 
	    	EventListener eventListener = new EventListener();
	    	controllerManager = new ControllerManager(activity, eventListener);
	    	controller = controllerManager.getController();
	    	controller.setEventListener(new EventListener());
	    }

		VR_Controller.init();

	    try {
			controllerManager.start();
			LeptonTTS.installTTSAPI();
		}
		catch (Exception e){
			Log.e(TAG,e.getMessage());
		}

	    Log.e(TAG,"VR_Activity onResume ");
	    // The index loads when a load is pending, or in VR-only mode once all content is
	    // downloaded and VRINDEX_ON_RESUME is set.
	    if (loadVRindex || (VR_ONLY_MODE && VRINDEX_ON_RESUME && ContentManagerQS.isAllDownloaded())){
			if (UI.thisUI!=null){
				Log.w(TAG,"Call UI.thisUI.load("+Lepton.VRINDEX_HTML+");");
				UI.thisUI.load(Lepton.VRINDEX_HTML);
			}
			// Cleared even when UI.thisUI is null, so a skipped load is not retried on a later
			// resume.
			loadVRindex=false;
	    }
	    
	    // Request the loaded model to be loaded again on the second resume
		if (VR_ONLY_MODE==false && LOAD_ON_SECOND_RESUME){   
		   	RESUME_COUNT++;
			// Only the second resume triggers; a third or later does not match.
			if (RESUME_COUNT==2){
			    LeptonRenderer.MODEL_TO_LOAD=LeptonRenderer.MODEL_LOADED;
			    Log.d(TAG,"***** onNewFrame requests to load "+LeptonRenderer.MODEL_TO_LOAD);
			    VR.REQUEST_VR_SWAP_TO=false;
			}
		}
	}

	
	@Override
  	public void onPause() {
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onPause             *");
		Log.d(TAG,"*************************************");
		// Relies on onResume having created the manager.
		controllerManager.stop();
		controllerManager =null;
		super.onPause();
		vr.getGvrView().onPause();
		Log.e(TAG,"vrHeadset off");
		UI.fireEvent("vrHeadsetOn(false,Daydream)");
		// While the renderer waits for connectivity in VR, pausing kills the whole process.
		if (LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR){   
			terminate();
    	}
	}
	
	@Override
	public void onStop(){
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onStop              *");
		Log.d(TAG,"*************************************");

		super.onStop();
		VR.ACTIVE=false;
		// releaseVR runs here only in VR-only mode; onDestroy calls it again.
		if (VR_ONLY_MODE && DESTROY_ON_STOP)
			releaseVR();
	}	
	
	@Override
    public void onDestroy() {
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity.onDestroy           *");
		Log.d(TAG,"*************************************");

		// VR mode is turned off before the activity is torn down.
		AndroidCompat.setVrModeEnabled(this,false);
		super.onDestroy();
    	releaseVR();
    	// explicitly start the main activity when VR_Activity is destroyed.
    	if (USE_DAYDREAMAPI==false)
    	if (Lepton.activity!=null)
	    	if (VR_Activity.STARTED_FROM !=StartedFrom.VR){
			    Intent parentIntent = new Intent(Lepton.activity,com.brivorio.android.lepton.Lepton.class);
	    		Log.e(TAG,"Lepton.activity.startActivity(parentIntent);");
		    	Lepton.activity.startActivity(parentIntent);
	    	}
	}

	private void releaseVR(){
		VR.ACTIVE=false;
		VR.FINISHED=true;
		LeptonTTS.interrupt();
		LeptonTTS.shutdown();
		LeptonHotspot.releaseCommonVBO();
		LeptonRenderer.unload3DModel();
		// A VR-origin boot keeps Gradient allocated.
		if (STARTED_FROM!=StartedFrom.VR)
			Gradient.release();
		LeptonVRImage.deleteAllVRImages();
		LeptonVRImage.sharedTextures =new Hashtable<>(256);
		VR.shutdown();
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity destroyed           *");
		Log.d(TAG,"*************************************");
	}
	
    /**
     * Requests finish, sleeps 500 ms on the calling thread, drops the content manager reference,
     * then kills the process.
     */
    public void terminate(){
        finish();
		Log.d(TAG,"*************************************");
		Log.d(TAG,"*   VR_Activity process killed      *");
		Log.d(TAG,"*************************************");
        SystemClock.sleep(500);
		ContentManagerQS.thisContentManager=null;
		// kill the whole process
	    android.os.Process.killProcess(android.os.Process.myPid());
    }
    
	@Override
	public void onBackPressed() {
		Log.e(TAG,"*********************** onBackPressed ****************************");
		super.onBackPressed();
	}
	
	
	
	/******************************************************************************
	 * Switches between VR and Android mode
	 *******************************************************************************/
		
	public static void activate(boolean active,String pivotName)
	{
		// Defaults to unloading the model first.
		activate(active,pivotName,true);
	}
		
	public static void activate(boolean active,String pivotName,boolean unloadFirst)
	{
		Log.w(TAG,"*****************************************");
		Log.w(TAG,"*   VR_Activity.activate "+active+" "+VR.ACTIVE+" "+VR_ONLY_MODE+" *");
		Log.w(TAG,"*****************************************");
		
		
		// A repeated request for the current state does nothing; after a first Android-to-VR call
		// returns, VR.ACTIVE is still false, so the follow-up call is not stopped here.
		if (VR.ACTIVE==active)
			return;
		
		if (VR_ONLY_MODE){
			Log.e(TAG,"***** Ignore activateVR when CALL_ONCREATE");
			return;
		}
		else 
	    if (active){  	  //ANDROID => VR
			// First step only flags the swap and the unload for the renderer and returns without
			// launching.
			if (unloadFirst){
		    	// First unload the model to minimize switch time. 
		    	VR.REQUEST_VR_SWAP_TO=true;  //true if Android mode is being swapped to VR.
		    	Lepton.renderer.MODEL_TO_UNLOAD=true;
				Log.w(TAG,"***** 4 MODEL_TO_UNLOAD = "+Lepton.renderer.MODEL_TO_UNLOAD);
		    	return;
			}
			//already unloaded
			else{
				LeptonRenderer.RENDERING_PAUSED=false;
				VR.PRODUCT_MODE=true;
				VR.RELOAD_SHADERS=true;
				if (VR_Activity.USE_DAYDREAMAPI){
					// Marking the launch as from the UI makes onCreate skip the reflective boot of
					// the main activity.
					StartedFromUI=true;
					Lepton.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (daydream==null)
								daydream=DaydreamApi.create(Lepton.activity);
							daydream.launchInVr(new ComponentName(Lepton.activity, VR_Activity.class));
						}
					});
				}
				else{
					StartedFromUI=true;
					Intent intent = new Intent(Lepton.activity.getApplicationContext(), VR_Activity.class);
					// CLEAR_TOP reuses an existing VR_Activity in the task instead of stacking
					// another.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Lepton.activity.startActivity(intent);
				}
			}
		} else
		{  
			// Leaving VR with a model loaded only requests the unload and returns.
			if (Lepton.MODEL!=null){
				
				VR.REQUEST_VR_SWAP_BACK=true;  //true if VR mode is being swapped to Android.
				Lepton.renderer.MODEL_TO_UNLOAD=true;
				Log.w(TAG,"***** 5 MODEL_TO_UNLOAD = "+Lepton.renderer.MODEL_TO_UNLOAD);
				return;
			}
			else{
				LeptonRenderer.RENDERING_PAUSED=false;
				VR.REQUEST_VR_SWAP_BACK=false;  //Not swapping
				// Asks the renderer to load again the model that was loaded, and resets shader and
				// stereo-pass state for the Android view.
				LeptonRenderer.MODEL_TO_LOAD=LeptonRenderer.MODEL_LOADED;
				VR.RELOAD_SHADERS=true;
				VR.ACTIVE=false;
				VR.shadersLoaded=false;
				VR.stereoPass=-1;
				Gradient.release();
				if (VR_Activity.USE_DAYDREAMAPI){
				    Lepton.activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (daydream==null)
								daydream=DaydreamApi.create(Lepton.activity);
							daydream.exitFromVr(Lepton.activity, 0, null);
						}
					});
				}
				else{
					// Finishing leads to onDestroy, which relaunches the main activity when the
					// Daydream API is off.
					VR_Activity.activity.finish();
				}
			}
		}
	}
	
	
    /**
     * One class serves both the manager's status callbacks and the controller's event callbacks.
     */
    static class EventListener extends Controller.EventListener
    implements ControllerManager.EventListener {
      @Override
      public void onApiStatusChanged(int state) {
      }

      @Override
      public void onConnectionStateChanged(int state) {
 		Log.w(TAG,"onConnectionStateChanged "+state);
      }

      @Override
      public void onRecentered() {
      }
      
      @Override
      public void onUpdate() {
        // The controller state is refreshed before VR_Controller reads it.
        controller.update();
        VR_Controller.update();
      }
    }

	
}
