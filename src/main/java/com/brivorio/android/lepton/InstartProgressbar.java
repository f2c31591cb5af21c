package com.brivorio.android.lepton;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Progress bars of the INSTART mode (pages and models served from BASE_URL while the content downloads):
 * show/hide: the background download, at the bottom, following ContentManagerQS.instartPercent and
 * hidden when the download is over;
 * showLoading/setLoading/hideLoading: the loading of a model or a document, at the top.
 * Called from any thread; the views are changed on the UI thread.
 */
public class InstartProgressbar {
    private static String TAG = "Lepton";
    private static ProgressBar downloadBar;
    private static ProgressBar loadingBar;
    private static volatile boolean downloadShown = false;
    private static volatile int loadingPercent;
    private static Handler handler;

    public static void show() {
        if (Lepton.activity == null) {
            return;
        }
        downloadShown = true;
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (downloadBar == null) {
                    downloadBar = createBar(Gravity.BOTTOM);
                    handler = new Handler(Looper.getMainLooper());
                }
                downloadBar.setVisibility(View.VISIBLE);
                handler.removeCallbacks(followDownload);
                followDownload.run();
            }
        });
    }

    // updates the download bar every 250 ms until the download is over
    private static Runnable followDownload = new Runnable() {
        public void run() {
            if (!downloadShown) {
                return;
            }
            if (!ContentManagerQS.LIVE_RESTORE_SINGLE_FILE && !ContentManagerQS.isDownloading()) {
                hide();
                return;
            }
            downloadBar.setProgress(ContentManagerQS.instartPercent);
            handler.postDelayed(this, 250);
        }
    };

    public static void hide() {
        if (Lepton.activity == null) {
            return;
        }
        downloadShown = false;
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (downloadBar != null) {
                    handler.removeCallbacks(followDownload);
                    downloadBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public static void showLoading() {
        if (Lepton.activity == null) {
            return;
        }
        loadingPercent = 0;
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (loadingBar == null) {
                    loadingBar = createBar(Gravity.TOP);
                }
                loadingBar.setProgress(0);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /** loaded of total components (total may still grow) */
    public static void setLoading(int loaded, int total) {
        if (total <= 0) {
            return;
        }
        setLoading(loaded * 100f / total);
    }

    /** percent: 0..100 */
    public static void setLoading(float percent) {
        if (Lepton.activity == null || Float.isNaN(percent)) {
            return;
        }
        loadingPercent = (int) Math.max(0f, Math.min(100f, percent));
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (loadingBar != null) {
                    loadingBar.setProgress(loadingPercent);
                }
            }
        });
    }

    public static void hideLoading() {
        if (Lepton.activity == null) {
            return;
        }
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    // a thin horizontal bar over the content, at the top or the bottom of the window
    private static ProgressBar createBar(int gravity) {
        ProgressBar bar = new ProgressBar(Lepton.activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        int height = (int) (6 * Lepton.scaledDensity + 0.5f);
        Lepton.activity.addContentView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, gravity));
        return bar;
    }
}
