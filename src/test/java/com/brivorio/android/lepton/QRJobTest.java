package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** QR scan: the QRCode activity scans the camera's frames with dm7's scanner and gives the page what it decoded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class QRJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    // Depth-first search that returns the first view of the type, v itself included. It returns
    // null if there is none.
    private static View find(View v, Class<?> type)
    {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A white preview frame (NV21) with, if text is given, its QR code inside the scanner's viewfinder. */
    private static byte[] frame(Camera camera, ZXingScannerView scanner, String text) throws Exception
    {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by interleaved V/U at a quarter size each. For 640
        // x 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text == null) return frame;
        Rect finder = scanner.getFramingRectInPreview(size.width, size.height);
        // The code is square, so it takes the finder's shorter side to stay inside it.
        int side = Math.min(finder.width(), finder.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y)) frame[(finder.top + y) * size.width + finder.left + x] = 0;
        return frame;
    }

    @Test
    public void scanQRGivesTheDecodedText() throws Exception
    {
        // Without camera info the scanner has no camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());    // the device's back camera
        Lepton waters = WatersHost.start();
        WatersHost.exec("scanQR");
        WatersHost.frames(1);
        // The intent scanQR started is what launches the QRCode activity.
        QRCode qr = Robolectric.buildActivity(QRCode.class, shadowOf(waters).getNextStartedActivity()).setup().get();
        // dm7 opens the camera on its own thread, then adds the preview on the main thread
        View content = qr.findViewById(android.R.id.content);
        WatersHost.waitFor(() -> find(content, CameraPreview.class) != null, 120000);
        ZXingScannerView scanner = (ZXingScannerView) find(content, ZXingScannerView.class);
        // what surfaceChanged does once the preview has its surface (Robolectric's SurfaceView gives none)
        ((CameraPreview) find(content, CameraPreview.class)).showCameraPreview();
        // The camera is reached through dm7's private field mCameraWrapper. A rename of that field
        // breaks this line.
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(scanner, "mCameraWrapper")).mCamera;

        // a frame without a code: the scanner waits for the next one
        shadowOf(camera).invokePreviewCallback(frame(camera, scanner, null));
        WatersHost.frames(1);
        assertFalse(qr.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, scanner, "waters:demo"));
        WatersHost.frames(1);
        // The decoded text reaches the page as the event QR(<text>).
        assertTrue(WatersHost.paged("lepton.fireEvent(\"QR(waters:demo)\");"));
        assertTrue(qr.isFinishing());
        // The result intent carries the text under the key "0".
        assertEquals("waters:demo", shadowOf(qr).getResultIntent().getStringExtra("0"));
    }
}
