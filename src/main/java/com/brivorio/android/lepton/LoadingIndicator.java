package com.brivorio.android.lepton;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Encapsulates preloading progress indicator interface.
 */
public class LoadingIndicator {
	private static boolean indicatorVisible;
	private static ProgressBar indicator;

	/**
	 * Whether progressbar is on the screen. 
	 */
	public static boolean isVisible() {
		return indicatorVisible;	
	}
	
	/**
	 * Shows progress indicator.
	 */
	public static void show() {
		if (indicator == null) {
			indicator = new ProgressBar(Lepton.activity);
		}
		Lepton.activity.setContentView(indicator);	
		indicator.setVisibility(View.VISIBLE);
        indicator.setProgress(50);
        indicator.setIndeterminate(false);
		indicatorVisible = true;
	}
	
	/**
	 * Hides progress indicator if it is currently visible.
	 */
	public static void hide() {
        Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (indicator != null) {
					Lepton.views.removeView(indicator);
					indicatorVisible = false;
					indicator.setVisibility(View.INVISIBLE);
					indicator = null;
				}
			}
		});
	}

}
