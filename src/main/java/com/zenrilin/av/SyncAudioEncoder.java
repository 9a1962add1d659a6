/*
 * Synchronous MediaCodec audio encoding. start creates the codec through startCodec. writeSamples
 * copies PCM into input buffers and advances the timestamp by the bytes written. isReady hands one
 * output event per call to the listener. Both of these methods are synchronized and check for
 * RECORDING, so input and output never use the codec at the same time. flush records the time and
 * restarts the codec, and getLatency measures from start to the first real output.
 */
package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zenrilin.base.EventTags;

import java.nio.ByteBuffer;

/**
 * The synchronous MediaCodec audio encoder used below Android 10: PCM is pushed through
 * writeSamples, and the session polls isReady to take the encoded output.
 */
public class SyncAudioEncoder extends AudioEncoder {
    private static final long INPUT_TIMEOUT_US = 100000;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int bytesPerSecond;
    private volatile int state = STATE_STOPPED;
    private long startTime;
    private long firstOutputTime;
    private volatile long flushTime;

    public SyncAudioEncoder(AudioEncoderConfig config, AudioEncoderListener listener) {
        super(config, listener);
        // PCM bytes per second: 44100 Hz with 2 bytes per sample and 2 channels gives 176400.
        bytesPerSecond = config.sampleRate * config.bytesPerSample * config.channelCount;
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard("AE_START");
        if (getCodec() == null) {
            state = STATE_STARTING;
            startTime = MediaUtils.getElapsedMicros();
            startCodec(config.toMediaFormat(), null);
            // The state follows whether a codec exists after startCodec, so a failed start returns
            // to STOPPED.
            state = getCodec() != null ? STATE_RECORDING : STATE_STOPPED;
        }
        EventTags.logEventMarked("AE_START");
        return state == STATE_RECORDING;
    }

    @Override
    public void stop() {
        EventTags.logEventWildcard("AE_STOP");
        if (state == STATE_RECORDING) {
            state = STATE_STOPPING;
            releaseCodec();
            state = STATE_STOPPED;
        }
        EventTags.logEventMarked("AE_STOP");
    }

    /** Queues the PCM in as many input buffers as it needs; false when the codec has no room. */
    @Override
    public synchronized boolean writeSamples(byte[] data, int length, long pts) {
        int offset = 0;
        MediaCodec codec;
        while (length > 0 && state == STATE_RECORDING && (codec = getCodec()) != null) {
            try {
                // Waits up to 100 ms for a free input buffer. If none comes, false is returned
                // with the earlier chunks already queued and the rest of the data not queued.
                int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (index < 0) {
                    return false;
                }
                ByteBuffer buffer = codec.getInputBuffer(index);
                int frameBytes = config.bytesPerSample * config.channelCount;
                // Rounds the buffer's room down to whole frames so no frame is split: with 4-byte
                // frames and 4098 bytes free, 4096 are taken.
                int filled = Math.min(length, buffer.remaining() / frameBytes * frameBytes);
                buffer.put(data, offset, filled);
                codec.queueInputBuffer(index, 0, filled, pts, 0);
                // Each chunk's timestamp moves forward by its duration: 4096 bytes at 176400 bytes
                // per second adds 23219 µs.
                pts += filled * 1000000L / bytesPerSecond;
                offset += filled;
                length -= filled;
            } catch (Exception e) {
                EventTags.logEvent(e.toString());
                if (listener != null) {
                    listener.onError(1);
                }
                return false;
            }
        }
        // Also false when the state leaves RECORDING or the codec disappears while data is still
        // left.
        return length == 0;
    }

    /** Takes one output buffer or format change; true when there was one, so poll again now. */
    @Override
    public synchronized boolean isReady(long pts) {
        MediaCodec codec = getCodec();
        if (codec == null || state != STATE_RECORDING) {
            return false;
        }
        try {
            // A zero timeout polls without waiting; the caller keeps calling while this returns
            // true.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (listener != null) {
                    listener.onFormatChanged(codec.getOutputFormat());
                }
                return true;
            }
            if (index < 0) {
                return false;
            }
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Codec config buffers, empty buffers and buffers stamped 0 are released without
            // reaching the listener.
            if (!config && info.size > 0 && info.presentationTimeUs > 0 && listener != null) {
                if (firstOutputTime == 0) {
                    firstOutputTime = MediaUtils.getElapsedMicros();
                }
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (buffer != null) {
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    listener.onOutputData(buffer, info);
                }
            }
            // Each dequeued buffer is released whether or not it was delivered, so the codec keeps
            // output buffers free.
            codec.releaseOutputBuffer(index, false);
            return true;
        } catch (Exception e) {
            EventTags.logEvent(e.toString());
            return false;
        }
    }

    @Override
    public void setSilenced(boolean silenced) {
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void flush() {
        flushTime = MediaUtils.getElapsedMicros();
        restart();
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public long getFlushTime() {
        return flushTime;
    }

    @Override
    public long getLatency() {
        // Zero until the first output arrives, or if that reading is earlier than startTime.
        return firstOutputTime >= startTime ? firstOutputTime - startTime : 0;
    }
}
