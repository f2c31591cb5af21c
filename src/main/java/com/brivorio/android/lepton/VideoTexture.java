/*
 * Plays a video file through MediaPlayer into an OpenGL external texture so that a material can
 * show it, one player per material ID. playVideoTexture resolves the material and file path,
 * reuses or replaces the material's player, and builds a new instance that prepares, starts and
 * fires a videoStarted event. Requests for materials not yet in the model are queued and replayed
 * by playPostponedVideoTextures. Each draw, setVideoTexture latches the newest frame, sets shader
 * uniforms and binds the texture to unit 5. A static registry keyed by material ID lets pauseAll,
 * resumeAll and releaseAll act on every registered player.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoTexture implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static String TAG = "Lepton";
	
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	private static int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8D68;
	/**
	 * Registry keyed by material ID. The constructor adds an entry before opening the source, and
	 * removes it again if construction throws.
	 */
	private static Hashtable<String, VideoTexture> playing = new Hashtable<String, VideoTexture>();
	private int[] surfaceTextureID;
	private SurfaceTexture surfaceTexture;
	/**
	 * Set by the frame callback and cleared when setVideoTexture latches a frame.
	 */
	private boolean updateSurface;
	/**
	 * Texture-coordinate transform reported by the SurfaceTexture. It keeps the last latched value
	 * while the video is paused or during later stereo passes.
	 */
	private float[] STMatrix = new float[16];
	private MediaPlayer player;
	private boolean loop;
	private String video;
	private boolean folderAdded = false;
	private String videoMatID = "";
	public LeptonMaterial videoMat; // reference to Material that uses the texture
	
	
	/**
	 * Prepares synchronously, so this blocks until the source is ready. The texture is generated
	 * here, so a GL context must be current on the calling thread. Any exception leaves player
	 * null, which playVideoTexture checks to discard the instance.
	 */
	public VideoTexture(String matID, String video, boolean loop) {
		this.video = video;	
		videoMatID = matID;
		this.loop = loop;

		player = new MediaPlayer();
		try {
			LeptonRenderer.checkGLError("Create new Videotexture");

			playing.put(matID, this);

			player.setDataSource(video);
			Log.d(TAG, "VideoTexture " + video + " data source set");
			
		    player.setLooping(loop);
		    player.prepare();
		    Log.d(TAG, "VideoTexture " + video + " prepared");
		    
			surfaceTextureID = new int[1];
			GLES20.glGenTextures(1, surfaceTextureID, 0);
		    surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);
		    surfaceTexture.setOnFrameAvailableListener(this);	 
		    // Decoded frames go into the SurfaceTexture, and each new frame triggers
		    // onFrameAvailable.
		    player.setSurface(new Surface(surfaceTexture));
		    player.setOnErrorListener(this);
		    player.setOnPreparedListener(this);
			Log.d(TAG, "VideoTexture SurfaceTexture created");
		    player.setOnCompletionListener(this);
			
		    player.start();
			String js = "videoStarted('" + videoMatID + "')";
			UI.fireEvent(js);
			Log.w(TAG, js);
			Log.d(TAG, "VideoTexture " + video + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());
			
			LeptonRenderer.checkGLError("new Videotexture created");			
		} catch (Exception ex) {
			Log.d(TAG, "VideoTexture exception " + ex.getLocalizedMessage());			
			ex.printStackTrace();
			player = null; // error during player creation
			playing.remove(matID);
		}
	}

	public void onFrameAvailable(SurfaceTexture st) {
		updateSurface = true;
	}
	
	public void onCompletion(MediaPlayer mp) {
		String js = "videoEnded('" + videoMatID + "')";
		UI.fireEvent(js);
		Log.w(TAG, js);			
	}

	public void onPrepared(MediaPlayer mp) {
		Log.w(TAG, "onPrepared");
	}		
	
    @Override
    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		Log.e(TAG, "MediaPlayer Error Code: what=" + arg1 + " extra=0x" + Integer.toHexString(arg2));
         return true;
     }

	public static void pauseAll() {
		for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
			 String key = e.nextElement();
			 VideoTexture vt = playing.get(key);
			 vt.player.pause();
		}
	}
	
	public static void resumeAll() {
		for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
			 String key = e.nextElement();
			 playing.get(key).player.start();
		}
	}

	/**
	 * Clears after the loop because release itself leaves the registry untouched.
	 */
	public static void releaseAll() {
		for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
			 String key = e.nextElement();
			 playing.get(key).release();
		}
		playing.clear();
	}
	
	/**
	 * Requests whose material was missing on the first call, replayed once by
	 * playPostponedVideoTextures.
	 */
	private static Vector<PostponedVideoTexture> postponed = new Vector<PostponedVideoTexture>();

	/**
	 * The path as the caller passed it, before folder prefixing or URL resolution. It is compared
	 * on later calls to spot a repeated request.
	 */
	private String origVideo;
	
	private static class PostponedVideoTexture {
		PostponedVideoTexture(String matID, String video, boolean loop) {
			this.matID = matID;
			this.video = video;
			this.loop = loop;
		}
		public String matID;
		public String video;
		public boolean loop;
	}
	
	/**
	 * With repeatedCall false, a missing material is queued for a later retry. With true, it is
	 * only logged, so a replay never re-queues. A matching video and loop flag on the same
	 * material just rewinds and restarts without a new player.
	 */
	public static void playVideoTexture(String matID, String video, boolean loop, boolean repeatedCall) {
		Log.e(TAG, "playVideoTexture " + video + " on " + matID + (loop ? " loop" : " "));
		VideoTexture vt = playing.get(matID);
		if (vt != null) {
			// Material already has a playing video texture, just seek to begin
			if (vt.origVideo.equals(video) && vt.loop == loop) {
				vt.player.seekTo(0);
				vt.player.start();
				return;
			}
		} else {
			Log.w(TAG, "Existing VideoTexture for material " + matID + " not found");
		}
		
		LeptonMaterial mat = (Lepton.MODEL != null) ?  Lepton.MODEL.materialsByName.get(matID) : null;
		if (mat == null) {
			if (!repeatedCall) {
				postponed.add(new PostponedVideoTexture(matID, video, loop));
				Log.e(TAG, "Invalid material " + matID + " in playVideoTexture. VideoTexture postponed");
			} else
				Log.e(TAG, "Error: Invalid material " + matID + " in playVideoTexture.");
			return;
		}
		String fld = UI.webView.getFolder();
		String relVideoFile = video;
		// For example, folder "tour" and video "clip.mp4" become sanitize("tour/clip.mp4"). The
		// prefix is skipped when the path already starts with the folder or INSTART_MODE is on.
		if (!Lepton.INSTART_MODE && !fld.equals("") && !relVideoFile.startsWith(fld))
			relVideoFile = ContentManagerQS.sanitize(fld + File.separator + relVideoFile);

		if (!ContentManagerQS.fileExists(relVideoFile)) {
			Log.e(TAG, "Video file not found " + relVideoFile + " in playVideoTexture");
			return;
		}
		// A material with no texture gets an empty one to hold the video texture.
		LeptonTexture tex = mat.texture;
		if (tex == null) {
			tex = new LeptonTexture((String)null);
			mat.texture = tex;
		}
		String videoURI = ContentManagerQS.APP_DIR + File.separator + relVideoFile;
		// In INSTART_MODE a local file that is not yet complete is streamed from the base URL
		// instead.
		if (Lepton.INSTART_MODE && !ContentManagerQS.fileExistsAndComplete(relVideoFile)) {
			videoURI =  ContentManagerQS.BASE_URL + "/" + relVideoFile;
			Log.d(TAG, "VideoTexture get video from URL " + videoURI);
		}
		// The old player is released only after the material and file checks pass, so a rejected
		// request leaves the current video running.
		if (vt != null)
			vt.release();
		tex.videoTexture = new VideoTexture(matID, videoURI, loop);
		tex.videoTexture.origVideo = video;
		tex.videoTexture.videoMat = mat;
		if (tex.videoTexture.player == null) {
			tex.videoTexture = null;
			Log.d(TAG, "VideoTexture MediaPlayer has not been properly initialized");
		}
	}

	/**
	 * The queue is cleared only after the loop. Replays pass repeatedCall true, so nothing is
	 * added while iterating.
	 */
	public static void playPostponedVideoTextures() {
		for (int i = 0; i < postponed.size(); i++) {
			PostponedVideoTexture pvt = postponed.elementAt(i);
			VideoTexture.playVideoTexture(pvt.matID, pvt.video, pvt.loop, true);
		}
		postponed.clear();
	}

	public void setVideoTexture() {		
		setVideoTexture(false);
	}
	
	/**
	 * The flag only chooses which uniform receives the transform matrix. Binding and sampler setup
	 * are the same either way.
	 */
	public void setVideoTexture(boolean setVideoGSTexUnit) {		
		if (player == null) { // video texture is not ready
			return;
		}
		LeptonRenderer.checkGLError("setVideoTexture 0");
		// only one surface texture update per frame during stereoscopic pass
		if (VR.stereoPass == 0 && player.isPlaying()) {
			surfaceTexture.updateTexImage();
			updateSurface = false;
			surfaceTexture.getTransformMatrix(STMatrix);
		}

		// GREEN composite materials skip these uniform overrides and keep their own lighting
		// settings.
		boolean originalTextureRequired = (videoMat.composite != LeptonMaterial.Composite.GREEN);
		if (originalTextureRequired) {
			Uniforms.setUniform1i(17, 1); // use texture in final lighting
			Uniforms.setUniform1i(18, 5); // use texture as material diffuse
			Uniforms.setUniform1f(12,  0f); // specularFactor
			Uniforms.setUniform1f(13,  0f); // specularSharpness
			Uniforms.setUniform1i(3, 1);
		}
	    
		if (setVideoGSTexUnit) {
			Uniforms.setUniformMatrix4x4(Uniforms.STMatrixGS, STMatrix);
		} else {
			Uniforms.setUniformMatrix4x4(19, STMatrix); // STMatrix
		}
		
        // SurfaceTexture output can only be bound as an external OES texture, never as
        // GL_TEXTURE_2D.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
        LeptonRenderer.checkGLError("setVideoTexture 1");

        // External textures accept only clamp-to-edge wrapping and non-mipmap filters.
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);        
		LeptonRenderer.checkGLError("setVideoTexture 2");
	}

	/**
	 * Parses the volume as a float and applies it to both channels. Each failure is reported
	 * through UI.printError and leaves the volume unchanged.
	 */
	public static void setVideoVolume(String matID, String volume) {
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
		if (mat == null) {
			UI.printError("Invalid material " + matID + " in setVideoVolume");
			return;
		}
		if (mat.texture == null || mat.texture.videoTexture == null) {
			UI.printError("Material " + matID + " in setVideoVolume() doesn't have video texture");
			return;
		}
		VideoTexture vt = mat.texture.videoTexture;
		float v = 0f;
		try {
			v = Float.parseFloat(volume);
		} catch (Exception ex) {
			UI.printError("Invalid volume in in setVideoVolume() of material " + mat.matID);
			return;
		}
		if (vt.player == null) {
			UI.printError("MediaPlayer is not yet created in setVideoVolume() of material " + mat.matID);
			return;
		}
		vt.player.setVolume(v, v);
	}

	/**
	 * Only the exact string "true" pauses. Any other value resumes playback.
	 */
	public static void pauseVideoTexture(String matID, String paused) {
		Log.d(TAG, "pauseVideoTexture " + matID + " " + paused);
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
		if (mat == null) {
			UI.printError("Invalid material " + matID + " in pauseVideoTexture");
			return;
		}
		if (mat.texture == null || mat.texture.videoTexture == null) {
			UI.printError("Material " + matID + " in pauseVideoTexture() doesn't have video texture");
			return;
		}
		mat.texture.videoTexture.pauseVideoTexture(paused.equals("true"));		
	}

	private void pauseVideoTexture(boolean b) {
		if (b) 
			player.pause();
		else
			player.start();
	}
	
	/**
	 * stop and release may throw IllegalStateException depending on the player's state. These are
	 * ignored so the GL texture is still freed. The registry entry is left in place; a new
	 * instance for the same material overwrites it.
	 */
	public void release() {
		try {
			player.stop();
		}  catch (java.lang.IllegalStateException ex) {
			// fine
		} 
		try {
			player.release();
		}  catch (java.lang.IllegalStateException ex) {
			// fine
		} 
		if (surfaceTexture != null)
			surfaceTexture.release();
		surfaceTexture = null;
		GLES20.glDeleteTextures(1, surfaceTextureID, 0);
		surfaceTextureID[0] = -1;
	}
}
