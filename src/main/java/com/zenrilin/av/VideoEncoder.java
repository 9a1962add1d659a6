package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.zenrilin.base.EventTags;

import java.nio.ByteBuffer;

/**
 * Video encoder wrapping {@link MediaCodec} in surface-input mode.
 *
 * Output PTS is rebased so that the first output buffer starts at the configured offset.
 * No output is delivered while the offset is not set (zero or negative).
 *
 * Lifecycle of {@link #getState()}: 1 (idle) → 2 (starting) → 3 (running) → 4 (stopping) → 1.
 */
public class VideoEncoder extends BaseCodec implements MediaComponent {
    public interface VideoEncoderListener {
        /**
         * Notifies that the output MediaFormat is available.
         */
        public void onFormatChanged(MediaFormat format);

        /**
         * Delivers one encoded packet with its PTS already rebased.
         * The ByteBuffer belongs to the codec and is released after this call returns.
         */
        public void onOutputData(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * This class only sends code 1, for codec errors while the state is 3.
         */
        public void onError(int code);
    }

    private final VideoEncoderSettings config;
    private final VideoEncoderListener listener;
    private MediaFormat outputFormat;
    private Surface inputSurface;
    /**
     * Also read by the codec callbacks, which deliver output only while this is 3.
     */
    private volatile int state;
    private long startTime;
    private long firstOutputTime;
    private volatile long flushTime;
    private long presentationOffset;
    private long firstPresentationTimeUs;

    public VideoEncoder(VideoEncoderSettings config, VideoEncoderListener listener) {
        super(null);
        this.config = config;
        this.listener = listener;
        this.outputFormat = null;
        this.inputSurface = null;
        this.state = STATE_STOPPED;
        this.startTime = 0L;
        this.firstOutputTime = 0L;
        this.flushTime = 0L;
        this.presentationOffset = 0L;
        this.firstPresentationTimeUs = 0L;
    }

    /**
     * When queryCodec is false, returns only the cached first format. When it is true and nothing
     * is cached, asks the live codec, or returns null if there is none.
     */
    public MediaFormat getOutputFormat(boolean queryCodec) {
        MediaFormat format;
        MediaFormat currentFormat = this.outputFormat;
        if (!queryCodec || currentFormat != null) {
            return currentFormat;
        }
        MediaCodec codec = getCodec();
        if (codec != null) {
            format = codec.getOutputFormat();
        } else {
            format = currentFormat;
        }
        return format;
    }

    public Surface getInputSurface() {
        return this.inputSurface;
    }

