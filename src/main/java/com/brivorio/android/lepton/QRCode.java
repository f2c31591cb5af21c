/*
 * Runs a full-screen QR scanner activity built on ZXingScannerView. The camera runs only between
 * onResume and onPause, with this activity registered as the result handler. A decoded text is
 * returned in extra "0" and also sent as a QR(...) UI event, and the activity finishes.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCode extends Activity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Log.w("Lepton", "QRCode activity created");
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
        Log.w("Lepton", "QRCode activity resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        Log.w("Lepton", "QRCode activity paused");
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.w("Lepton", "QR Code "+rawResult.getText());
        Intent i = new Intent();
        i.putExtra("0", rawResult.getText());
        setResult(RESULT_OK, i);
        QRCode.this.finish();

        // scan launches this activity with startActivity, which delivers no result to the caller,
        // so on that path the text reaches the app through this event.
        final String event = "QR("+rawResult.getText()+")";
        UI.fireEvent(event);
    }
    
    public static void scan() {
    	Log.w("Lepton", "QR Scanner started");
        // Uses Lepton.activity as the launching context; the scan runs in its own activity and
        // this call returns at once.
        Intent intent = new Intent(Lepton.activity, QRCode.class);
        Lepton.activity.startActivity(intent);
    }
}
