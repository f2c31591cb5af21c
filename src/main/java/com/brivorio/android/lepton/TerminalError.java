/*
 * Shows modal AlertDialogs on the activity's UI thread for fatal errors, warnings, a download
 * progress box and two-button choices. Every dialog and its text live in static fields shared by
 * all callers. Each show method records its text, posts a Runnable through
 * Lepton.activity.runOnUiThread, and may then spin the calling thread until a button press or
 * ContentManagerQS.STOP_THREADS releases it. The *_DIALOG flags mark which dialogs should be on
 * screen, so rebuild can recreate them from the saved text after a pause and resume. When VR is
 * enabled and the activity was started from VR, dialogs are logged or skipped instead of shown.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

// Implements terminal error dialog boxes
// While a terminal error is being shown, further errors are ignored.

public class TerminalError {

	static private String TAG="Lepton";
	/**
	 * Text of the last choice or warning-and-wait dialog, kept so rebuild can show it again;
	 * button0 is null after showWarningAndWait.
	 */
	static private String title, message, button0, button1;
	
	/**
	 * Each flag is set while the matching dialog should be visible; rebuild reads them to decide
	 * what to recreate, and dismiss reads them to decide what to close.
	 */
	static private boolean PROGRESS_DIALOG= false;
	static private boolean CHOICE_DIALOG= false;
	static private boolean WARNING_DIALOG= false;
	// If an error is shown on the display, and the thread continues
	// We must prevent it from showing another one
	// The thread is designed to stop on showing an error
	// otherwise the errors get overwritten
	static public boolean TERMINAL_ERROR = false;

	/**
	 * Saved text of the current warning and terminal error; the UI-thread Runnables read these
	 * fields rather than captured locals.
	 */
	static private String warningTitle, warningMessage, errorMessage, titleMessage;

	/**
	 * The Exit button interrupts this thread, which cuts short its current 100 ms sleep in show.
	 */
	static private Thread thisThread; // This is the Thread that showed the terminal error
	
	/**
	 * Waits by default, so the caller stays here until STOP_THREADS is set.
	 */
	static public void show (String message)
	{
		show (message, true);
	}
	
	
	/**
	 * Closes every dialog that still has a reference, but leaves the references and *_DIALOG flags
	 * set, so rebuild would still recreate them.
	 */
	static public void dismissAll ()
	{
		if (alert != null)
			alert.dismiss();
		if (choiceDialog != null)
			choiceDialog.dismiss();
		if (warningDialog != null)
			warningDialog.dismiss();
		if (progressDialog!= null)
			progressDialog.dismiss();
	}

	/**
	 * Leaves WARNING_DIALOG and warningDialog unchanged.
	 */
	static public void dismissWarning()
	{
		if (warningDialog != null)
			warningDialog.dismiss();
	}
	
	
	/**
	 * Uses the title "Error".
	 */
	static public void show (String message, boolean wait)
	{
		show (message, "Error", wait);
	}
	
	static private AlertDialog alert;

	static public void show (String message, String titleMessage, boolean wait)
	{
		// Once TERMINAL_ERROR is set, later calls return at once until the Exit button clears it.
		if (TERMINAL_ERROR)
			return;
		
		// In VR mode the error is only logged and TERMINAL_ERROR stays unset, so the caller
		// continues.
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"***** Intercepted dialog Title:"+titleMessage+" Message:"+TerminalError.message);
			return;
		}
		
		TERMINAL_ERROR = true; // We don't experience errors from other threads past this point
		// The progress dialog is dismissed and its flag cleared, so rebuild will not recreate it
		// next to the error.
		if (PROGRESS_DIALOG)  // Dismiss any Progress dialog 
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
				PROGRESS_DIALOG = false;
			}
		
		TerminalError.errorMessage = message;
		TerminalError.titleMessage = titleMessage;
		Log.e(TAG,"***** TerminalError.show() "+message);
		// Saved so the Exit button can interrupt the thread waiting below.
		thisThread = Thread.currentThread();
			
		Lepton.activity.runOnUiThread(new Runnable () {

			@Override
			public void run() {
				Log.e(TAG,"***** TerminalError.run()****");
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				// Not cancelable, so Back cannot close it; Exit is the only way out.
				builder.setTitle(TerminalError.titleMessage)
					   .setMessage(errorMessage)
					   .setCancelable(false)
					   .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Order on Exit: close dialogs, wake the waiting thread, set STOP_THREADS
						// so every wait loop here ends, stop the content service, terminate the
						// activity, then end the process with status 1.
						TerminalError.dismiss();
						TERMINAL_ERROR = false;
						
						// The following tells the process that we are intentionally exiting
						// because the error is not fixable.
						thisThread.interrupt();
						ContentManagerQS.STOP_THREADS = true;
						ContentManagerQS.thisContentManager.stopSelf();
						Lepton.activity.terminate();
						System.exit(1); // Kill the app
						
					}
				});
				
	
				// Stored in alert so dismiss and dismissAll can close it.
				alert = builder.create();
				alert.show();							
			}
		});
		
		// Below hangs the thread that is already in error
		// So that it does not proceed and show more errors
		while (wait && !ContentManagerQS.STOP_THREADS)
		{
			// With wait false, as from rebuild, the caller returns at once. Otherwise it polls
			// every 100 ms until STOP_THREADS is set, and an interrupt only ends one sleep early.
			try { Thread.sleep (100); } catch (InterruptedException e) {}
		}
		
	}
	// ----------------------------------------------------------------------------
	static public void dismiss()
	{
		// TERMINAL_ERROR is not touched here, alert keeps its reference, and the flags of the
		// other dialogs stay set.
		if (alert != null)
		{
			Log.e ("TER", "***** TerminalError.dismissed ****");
			alert.dismiss();
		}
		
		if (PROGRESS_DIALOG)
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog= null;
				
			}
		
		if (CHOICE_DIALOG)
			if (choiceDialog != null)
			{
				choiceDialog.dismiss();
				choiceDialog= null;
			}
		
		if (WARNING_DIALOG)
			if (warningDialog != null)
			{
				warningDialog.dismiss();
				warningDialog = null;
			}
	}
	// ----------------------------------------------------------------------------
	/**
	 * After a pause/resume of the app, we redo all the errors that were
	 * not dismissed when the app was paused
	 */
	static public void rebuild ()
	{
		// TERMINAL_ERROR is cleared first, or show would return at once. The call passes wait
		// false so it does not block, and only errorMessage is passed, so the title becomes
		// "Error".
		if (TERMINAL_ERROR)
		{
			Log.e ("TER", "***** TerminalError.rebuild ****");
			TERMINAL_ERROR = false;
			show (errorMessage,false);
		}
		
		// Each remaining dialog is recreated from the text saved when it was first shown.
		if (PROGRESS_DIALOG)
		{
			showProgressDialog();
		}
		
		// If a terminal error was rebuilt above, TERMINAL_ERROR is set again and this call returns
		// without showing anything.
		if (CHOICE_DIALOG)
			showDialogAndWait(title,message, button0, button1, false);
		
		if (WARNING_DIALOG)
			showNonTerminal (warningTitle, warningMessage);
	}
	
	// ----------------------------------------------------------------------------
	static private AlertDialog warningDialog;
	/**
	 * Neither checks TERMINAL_ERROR nor blocks the caller.
	 */
	static public void showNonTerminal(String warningTitle, String warningMessage)
	{
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"***** Intercepted dialog Title:"+warningTitle+" Message:"+warningMessage);
			return;
		}
		
		// An earlier warning is hidden, not dismissed, before its reference is replaced by the new
		// one.
		if (warningDialog != null && warningDialog.isShowing())
			warningDialog.hide();
		
		TerminalError.warningMessage = warningMessage;
		TerminalError.warningTitle = warningTitle;
		Log.e ("TER", "***** TerminalError.showNonTerminal()****");
		Lepton.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(TerminalError.warningTitle).setMessage(TerminalError.warningMessage).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing WARNING_DIALOG stops rebuild from showing this warning again.
						WARNING_DIALOG = false;
						warningDialog.hide();
						warningDialog = null;
					}
				});
				
				
				warningDialog = builder.create();
				warningDialog.show();
				// The flag is set only after the dialog exists, on the UI thread.
				WARNING_DIALOG= true;
			}
			
		});
	}
	
	
	/**
	 * Terminal error offering to quit or ask for help by email; unlike show, it always blocks the
	 * caller.
	 */
	static public void showWithHelp (String message)
	{
		if (TERMINAL_ERROR)
			return;
		
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"***** Intercepted dialog Title:"+TerminalError.title+" Message:"+TerminalError.message);
			return;
		}
		
		TERMINAL_ERROR = true; // We don't experience errors from other threads past this point
		TerminalError.errorMessage = message;
		
		Lepton.activity.runOnUiThread(new Runnable () {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle("Error")
					   .setMessage(errorMessage)
					   .setCancelable(false)
					   .setNegativeButton("Try Again Later", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sets STOP_THREADS, which ends the wait loop below, and closes the
							// service and activity without calling System.exit.
							ContentManagerQS.STOP_THREADS = true;
							ContentManagerQS.thisContentManager.stopSelf();
							Lepton.activity.terminate();
						}
					})
					.setPositiveButton("Get Help", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog closes on this press, but TERMINAL_ERROR stays set and
							// the caller keeps waiting. The mail body is
							// ContentManagerQS.ERROR_MAIL_TEXT.
							String[] adds = new String[] {"support@company.example"};
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, adds);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ContentManagerQS.ERROR_MAIL_TEXT);
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Please Fix ASAP");
							// The message/rfc822 type limits the chooser to email apps.
							emailIntent.setType("message/rfc822");
							
							Lepton.activity.startActivity(emailIntent);
							
						}
					});
	
				AlertDialog alert = builder.create();
				alert.show();							
			}
		});
		
		// Below hangs the thread that is already in error
		// So that it does not proceed and show more errors
		while (!ContentManagerQS.STOP_THREADS)
		{
			// Each sleep lasts 1,000,000 ms, about 16.7 minutes. Once STOP_THREADS is set, the
			// caller may still wait until the current sleep ends or is interrupted.
			try { Thread.sleep (1000000); } catch (InterruptedException e) {}
		}
		
	}

	
	// ----------------------------------------------------------------------------
	static private AlertDialog progressDialog;
	/**
	 * lastProgressTime holds the time value of the last update for throttling;
	 * lastProgressBytesLoaded is reset when the dialog is shown and updated after each message
	 * change.
	 */
	static private long lastProgressTime, lastProgressBytesLoaded;
	static public void showProgressDialog ()
	{
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			return;
		}
		// Returns early while the dialog is visible, so repeated calls do not stack dialogs.
		if (progressDialog != null && progressDialog.isShowing())
			return;
		Lepton.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				// With an empty title and no buttons, only hideProgressDialog, dismiss, dismissAll
				// or show can close it.
				builder.setTitle("").setMessage(ContentManagerQS.DOWNLOAD_MESSAGE).setCancelable(false);
				
				progressDialog = builder.create();
				progressDialog.show();
				PROGRESS_DIALOG= true;
				lastProgressBytesLoaded = 0;
			}
		});
	}

	static public void hideProgressDialog ()
	{
		// Checked here to skip posting when nothing is shown, and again inside the Runnable
		// because the field may change before it runs.
		if (progressDialog == null)
			return;
		Lepton.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog == null)
					return;
				progressDialog.dismiss();
				progressDialog = null;
				PROGRESS_DIALOG= false;
			}
		});
	}
	// Updates the progress dialog at most once per second
	static synchronized public void showProgress ()
	{
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			return;
		}
		// Only the first call for each value of Lepton.getTimeSeconds() posts an update; several
		// calls that all read 12 post one. Being synchronized keeps the compare and store
		// together.
		long currentTime = Lepton.getTimeSeconds();
		if ( currentTime != lastProgressTime)
		{
			lastProgressTime = currentTime;
			Lepton.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null)
					{
						long bytesLoaded = ContentManagerQS.requiredLoadedBytes;
						long bytesDownloadedThisSession = bytesLoaded - lastProgressBytesLoaded;
						// Shows the download percentage; if showProgressDialog has not run,
						// progressDialog is null and nothing happens.
						progressDialog.setMessage (ContentManagerQS.DOWNLOAD_MESSAGE +": "+ ContentManagerQS.getTotalPercent()+"% up to date.");
						progressDialog.show();
						lastProgressBytesLoaded = ContentManagerQS.requiredLoadedBytes;
					}
					
				}
			});
		}
	}

	// ----------------------------------------------------------------------------
	static private AlertDialog choiceDialog;
	
	/**
	 * Waits for the answer; returns true when button1, the positive button, was pressed.
	 */
	static public boolean showDialogAndWait (final String title, final String message, final String button0, final String button1)
	{
		return TerminalError.showDialogAndWait(title, message, button0, button1, true);
	}
	
	static public boolean showDialogAndWait (final String title,
									  final String message,
									  final String button0,
									  final String button1,
									  boolean wait)
	{
		return TerminalError.showDialogAndWait(title, message, button0, button1, wait, true);
	}
	
	static public boolean showDialogAndWait (final String title,
			  final String message,
			  final String button0,
			  final String button1,
			  boolean wait,
			  boolean dismissable)
	{
		// Returns false while a terminal error is up; in VR mode it returns true without asking.
		if (TERMINAL_ERROR)
			return false;
		
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"***** Intercepted showDialogAndWait Title:"+title+" Message:"+message);
			return true;	// response
		}
		
		// MIN_VALUE marks no answer yet. Android passes -1 for the positive button and -2 for the
		// negative, so the return value tests for -1.
		ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
		// With dismissable false, neither rebuild nor dismiss will act on this dialog.
		CHOICE_DIALOG= dismissable;
		TerminalError.title = title;
		TerminalError.message = message;
		TerminalError.button0 = button0;
		TerminalError.button1 = button1;
		
		Lepton.activity.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
										
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(title)
						.setMessage(message)
						.setNegativeButton(button0, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContentManagerQS.BUTTON_PRESSED = which;
								CHOICE_DIALOG = false;
								choiceDialog.dismiss();
								choiceDialog = null;
							}
						})
						.setPositiveButton(button1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContentManagerQS.BUTTON_PRESSED = which;
								CHOICE_DIALOG = false;
								choiceDialog.dismiss();
								choiceDialog = null;
							}
						})
						.setCancelable(false);

				// A choice dialog still on screen is replaced by the new one.
				if (choiceDialog != null && choiceDialog.isShowing())
					choiceDialog.dismiss();
				choiceDialog = builder.create();
				choiceDialog.show();
				Log.w(TAG,"choiceDialog shown");
			}
		});
		
		// Polls every 50 ms. With wait false it normally returns false, since BUTTON_PRESSED was
		// just reset.
		while (wait && ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE)
			ContentManagerQS.waitms(50);
		
		return ContentManagerQS.BUTTON_PRESSED == -1;
	}

	
	// ----------------------------------------------------------------------------
	static public void showWarningAndWait (final String title,
										   final String message,
										   final String button0)
	{
		// One-button warning that blocks the caller until the button is pressed. It is drawn in
		// warningDialog but flagged as a choice dialog for rebuild.
		if (TERMINAL_ERROR)
			return;
		
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"Intercepted showWarningAndWait Title:"+title+" Message:"+message);
			return;
		}
		
		if (warningDialog != null && warningDialog.isShowing())
			warningDialog.hide();
		
		CHOICE_DIALOG = true;
		TerminalError.title = title;
		TerminalError.message = message;
		// Storing the label as button1 puts it in the positive slot when rebuild calls
		// showDialogAndWait.
		TerminalError.button0 = null;
		TerminalError.button1 = button0;
		ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
		
		Lepton.activity.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
										
				AlertDialog.Builder builder = new AlertDialog.Builder (Lepton.activity);
				builder.setTitle (title)
					   .setCancelable(false)
					   .setMessage (message)
					   .setPositiveButton(button0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Any value other than MIN_VALUE ends the wait loop below.
								ContentManagerQS.BUTTON_PRESSED = 1;
								CHOICE_DIALOG = false;
								warningDialog.hide();
								warningDialog = null;
							}
						});
						
				warningDialog = builder.create();
				warningDialog.show();

			}
		});
		
		// Polls every 100 ms with no wait flag and no STOP_THREADS check, so only the button
		// releases the caller.
		while (ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE)
			ContentManagerQS.waitms(100);
	}
	
		
}
