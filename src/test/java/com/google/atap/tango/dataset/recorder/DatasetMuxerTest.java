/*
 * Checks that the muxer writes a metadata file next to the MP4. Its first line holds the camera
 * intrinsics, its second the extrinsic pose, and each later line one frame's timestamp in write
 * order. Writes are posted to loopers other than the main one, so the test idles those loopers
 * before stop. The second test checks that an encoder can be released before it has received any
 * frame.
 */
package com.google.atap.tango.dataset.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatasetMuxerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesMetadataForIntrinsicsPoseAndFrames() throws Exception {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.width = 640;
        intrinsics.height = 480;
        intrinsics.fx = 520.5;
        intrinsics.fy = 521;
        intrinsics.cx = 320;
        intrinsics.cy = 240;
        intrinsics.calibrationType = 2;
        intrinsics.distortion[0] = 0.25;
        TangoPoseData extrinsics = new TangoPoseData();
        extrinsics.translation[0] = 0.5;
        extrinsics.baseFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        extrinsics.targetFrame = 7;
        extrinsics.statusCode = TangoPoseData.POSE_VALID;
        extrinsics.timestamp = 12.5;
        extrinsics.accuracy = 0.5f;

        File folder = new File(tmp.getRoot(), "dataset");
        DatasetMuxer muxer = new DatasetMuxer(folder, intrinsics, extrinsics);
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 480));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The first frame is at 2000000000 ns. For the second, at 2033000000, writeSampleData
        // rewrites info to the time since the first frame divided by 1000, so 33000000 / 1000 =
        // 33000 µs.
        info.set(0, 4, 2000000000L, 0);
        muxer.writeSampleData(track, ByteBuffer.allocate(4), info);
        info.set(0, 4, 2033000000L, 0);
        muxer.writeSampleData(track, ByteBuffer.allocate(4), info);
        // The video gets times relative to the first frame, scaled down by 1000.
        assertEquals(33000, info.presentationTimeUs);

        // Let the writer thread write what was posted, as it would long before a stop.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        muxer.stop();
        muxer.release();

        List<String> lines = Files.readAllLines(new File(folder, DatasetMuxer.DATASET_METADATA).toPath());
        // Five distortion values (0.25, then zeros), height 480 before width 640, calibration type
        // 2, a 0, then cx, cy, fx, fy, with a separator after every field including the last.
        assertEquals("0.25;0.0;0.0;0.0;0.0;480;640;2;0;320.0;240.0;520.5;521.0;", lines.get(0));
        // Translation 0.5,0,0, rotation 0,0,0,1, base frame 4, target frame 7, status 1, a 0,
        // timestamp 12.5 and accuracy 0.5, with no trailing separator.
        assertEquals("0.5;0.0;0.0;0.0;0.0;0.0;1.0;4;7;1;0;12.5;0.5", lines.get(1));
        // The frame lines keep the original nanosecond times, not the relative microseconds
        // written into info.
        assertEquals(List.of("2000000000", "2033000000"), lines.subList(2, lines.size()));
        assertTrue(new File(folder, DatasetMuxer.DATASET_MP4).exists());
    }

    @Test
    public void encoderReleasedBeforeItsFirstFrame() throws Exception {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.width = 64;
        intrinsics.height = 48;
        // The test passes only if release succeeds on an encoder that has been set up but has
        // never received a frame.
        DatasetEncoder encoder = new DatasetEncoder();
        encoder.setupEncoder(intrinsics, new TangoPoseData(), new File(tmp.getRoot(), "dataset"));
        encoder.release();
    }
}
