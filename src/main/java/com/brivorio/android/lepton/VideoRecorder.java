package com.brivorio.android.lepton;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen recording with Android's MediaProjection: the screen is mirrored into a virtual display whose
 * surface is a MediaRecorder's input, written as an MP4 to the public movies folder and added to the gallery.
 * The capture permission is asked by the app (request 1000); Lepton.onActivityResult hands the granted
 * result to saveVideoCaptureIntent, which starts the recording.
 */
public class VideoRecorder {
	static String TAG = "VideoRecorder";

	public static boolean RECORDING = false;
	public static double recordingStartTime = 0;	// Lepton.getTime() seconds
	public static double NO_3D_TIME = 0;			// seconds without the 3D scene at the start of a recording
	public static double APPEARANCE_TIME = 0;		// seconds for the 3D scene to fade in after that
	public static boolean WENT_TO_GALLERY = false;
	public static boolean RE_ASK_FOR_PERMISSION = false;	// true while the capture permission dialog is up

	private static int captureResultCode;
	private static Intent captureData;

	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;
	private MediaRecorder recorder;
	private File videoFile;

	/** Keeps the granted capture permission and starts recording the screen. */
	public static void saveVideoCaptureIntent(int resultCode, Intent data) {
		Log.d(TAG, "saveVideoCaptureIntent " + resultCode);
		RE_ASK_FOR_PERMISSION = false;
		captureResultCode = resultCode;
		captureData = data;

		// Any recording still running is stopped first. stopVideoCapture returns at once when
		// nothing records.
		if (UI.videoRecorder != null) UI.videoRecorder.stopVideoCapture();
		VideoRecorder videoRecorder = new VideoRecorder();
		// UI.videoRecorder only takes a recorder whose start succeeded.
		if (videoRecorder.startVideoCapture()) UI.videoRecorder = videoRecorder;
	}

	private boolean startVideoCapture() {
		DisplayMetrics dm = Lepton.activity.getResources().getDisplayMetrics();
		// Clearing the lowest bit rounds odd sizes down, so 1081 becomes 1080.
		int w = dm.widthPixels & ~1;	// encoders need even sizes
		int h = dm.heightPixels & ~1;

		Date d = new Date();
		String fileName = "AR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(d) + ".mp4";
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		dir.mkdirs();
		videoFile = new File(dir, fileName);

		try {
			MediaProjectionManager manager = (MediaProjectionManager) Lepton.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			projection = manager.getMediaProjection(captureResultCode, captureData);
			if (projection == null) {
				Log.e(TAG, "No media projection for the capture permission");
				return false;
			}
			// release() calls projection.stop(), which also fires onStop. RECORDING is already
			// false by then, and the identity check ignores a recorder that has been replaced.
			projection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					// the system (or the user) ended the capture
					if (RECORDING && UI.videoRecorder == VideoRecorder.this) stopVideoCapture();
				}
			}, new Handler(Looper.getMainLooper()));

			// MediaRecorder needs this order: source, then output format, then encoder and size,
			// rate and bit rate, then output file, and prepare last.
			recorder = new MediaRecorder();
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setVideoSize(w, h);
			recorder.setVideoFrameRate(30);
			// This is 6 bits per pixel each second: 1080 x 1920 gives 12,441,600 bit/s.
			recorder.setVideoEncodingBitRate(6 * w * h);
			recorder.setOutputFile(videoFile.getAbsolutePath());
			recorder.prepare();

			// The recorder's surface is only valid after prepare(). The display starts feeding it
			// before start(), so no frames are lost.
			virtualDisplay = projection.createVirtualDisplay("Lepton", w, h, dm.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "Screen recording not started", e);
			// This undoes whatever was created before the failure and removes the empty file.
			release();
			videoFile.delete();
			return false;
		}

		// This is set only after start() succeeds, in Lepton.getTime() seconds.
		recordingStartTime = Lepton.getTime();
		RECORDING = true;
		Log.d(TAG, "Recording " + w + "x" + h + " to " + videoFile.getAbsolutePath());
		return true;
	}

	/** Stops the recording, finishes the file and adds it to the gallery. */
	public void stopVideoCapture() {
		// A second call, or a call after a failed start, does nothing.
		if (!RECORDING || recorder == null) return;
		// This is cleared before release() so the projection's onStop does not call back in.
		RECORDING = false;
		boolean saved = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded
			Log.e(TAG, "Recording stopped without data", e);
			saved = false;
		}
		release();
		if (UI.videoRecorder == this) UI.videoRecorder = null;

		if (saved) {
			Log.d(TAG, "Video saved " + videoFile.getAbsolutePath() + " " + videoFile.length() + " bytes");
			Screenshot.addPicToGallery(Lepton.activity, Uri.fromFile(videoFile));
		} else {
			videoFile.delete();
		}
	}

	/**
	 * The display goes first because it renders into the recorder's surface. The fields are nulled
	 * so calling this again is harmless.
	 */
	private void release() {
		if (virtualDisplay != null) virtualDisplay.release();
		virtualDisplay = null;
		if (recorder != null) recorder.release();
		recorder = null;
		if (projection != null) projection.stop();
		projection = null;
	}

	/** Opens the gallery app; the pause that follows keeps the AR session (see Lepton.onPause). */
	public static void gotoGallery() {
		// This is set before startActivity because the pause can arrive during the call. It is
		// cleared when no gallery app exists.
		WENT_TO_GALLERY = true;
		Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Lepton.activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No gallery app", e);
			WENT_TO_GALLERY = false;
		}
	}
}
