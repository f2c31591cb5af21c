package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Encodes the frames from the SurfaceTexture into a video file for a future recording.
 */
class DatasetEncoder {

    // Parameters for the encoder.
    private static final String TAG = DatasetEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int VIDEO_BIT_RATE = 20000000;     // Use reasonably high bitrate
    /**
     * A zero interval makes every frame a key frame, so each output sample stands on its own.
     */
    private static final int IFRAME_INTERVAL = 0;           // all frames are i-frames.
    private static final long TIMEOUT_USEC = 10000;
    private static final boolean VERBOSE = true;

    // Variables for the encoder + muxer.
    private DatasetMuxer muxer = null;
    private int mTrackIndex = -1;
    private MediaCodec mEncoder;
    private VideoInputSurface mInputSurface;
    private MediaFormat encoderVideoFormat = null;
    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * Presentation times of submitted frames, in submission order. drainEncoder() takes one per
     * non-empty output sample.
     */
    private Queue<Long> mTimestamps = new ArrayDeque<>();

    /**
     * Configures the encoder for the given camera intrinsics and opens the output folder.
     */
    public void setupEncoder(TangoCameraIntrinsics intrinsics, TangoPoseData extrinsics,
                             File outputFile) throws IOException {
        // The muxer must exist before any drain, because drainEncoder() adds the track and starts
        // the muxer when the output format arrives.
        muxer = new DatasetMuxer(outputFile, intrinsics, extrinsics);
        prepareEncoder(intrinsics.width, intrinsics.height);
        getSurface().makeCurrent();
    }

    /**
     * Frees the encoder resources.
     */
    public void release() throws IOException {
        if (mEncoder != null) {
            mEncoder.release();
        }
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        if (muxer != null) {
            // The muxer is started only after a track is added. Stopping a MediaMuxer that never
            // started throws IllegalStateException, and its metadata writer would not exist yet.
            if (mTrackIndex >= 0) {
                muxer.stop();
            }
            muxer.release();
        }

        mTrackIndex = -1;
        muxer = null;
        mEncoder = null;
        mInputSurface = null;
    }

    public void encodeFrame(long timestamp) throws IOException {
        Log.d(TAG, "Sending with pts: " + timestamp);
        // Queued before swapBuffers() so the timestamp is already waiting when the matching output
        // is drained.
        mTimestamps.add(timestamp);
        getSurface().setPresentationTime(timestamp);
        getSurface().swapBuffers();

        drainEncoder(false /* endOfStream */);
    }

    public void endRender() throws IOException {
        Log.d(TAG, "Encoder Completed");
        drainEncoder(true /* endOfStream */);
        // releaseEncoder() sets the encoder and surface to null, so a later release() only stops
        // and releases the muxer.
        releaseEncoder();
    }

    // Configures the media encoder.
    private void prepareEncoder(int width, int height) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties. Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        // configure() needs a frame rate key. The times written to the file come from mTimestamps,
        // not from this rate.
        format.setFloat(MediaFormat.KEY_FRAME_RATE, 1.0f);

        // We encode one frame at a time.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        if (VERBOSE) Log.d(TAG, "format: " + format);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input and wrap it with a class that handles the EGL work.
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure() and before
        // start(). Frames then reach the encoder through this surface instead of input buffers,
        // matching COLOR_FormatSurface.
        mInputSurface = new VideoInputSurface(mEncoder.createInputSurface());
        mEncoder.start();
        mTrackIndex = -1;
    }

    private void releaseEncoder() {
        if (VERBOSE) Log.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.flush();
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (getSurface() != null) {
            getSurface().release();
            mInputSurface = null;
        }
    }

    /**
     * Extracts all pending data from the encoder.  If endOfStream is not set, this returns
     * when there is no more data to drain.
     */
    public void drainEncoder(boolean endOfStream) throws IOException {
        if (VERBOSE) Log.d(TAG, "drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            if (VERBOSE) Log.d(TAG, "sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        // Misc fail-safe to either dispose or flush all devices. The EOS flag ought to be
        // propagating properly to the muxer but if it is not responsive, this condition can help.
        int numTimeoutsTilEnough = 30;

        // Without end of stream, the loop returns on the first timeout. With it, the loop runs
        // until the end-of-stream buffer arrives or 31 polls time out (the counter goes from 30
        // down to 0), roughly 0.3 s at 10 ms each.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if ((encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)) {
                if (endOfStream) {
                    if (numTimeoutsTilEnough-- <= 0) {
                        if (VERBOSE) Log.d(TAG, "Emergency counter reached, bailing");
                        break;
                    }
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                    continue;
                }
                break;   // out of while
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                encoderVideoFormat = mEncoder.getOutputFormat();
                // now that we have the Magic Goodies, start the muxer
                if (VERBOSE) Log.d(TAG, "encoder output format changed: " + encoderVideoFormat);
                if (VERBOSE) Log.d(TAG, "Add track");

                // MediaMuxer needs its tracks added before start(), and no sample may be written
                // before that. mTrackIndex stays -1 until this point.
                mTrackIndex = muxer.addTrack(encoderVideoFormat);
                muxer.start();     // start the muxer
            } else if (encoderStatus < 0) {
                if (VERBOSE) Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing the size keeps the codec config buffer out of the muxer and stops it
                    // from consuming a queued timestamp.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    // Replaces the encoder's time with the caller's timestamp, matched first in,
                    // first out. This pairing holds only while each submitted frame yields exactly
                    // one non-empty output sample.
                    mBufferInfo.presentationTimeUs = mTimestamps.poll();
                    muxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    if (VERBOSE) Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
                }
                // Every dequeued buffer is handed back, including the end-of-stream one.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;  // out of while
                }
            }
        }
    }

    public VideoInputSurface getSurface() {
        return mInputSurface;
    }
}
