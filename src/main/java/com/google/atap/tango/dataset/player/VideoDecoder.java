package com.google.atap.tango.dataset.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads frames from a video file and renders them into an output Surface.
 */
class VideoDecoder {
    // Parameters for the decoder.
    private static final String TAG = VideoDecoder.class.getSimpleName();
    private static final boolean VERBOSE = false;  // lots of logging
    /**
     * Timeout for each dequeue call, in microseconds (10 ms). One advanceFrame() call can block
     * for up to about 20 ms.
     */
    private static final long DECODER_TIMEOUT_US = 10000;

    // -----------------------
    // Main listener for changes.
    public interface Callback {
        void onDurationAvailable(long duration);
        void onVideoCompleted();
    }
    private final Callback mCallback;
    // ------------------

    // Variables for the extractor + decoder.
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat format;
    private MediaCodec.BufferInfo info;
    private ByteBuffer[] inputBuffers;
    private boolean outputDone;
    private int mWidth;
    private int mHeight;
    private boolean isEOS = false;
    private boolean videoFinished = false;
    private long mDuration = 0;

    /**
     * Creates a new instance, opens the video file and loads its first frame into
     * `outputSurface`. `callback` is told the duration of the video.
     */
    public VideoDecoder(File videoFile, Callback callback, Surface outputSurface)
            throws IOException {
        mCallback = callback;
        // init() calls onDurationAvailable() and decodes the first frame before this constructor
        // returns, so the callback must already accept calls.
        init(videoFile, outputSurface);
    }

    /**
     * Extracts the video track format of an extractor, from a particular source.
     * @param videoFile File input.
     * @return the format of the first video track, or null if there is none.
     * @throws IOException if the file cannot be read.
     */
    public static MediaFormat extractVideoFormat(File videoFile) throws IOException {
        // Find the first video track in the file.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(videoFile.getAbsolutePath());

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return format;
            }
        }
        return null;
    }

    /**
     * Selects the first video track, starts a decoder that renders into outputSurface, and reports
     * the track duration in microseconds.
     */
    private void init(File videoFile, Surface outputSurface) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(videoFile.getAbsolutePath());

        // Locate the right format.
        format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Width, height and duration are overwritten for each track. The values kept are those
            // of the track where the loop breaks.
            mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            mDuration = format.getLong(MediaFormat.KEY_DURATION);

            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                decoder = MediaCodec.createDecoderByType(mime);
                break;
            }
        }
        info = new MediaCodec.BufferInfo();
        decoder.configure(format, outputSurface, null, 0);
        decoder.start();
        inputBuffers = decoder.getInputBuffers();
        mCallback.onDurationAvailable(mDuration);

        advanceFrame();  // Load the first frame.
    }

    /**
     * Advances the video by one frame. Returns false only if a frame was rendered to the surface.
     */
    public boolean advanceFrame() {
        if (videoFinished) {
            return true;
        }
        // Each call feeds at most one sample and takes at most one output buffer. A call can
        // therefore render nothing while the decoder fills up, and callers repeat until it returns
        // false.
        boolean moreVideo = true;

        try {
            if (decoder == null) {
                return true;
            }
            // Once the end-of-stream buffer is queued, no more input is fed, but output keeps
            // draining.
            if (!isEOS) {
                int inputIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT_US);
                if (inputIndex >= 0) {
                    // fill inputBuffers[inputBufferIndex] with valid data
                    ByteBuffer inputBuffer = inputBuffers[inputIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // carrying only the end-of-stream flag is queued.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOS = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize,
                                extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT_US);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output goes to the surface, nothing to refresh
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                    format = newFormat;
                } else {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }

                    // Buffers with no data, such as a bare end-of-stream buffer, are released
                    // without rendering and leave moreVideo true.
                    boolean doRender = (info.size != 0);
                    decoder.releaseOutputBuffer(decoderStatus, doRender);  // render to `surface`.
                    moreVideo = !doRender;
                }
            }
            // info keeps the flags of the last dequeued buffer. Because videoFinished makes later
            // calls return early, onVideoCompleted() fires only once.
            videoFinished = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (videoFinished && mCallback != null) {
                mCallback.onVideoCompleted();
            }
        }
        catch (IllegalStateException ex) {
            Log.w(TAG, "Illegal State Exception decoding frame, discarding it");
            // The frame is dropped but playback is not marked finished, so the next call tries
            // again.
            videoFinished = false;
        }
        return moreVideo;
    }

    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }

    /**
     * Frees the decoder resources.
     */
    public void release() {
        try {
            if (decoder != null) {
                decoder.release();
            }
            // With the decoder set to null, later advanceFrame() calls return true without
            // touching it.
            decoder = null;

            if (extractor != null) {
                extractor.release();
            }
            extractor = null;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal State Exception disposing the decoder");
        }
    }
}
