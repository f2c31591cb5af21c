/*
 * Emulates VR head tracking from the phone's rotation vector sensor. initialize flags emulation
 * and tells the web page. When DAYDREAM_DEVICE or ARCORE_DEVICE is set, it also calls start, which
 * registers a fresh listener. onSensorChanged copies sensor values into a shared array, and
 * getModelView turns them into a rotation matrix, recording roll and a first yaw; both lock on the
 * current listener instance, so start must run before getModelView. askForRealVR shows a dialog
 * whose YES choice ends emulation and activates VR_Activity.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class LeptonVREmulation implements SensorEventListener {

	private static AlertDialog choiceDialog;
	private static LeptonVREmulation thisVREmulation;
	private static String TAG = "Lepton";
	private static Sensor rotationSensor;
	private static SensorManager sensorManager;
	private static float[] cameraModelView = new float[16];

	static {
		// Identity until the first getModelView call overwrites it.
		MatrUtil.loadIdentity( cameraModelView );
	}

    static float[] rotation = new float[3];
	static float[] angles = new float[3];
	static float[] temp = new float[16];
	static float PSI_RAD; // Roll angle in radians
	/**
	 * -10000 marks "first yaw not yet captured"; reset restores it.
	 */
	static float ORIG_THETA = -10000.0f;

	public static void initialize() {
		LeptonRenderer.VR_EMULATION = true;
		VR.stereoPass = 0;
		VR.PRODUCT_TOUR_MODE = false;
		UI.execute("var VR_EMULATION = true;");
		Log.w(TAG, "VR_EMULATION = true");
		UI.fireEvent("vrDisplayOn(true,EVR)");

		if ( Lepton.DAYDREAM_DEVICE || Lepton.ARCORE_DEVICE ) {
			LeptonRenderer.VR_EMULATION_ORI = true;
			start();
		}
	}

	public static void start() {
		Log.w(TAG, "***** Start LeptonVREmulation(Gravity) session for emulated VR" );

		// Unregisters the earlier listener so that repeated starts do not leave several listeners
		// feeding rotation.
		if ( sensorManager != null && thisVREmulation != null ) sensorManager.unregisterListener( thisVREmulation );
		sensorManager = (SensorManager) Lepton.activity.getSystemService(Context.SENSOR_SERVICE);
		Log.w(TAG, "***** sensorManager created" );

		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		thisVREmulation = new LeptonVREmulation();

		// Requests a 1000 microsecond sampling period with no batching latency.
		sensorManager.registerListener( thisVREmulation, rotationSensor, 1000, 0 );
	}

	public static void getModelView( float[] virtualCam ) {
		// thisVREmulation must be non-null; locking it keeps rotation from changing halfway
		// through the conversion.
		synchronized (thisVREmulation) {

			// Treat the phone's rotation as rotation vector:

			SensorManager.getRotationMatrixFromVector( cameraModelView, rotation );

			// 1 is AXIS_X and 131 is AXIS_MINUS_Z; the remapped matrix in temp only feeds the
			// angles, not the returned matrix.
			SensorManager.remapCoordinateSystem( cameraModelView, 1, 131, temp );

			// Compute pitch, yaw, roll in radians, e.g. yaw (theta), pitch (phi), roll (psi):
			SensorManager.getOrientation( temp, angles );

			// Roll is kept in radians before the conversion below.
			PSI_RAD = angles[2];

			for(int i=0; i<3; i++ ) angles[i] *= (float) (180.0 / Math.PI); // Radians to degrees

			// The first call after a reset captures the yaw in degrees.
			if ( ORIG_THETA <= -9999 ) {
				ORIG_THETA = angles[0]; // angles in degrees
			}

			// The caller gets the matrix built straight from the rotation vector, without the
			// remap.
			System.arraycopy( cameraModelView, 0, virtualCam, 0, 16 );
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		synchronized (thisVREmulation) {
			// Only the first three rotation vector components are kept.
			System.arraycopy( event.values, 0, rotation, 0, 3);
		}
	}

	public static void reset() { ORIG_THETA = -10000.0f; }

	public static void askForRealVR() {
		Lepton.activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(Lepton.activity);
					choiceDialogBuilder
					.setTitle("")
					.setMessage("Switch to real VR?")
					.setNegativeButton("     No     "
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// choiceDialog is assigned below before the dialog is shown, so it is
							// set by the time a button is clicked.
							choiceDialog.dismiss();
						}
					})
					.setPositiveButton("    YES     "
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							choiceDialog.dismiss();
							// Turns off both emulation flags, stops sensor updates, updates the
							// page and switches to VR_Activity.
							LeptonRenderer.VR_EMULATION = false;
							LeptonRenderer.VR_EMULATION_ORI = false;
							if ( sensorManager != null && thisVREmulation != null ) sensorManager.unregisterListener( thisVREmulation );
							UI.execute("var VR_EMULATION = false; lepton.trackVRCamera('once'); ");
							VR_Activity.activate( true, "", true );
						}
					})
					.setCancelable(false);

					choiceDialog = choiceDialogBuilder.create();
					choiceDialog.show();
					Log.w(TAG, "choiceDialog shown");
				}
			}
		);
	}
}
