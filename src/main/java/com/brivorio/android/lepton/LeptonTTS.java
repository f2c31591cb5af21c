/*
 * Wraps the Android TextToSpeech engine for the web view and keeps all speech state in static
 * fields shared by every instance. The constructor creates the engine, and onInit sets ttsOK.
 * installTTSAPI then starts a thread that waits one second and defines the JavaScript functions
 * canSpeak, abortSpeech and sayText. speak stores a JavaScript onend expression and queues or
 * flushes the text. checkForCompletion, when called repeatedly, moves from starting to started
 * once speech is seen and runs onend when it stops. With OCULUS_DEVICE set, the instance also
 * receives progress callbacks and streams synthesized audio into its own AudioTrack.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;

public class LeptonTTS extends UtteranceProgressListener implements TextToSpeech.OnInitListener, Runnable {
	private static String TAG = "TTS";
	public static TextToSpeech tts;
	public static boolean ttsOK = false;
	/**
	 * Set by speak to "ID" plus a counter; onAudioAvailable drops audio whose utterance ID differs
	 * from it.
	 */
	private static String currentUtteranceID;
	private static int utterance = 0;
	/**
	 * starting is set by speak and becomes started only once isSpeaking is observed, so onend runs
	 * once per utterance rather than right after speak returns.
	 */
	private static boolean started = false;
	private static boolean starting = false;
	private static LeptonTTS thisLeptonTTS;
	private AudioTrack track = null;

	public static String onend;

	/**
	Note that the context can be either the Lepton activity or the VR_Activity.
	**/

	LeptonTTS(Context context) {
		Log.e(TAG,"Create LeptonTTS " + context);
		// ttsOK becomes true only in onInit, so a construction while initialization is still
		// pending creates another engine.
		if ( ttsOK ) return; // already initialized

		if ( Lepton.OCULUS_DEVICE )	{
			// Forces the com.google.android.tts engine and registers this object so that
			// onBeginSynthesis and onAudioAvailable receive the audio.
			tts = new TextToSpeech( context, this, "com.google.android.tts" );
			tts.setOnUtteranceProgressListener( this );
		}
		else {
			tts = new TextToSpeech(context, this);
		}

		thisLeptonTTS = this;

		List<TextToSpeech.EngineInfo> list = tts.getEngines();
		Log.e(TAG, "LeptonTTS created. " + list.size() + " TTS engines available." );
		for( TextToSpeech.EngineInfo info: list ) {
			Log.e(TAG, "TTS engine: '" + info.label + "' name:" + info.name );
		}
	}

	public void onInit(int status) {
		Log.e(TAG, "LeptonTTS onInit status=" + status );

		if (status == TextToSpeech.SUCCESS) {
			ttsOK = true;
			Log.w(TAG, "LeptonTTS initialized successfully" );
		} else {
			Log.e(TAG, "LeptonTTS initialization failed" );
			ttsOK = false;
		}
	}

	/**
	Install the TTS API in the webView.
	 */

	public static void installTTSAPI() {
		Log.e(TAG, "installTTSAPI called" + " ttsOK=" + ttsOK);

		if ( UI.webView == null ) {
			Log.e(TAG, "installTTSAPI ignored as WebView does not exist");
			return;
		}

		if ( !ttsOK ) {
			if ( Lepton.OCULUS_DEVICE ) new LeptonTTS( Lepton.activity );
			else new LeptonTTS( VR_Activity.activity );
		}

		// The thread's one-second sleep gives onInit time to run; if the engine is not ready by
		// then, run installs nothing.
		Thread thread = new Thread( thisLeptonTTS );
		thread.start();
	}

	public void run() {
		try {
			Thread.sleep(1000);
			if ( ttsOK && UI.webView!=null ) {
				UI.execute("function canSpeak() { return true; }");
				UI.execute("function abortSpeech() { leptontts.abortSpeech(); }");
				// onend.toString() hands over the JavaScript function's source text, which speak
				// parses into a call expression.
				UI.execute("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }");
				Log.w(TAG, "LeptonTTS API installed");
			}
		}
		catch(InterruptedException ex) {
			System.err.println( ex );
		}
	}

	public static void interrupt() {
		if ( !ttsOK || tts==null ) return;
		if ( tts.isSpeaking() ) {
			tts.stop();
			started = false;
			starting = false;
			Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
			// onend runs only when speech was actually cut off.
			UI.execute( onend );
		}
	}

	public static void checkForCompletion() {
		if ( tts == null || !ttsOK ) return;

		if ( starting && tts.isSpeaking() ) {
			starting = false;
			started = true;
		}

		if ( started && !tts.isSpeaking()) {
			Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
			UI.execute( onend );
			started = false;
		}
	}

	public static void shutdown() {
		if ( tts != null ) tts.shutdown();
		tts = null;
		ttsOK = false;
		Log.e(TAG,"LeptonTTS shutdown");
	}

	public static void speak(String text, String onendHandler, Boolean flush) {
		if ( !ttsOK ) return;
		// When flushing over active speech, the old onend runs first because it is about to be
		// overwritten.
		if ( flush && started && tts.isSpeaking() ) {
			Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
			UI.execute(onend);
		}
		// Strip the leading "function " and keep the handler name, else call the handler source itself
		String handler = onendHandler.startsWith("function ") ? onendHandler.substring(9) : "";
		int nameEnd = handler.indexOf("(");
		String name = nameEnd > 0 ? handler.substring(0, nameEnd).trim() : "";
		// Example: "function done() {...}" gives handler "done() {...}", nameEnd 4 and onend
		// "done()"; "function () {}" gives nameEnd 0, so onend becomes "(function () {})()".
		onend = name.length() > 0 ? name + "()" : "(" + onendHandler + ")()";
		Log.e(TAG, "LeptonTTS speak: " + text );
		currentUtteranceID = "ID" + utterance++;
		// Queue mode 0 is QUEUE_FLUSH and 1 is QUEUE_ADD.
		if ( flush ) tts.speak( text, 0, null, currentUtteranceID );
		else tts.speak( text, 1, null, currentUtteranceID );
		starting = true;
	}

	// The following implement the UtteranceProgressListener:

	public void 	onAudioAvailable(String utteranceId, byte [] audio) {
		// Chunks from a superseded utterance flush the track instead of playing; the write branch
		// needs the track created in onBeginSynthesis.
		if ( currentUtteranceID != null && !utteranceId.equals( currentUtteranceID ) ) {
			if ( track != null ) track.flush();
		}
		else track.write(audio, 0, audio.length);
	}

	public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
		Log.w(TAG, "***** onBeginSynthesis format=" + audioFormat + "  channels=" + channelCount );
        if ( audioFormat == AudioFormat.ENCODING_PCM_8BIT) Log.w(TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_8BIT" );
        if ( audioFormat == AudioFormat.ENCODING_PCM_16BIT) Log.w(TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_16BIT" );
        if ( audioFormat == AudioFormat.ENCODING_PCM_FLOAT) Log.w(TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_FLOAT" );

		// The minimum buffer is sized for 16-bit mono, while the track is created with the format
		// the engine reports.
		int bufferSize = AudioTrack.getMinBufferSize
		(	sampleRateInHz,
            AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT
		);
		// One track is reused for every utterance; later syntheses only discard its pending data.
		if ( track == null ) {
			track = new AudioTrack
			( AudioManager.STREAM_MUSIC,
				sampleRateInHz,
				AudioFormat.CHANNEL_OUT_MONO,
				audioFormat,
				bufferSize,
				AudioTrack.MODE_STREAM
			);
			track.play();
			Log.w(TAG, "***** AudioTrack created" );
		}
		else track.flush();
	}

	public void onDone(String utteranceId) {
		Log.w(TAG, "***** onDone" );

	}

	public void onError(String utteranceId, int errorCode) {
		Log.w(TAG, "***** onError " + errorCode );
	}

	public void onError(String utteranceId) {
		Log.w(TAG, "***** onError " );
	}

	public void onRangeStart(String utteranceId, int start, int end, int frame) {
	}

	public void onStart(String utteranceId) {
	}

	public void onStop(String utteranceId, boolean interrupted) {
	}
}
