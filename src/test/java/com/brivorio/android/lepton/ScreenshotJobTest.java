package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A screenshot written as JPEGs into Pictures, the gallery, and the screen-capture permission answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class ScreenshotJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void writesScreenshotsAndOpensTheGallery() throws Exception
    {
        Activity waters = WatersHost.start();
        WatersHost.exec("load demo");
        // Waits up to 120 s until a model exists and is no longer loading.
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);

        // two shots in the frame (before and after the model is drawn), each the size of the 3D view, shown to the gallery
        WatersHost.exec("screenshot");
        WatersHost.frames(2);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file names end in .0.jpg or .1.jpg, one for each shot of the frame.
        String[] shots = pictures.list((dir, name) -> name.matches("AR_\\d+_\\d+\\.[01]\\.jpg"));
        assertEquals(2, shots.length);
        BufferedImage shot = ImageIO.read(new File(pictures, shots[0])); // null if not an image
        assertEquals(LeptonRenderer.framebufferWidth, shot.getWidth());
        assertEquals(LeptonRenderer.framebufferHeight, shot.getHeight());
        // Each shot is announced with a media-scanner broadcast so the gallery lists it.
        List<Uri> scanned = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).map(Intent::getData)
                .collect(Collectors.toList());
        // File.list gives no order, so shots[1] may be either shot.
        assertTrue(scanned.contains(Uri.fromFile(new File(pictures, shots[1]))));

        WatersHost.exec("gotoGallery");
        WatersHost.frames(1);
        // The gallery is opened through a selector intent that carries CATEGORY_APP_GALLERY.
        assertTrue(shadowOf(waters).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_GALLERY));

        // the answer to the capture request: a refusal stays in Lepton, a grant reaches the recorder
        // (Robolectric gives no MediaProjection, so nothing is recorded)
        shadowOf(waters).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        shadowOf(waters).callOnActivityResult(1000, Activity.RESULT_OK, new Intent());
        List<String> recorder = ShadowLog.getLogsForTag("VideoRecorder").stream().map(l -> l.msg).collect(Collectors.toList());
        // "-1" is Activity.RESULT_OK. The refusal leaves no VideoRecorder line at all.
        assertEquals(List.of("saveVideoCaptureIntent -1", "No media projection for the capture permission"), recorder);
        assertFalse(VideoRecorder.RECORDING);
    }
}
