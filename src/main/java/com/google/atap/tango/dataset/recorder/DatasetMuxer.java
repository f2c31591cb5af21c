/*
 * Sets up a dataset folder holding an MP4 file and a metadata text file, then feeds encoded video
 * samples to a MediaMuxer while a dedicated HandlerThread writes metadata lines. The calls must
 * come in order: the constructor creates the files, muxer and writer thread, then addTrack, then
 * start, then writeSampleData for each sample, then stop, and finally release. All metadata writes
 * are posted to the single writer thread, so they land in the order posted: intrinsics,
 * extrinsics, then one raw timestamp per sample. Sample times given to the muxer are made relative
 * to the first sample and divided by 1000.
 */
package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the encoded frames into an MP4 file and the dataset metadata into a separate file.
 */
public class DatasetMuxer {
    private static final String TAG = DatasetMuxer.class.getSimpleName();

    public static final String DATASET_METADATA = "dataset.metadata";
    public static final String DATASET_MP4 = "dataset.mp4";
    private final TangoCameraIntrinsics mIntrinsics;
    private final TangoPoseData mExtrinsics;

    private MediaMuxer mMediaMuxer;
    private final File mDatasetFolder;
    private File mDatasetMp4File;
    private File mDatasetMetadataFile;
    private final Handler mWriterHandler;
    private final HandlerThread mWriterThread;

    private BufferedWriter mBufferedWriter;
    /**
     * Presentation time of the first sample, used as the time origin; start resets it to -1 so the
     * next writeSampleData captures a new one.
     */
    private long mInitialPresentationTimeUs;

    public DatasetMuxer(File datasetFolder, TangoCameraIntrinsics intrinsics,
                        TangoPoseData extrinsics) throws IOException {
        mDatasetFolder = datasetFolder;
        createFolderStructure();
        mMediaMuxer = new MediaMuxer(mDatasetMp4File.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        mWriterThread = new HandlerThread(TAG);
        mWriterThread.start();
        // Runnables posted to this handler run one at a time on the writer thread, so the header
        // lines always come before any timestamp line.
        mWriterHandler = new Handler(mWriterThread.getLooper());

        mIntrinsics = intrinsics;
        mExtrinsics = extrinsics;
    }

    /**
     * Replaces any existing mp4 and metadata files in the folder with empty ones, so an earlier
     * recording in the same folder is discarded.
     */
    private void createFolderStructure() throws IOException {
        if (!mDatasetFolder.exists()) {
            mDatasetFolder.mkdirs();
        }

        // Create the file to write the video stream.
        mDatasetMp4File = new File(mDatasetFolder, DATASET_MP4);
        if (mDatasetMp4File.exists()) {
            mDatasetMp4File.delete();
        }
        mDatasetMp4File.createNewFile();

        // Create the file to write the dataset metadata.
        mDatasetMetadataFile = new File(mDatasetFolder, DATASET_METADATA);
        if (mDatasetMetadataFile.exists()) {
            mDatasetMetadataFile.delete();
        }
        mDatasetMetadataFile.createNewFile();
    }

    /**
     * Must follow start, because mBufferedWriter is only assigned there. quitSafely lets writes
     * that were already posted finish, and join waits for them before the writer is flushed and
     * closed.
     */
    public void stop() throws IOException {
        mMediaMuxer.stop();
        // Let the writer thread run the pending writes before the metadata file is closed.
        mWriterThread.quitSafely();
        try {
            mWriterThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mBufferedWriter.flush();
        mBufferedWriter.close();
    }

    /**
     * Quits the writer thread without joining it, so any writes still pending after a skipped stop
     * may be dropped.
     */
    public void release() {
        mMediaMuxer.release();
        mWriterThread.quitSafely();
    }

    public int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * Starts recording, which means that the metadata file is initialized and its intrinsics and
     * extrinsics header is configured.
     */
    public void start() throws IOException {
        // The metadata file is emptied again here, so a muxer that is started again begins with a
        // fresh header.
        if (mDatasetMetadataFile.exists()) {
            mDatasetMetadataFile.delete();
        }
        mBufferedWriter = new BufferedWriter(new FileWriter(mDatasetMetadataFile));
        mInitialPresentationTimeUs = -1;

        // MediaMuxer needs its tracks added before start, so addTrack has to be called before this
        // method.
        mMediaMuxer.start();

        writeIntrinsics(mIntrinsics);
        writeExtrinsics(mExtrinsics);
    }

    private void writeIntrinsics(final TangoCameraIntrinsics intrinsics) {
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String distortion = "";
                    // Writes the first five distortion coefficients, each followed by ';', and
                    // then the other fields on the same line, which ends in ';'.
                    for (int i = 0; i < 5; i++) {
                        distortion += intrinsics.distortion[i] + ";";
                    }

                    mBufferedWriter.write(
                            distortion +
                            intrinsics.height + ";" +
                            intrinsics.width + ";" +
                            intrinsics.calibrationType + ";" +
                            intrinsics.cameraId + ";" +
                            intrinsics.cx + ";" +
                            intrinsics.cy + ";" +
                            intrinsics.fx + ";" +
                            intrinsics.fy + ";\n");
                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }

            }
        });
    }

    private void writeExtrinsics(final TangoPoseData extrinsics) {
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // One semicolon-separated line: three translation values, four rotation
                    // values, the frames, the status, the confidence, the timestamp and the
                    // accuracy, with no trailing ';'.
                    mBufferedWriter.write(
                            extrinsics.translation[0] + ";" +
                            extrinsics.translation[1] + ";" +
                            extrinsics.translation[2] + ";" +
                            extrinsics.rotation[0] + ";" +
                            extrinsics.rotation[1] + ";" +
                            extrinsics.rotation[2] + ";" +
                            extrinsics.rotation[3] + ";" +
                            extrinsics.baseFrame + ";" +
                            extrinsics.targetFrame + ";" +
                            extrinsics.statusCode + ";" +
                            extrinsics.confidence + ";" +
                            extrinsics.timestamp + ";" +
                            extrinsics.accuracy + "\n"
                    );

                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }
            }
        });
    }

    private void writeTimestampToFile(final long timestampMicroseconds) {
        // Write to the timestamps file. Do not fail if this cannot be done.
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each sample adds one line holding its absolute presentation time as it was
                    // before any shifting.
                    mBufferedWriter.write(timestampMicroseconds + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }

            }
        });
    }

    public void writeSampleData(int trackIndex, ByteBuffer encodedData,
                                MediaCodec.BufferInfo bufferInfo) {
        // Write to the media muxer.
        if (mInitialPresentationTimeUs < 0) { // If it is the first timestamp found, store it.
            mInitialPresentationTimeUs = bufferInfo.presentationTimeUs;
        }

        // This line must run before bufferInfo is changed. If it ran later, the file would hold
        // the shifted and scaled values instead of the absolute ones.
        writeTimestampToFile(bufferInfo.presentationTimeUs);
        // The caller's BufferInfo is changed in place, so the caller sees the adjusted time
        // afterward; the integer division truncates any remainder.
        bufferInfo.presentationTimeUs -= mInitialPresentationTimeUs;
        bufferInfo.presentationTimeUs /= 1000;    // scale the relative timestamp down by 1000.

        mMediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
    }
}
