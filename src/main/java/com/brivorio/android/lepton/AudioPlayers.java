/*
 * Keeps named Android MediaPlayer instances in a static table keyed by string ID and lets callers
 * create, play, pause, seek, fade and dispose them by that ID. Lookups go through find(), which
 * logs an unknown ID and returns null, so every operation on a missing ID does nothing. pauseAll()
 * and resumeAll() share the paused list so that only players that were actually playing are
 * restarted. Volume fades are set by audioVolume() and advanced by timer(), which must be called
 * regularly for a fade to progress.
 */
package com.brivorio.android.lepton;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AudioPlayers {
	
	private static String TAG = "Lepton Audio";
	
	// store current instances of players and their states
	static class Player {
		/**
		 * The player is prepared synchronously. On failure it is released and an
		 * IllegalStateException is thrown, so audioCreate registers nothing.
		 */
		public Player(String ID, MediaPlayer player) {
			this.ID = ID;
			this.player = player;
			currentVolume = 1;
			try {
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				player.release();
				throw new IllegalStateException(e);
			}
		}
		String ID;
		MediaPlayer player;
		/**
		 * A nonzero value marks an active fade for timer(); zero means no fade.
		 */
		double endTime;
		double startTime;
		double currentVolume;
		double endVolume;
		double startVolume;
	}
	
	// registered players by ID, and players paused by pauseAll()
	private static Hashtable<String, Player> players = new Hashtable<String, Player>();
	/**
	 * Holds the players stopped by pauseAll(), so resumeAll() restarts those and no others.
	 */
	private static Vector<Player> paused = new Vector<Player>();
	
	
	// Create new audio player instance and register it into table
	public static void audioCreate(String ID, String filename) {	 
		
		Player player = players.get(ID);
		// Reusing an ID stops and releases the old player before the new one replaces it.
		if (player != null) audioDispose(ID);
		
		// Names are resolved relative to the application directory.
		filename = ContentManagerQS.APP_DIR +"/"+filename;
		
		Log.e(TAG, "************** AudioPlayers filename= "+filename);

		FileInputStream fis = null;
		MediaPlayer mPlayer = null;
		try {
			fis = new FileInputStream(filename);
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(fis.getFD());
		} catch (Exception e) {
			Log.e(TAG, "************** Exception on opening "+filename);
			e.printStackTrace(System.out);
		}
		
		// The terminal error appears only when the file stream or the MediaPlayer could not be
		// created; a failure in setDataSource or prepare is only logged.
		if (mPlayer != null) {				
			try {
				players.put(ID, new AudioPlayers.Player(ID, mPlayer));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		else {
			TerminalError.show("Can't open audio file "+filename+" for player ID: "+ID);
			Log.e(TAG, "Can't open audio file "+filename+" for player ID: "+ID);
		}
	}
	
	// Find player instance - log error if not found
	private static Player find(String ID) {
		Player player = players.get(ID);
		if (player == null) {
			Log.e(TAG, "***** Error: Invalid audio player ID: "+ID);
		}
		return(player);
	}
	
	// Start playback
	public static void audioPlay(String ID, boolean loop) {
		Player player = find(ID);
		Log.d(TAG, "Audio Player "+ID+".audioPlay()");
		if (player != null) {
			// Looping is set on every play call, so a later play can switch it on or off.
			player.player.setLooping(loop);
			player.player.start();
			Log.d(TAG, "Audio Player "+player.ID+" started isPlaying()="+player.player.isPlaying());
		}
	}
	
	// Pause audio - do nothing if not playing
	public static void audioPause(String ID) {
		Player player = find(ID);
		Log.d(TAG, "Audio Player "+ID+".audioPause()");
		// Calling pause on a player that isn't playing is skipped.
		if (player != null && player.player.isPlaying()) {
			player.player.pause();
			Log.d(TAG, "Audio Player "+player.ID+" paused");
		}
	}
	
	// Seek to position in seconds, then play or pause
	public static void audioSeek(String ID, double pos, boolean play) {
		Player player = find(ID);		
		if (player != null) {
			// Seconds are converted to milliseconds, so 2.5 seeks to 2500.
			player.player.seekTo((int)(1000.0*pos));
			Log.d(TAG, "audioseek "+player.ID+" isPlaying()="+player.player.isPlaying());
			if (player.player.isPlaying()) {
				if (!play) player.player.pause();
			} else {
				if (play) {
					Log.d(TAG, "audioseek "+player.ID+" start");
					player.player.start();
				}
			}
		}
	}
	
	/**
	 * Sets up a linear fade from the current volume to the target over duration seconds, which
	 * timer() applies over time.
	 */
	public static void audioVolume(String ID, double volume, double duration) {
		Player player = find(ID);		
		if (player != null) {
			player.startTime = Lepton.getTime();
			player.endTime = player.startTime + duration;
			player.startVolume = player.currentVolume;
			player.endVolume = volume;
			// A zero duration sets the volume at once; endTime equals startTime, so the next
			// timer() tick simply reapplies the target and ends the fade.
			if (duration == 0) {
				player.player.setVolume((float)volume,  (float)volume);
				player.currentVolume = volume;
				player.startVolume = volume;
			}
		}
	}
	
	public static void audioDispose(String ID) {
		Player player = find(ID);
		if (player != null) {
			player.player.stop();
			player.player.release();
			players.remove(ID);
			// Removal from the paused list stops resumeAll() from starting a released player.
			paused.remove(player);
		}
	}
	
	// pause all audio players, e.g when application suspends or switches to another world
	public static void pauseAll() {
		Enumeration<String> ids = players.keys();
		while (ids.hasMoreElements()) {
			Player player = players.get(ids.nextElement());
			
			if (player.player.isPlaying()) {
				player.player.pause();		
				// Only players that are playing are recorded, so calling pauseAll() twice adds no
				// duplicates.
				paused.add(player);
				Log.d(TAG, "Audio Player "+player.ID+" paused");
			}		
		}
	}
	
	// resume paused audio players, e.g when application re-joins foreground, or returns to previous world
	public static void resumeAll() {
		for (int i = 0; i < paused.size(); i++) {
			Player player = paused.elementAt(i);
			player.player.start();	
		}
		
		// Clearing the list means a second resumeAll() does nothing until pauseAll() runs again.
		paused.clear();
	}

	// Timer to manage fading
	public static void timer() {
		if (players.size() == 0) return;
		double time = Lepton.getTime();
		Enumeration<String> ids = players.keys();
		while (ids.hasMoreElements()) {
			Player player = players.get(ids.nextElement());
			// Once the end time has passed, the exact target volume is set and the fade is
			// cleared.
			if (player.endTime > 0) {
				if (time > player.endTime) {
					player.currentVolume = player.endVolume;
					player.player.setVolume((float)player.endVolume, (float)player.endVolume);
					player.endTime = 0;
				} else {
					// Linear interpolation: a fade from 1.0 to 0.0 over 2 seconds gives 1 -
					// 1*0.5/2 = 0.75 after 0.5 seconds.
					player.currentVolume = player.startVolume+(player.endVolume-player.startVolume)*(time-player.startTime)/(player.endTime-player.startTime);
					player.player.setVolume((float)player.currentVolume, (float)player.currentVolume);
				}
			}
		}
	}

}