    /**
     * Microseconds, like presentationTimeUs. It is read on every output buffer, so changing it
     * mid-stream shifts every later PTS by the same amount.
     */
    public void setPresentationOffset(long offset) {
        this.presentationOffset = offset;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Records the flush time before BaseCodec restarts the codec.
     */
    @Override
    public void flush() {
        this.flushTime = MediaUtils.getElapsedMicros();
        restart();
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public long getFlushTime() {
        return this.flushTime;
    }

    /**
     * Microseconds from start() to the first accepted output buffer. Before any output,
     * firstOutputTime is 0, which is below startTime, so this returns 0. Example: start 1000000,
     * first output 1250000, latency 250000.
     */
    @Override
    public long getLatency() {
        long latency;
        long first = this.firstOutputTime;
        long start = this.startTime;
        if (first >= start) {
            latency = first - start;
        } else {
            latency = 0;
        }
        return latency;
    }

    /**
     * Hook invoked after the codec is configured but before it is started.
     * Creates the input surface.
     * @param codec MediaCodec instance
     */
    @Override
    protected void onConfigured(MediaCodec codec) {
        // MediaCodec requires the input surface to be created after configure and before start,
        // which is why this hook is used.
        this.inputSurface = codec.createInputSurface();
    }

    /** Configures and starts the codec. */
    @Override
    public boolean start() {
        // Only starts when no codec exists. Otherwise it just reports whether the state is 3.
        EventTags.logEventWildcard("VE_START");
        boolean result = false;
        if (getCodec() == null) {
            this.state = STATE_STARTING;
            this.outputFormat = null;
            this.firstOutputTime = 0L;
            this.firstPresentationTimeUs = 0L;
            // Taken before startCodec, so the latency includes codec setup.
            this.startTime = MediaUtils.getElapsedMicros();
            startCodec(this.config.createMediaFormat(), this.codecCallback);
            if (getCodec() != null) {
                this.state = STATE_RECORDING;
            } else {
                this.state = STATE_STOPPED;
            }
        }
        if (this.state == STATE_RECORDING) {
            result = true;
        }
        EventTags.logEvent("result = " + result);
        EventTags.logEventMarked("VE_START");
        return result;
    }

    /** Stops the codec and releases the input surface. */
    @Override
    public void stop() {
        EventTags.logEventWildcard("VE_STOP");
        // Skipped when idle or already stopping, so repeated calls do nothing. The codec is
        // released before its input surface.
        if (!(this.state == STATE_STOPPED || this.state == STATE_STOPPING)) {
            this.state = STATE_STOPPING;
            releaseCodec();
            if (this.inputSurface != null) {
                try {
                    this.inputSurface.release();
                } catch (Exception e) {
                }
                this.inputSurface = null;
            }
            this.state = STATE_STOPPED;
        }
        EventTags.logEventMarked("VE_STOP");
    }

    private final BaseCodec.CodecListener codecCallback = new BaseCodec.CodecListener() {
        @Override
        public void onInputBufferAvailable(BaseCodec sender, int index) {
            // no-op in surface-input mode (frames come from the input surface)
        }

        @Override
        public void onOutputBufferAvailable(BaseCodec sender, int index, MediaCodec.BufferInfo info) {
            MediaCodec codec = getCodec();
            // Buffers are skipped while no offset is set, with no codec, or with an empty payload
            // or non-positive PTS. The buffer is released either way.
            if (!(VideoEncoder.this.presentationOffset <= 0 || codec == null || index < 0 || info.size <= 0 || info.presentationTimeUs <= 0)) {
                // The first accepted buffer sets both the latency timestamp and the PTS base.
                if (VideoEncoder.this.firstOutputTime == 0) {
                    VideoEncoder.this.firstOutputTime = MediaUtils.getElapsedMicros();
                    VideoEncoder.this.firstPresentationTimeUs = info.presentationTimeUs;
                }
                // Example: offset 5000000, first PTS 800000, current PTS 833333 gives 5033333.
                info.presentationTimeUs = VideoEncoder.this.presentationOffset + (info.presentationTimeUs - VideoEncoder.this.firstPresentationTimeUs);
                // Delivered only while running, and listener exceptions are swallowed.
                if (VideoEncoder.this.listener != null && VideoEncoder.this.state == STATE_RECORDING) {
                    try {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        if (buffer != null) {
                            VideoEncoder.this.listener.onOutputData(buffer, info);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (codec != null && index >= 0) {
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e2) {
                }
            }
        }

        @Override
        public void onOutputFormatChanged(BaseCodec sender, MediaFormat format) {
            // Only the first format is kept and reported. Later format changes are ignored.
            if (VideoEncoder.this.outputFormat == null) {
                VideoEncoder.this.outputFormat = format;
                if (VideoEncoder.this.listener != null && VideoEncoder.this.state == STATE_RECORDING) {
                    VideoEncoder.this.listener.onFormatChanged(format);
                }
            }
        }

        @Override
        public void onError(BaseCodec sender, Exception err) {
            EventTags.logEvent(err.getMessage());
            // Reported as code 1, and only while running.
            if (VideoEncoder.this.listener != null && VideoEncoder.this.state == STATE_RECORDING) {
                VideoEncoder.this.listener.onError(1);
            }
        }
    };
}
