package com.zenrilin.av;

import android.os.ParcelFileDescriptor;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.EventTags;

/**
 * Hands PCM to an MP3 encoder that writes the session's file itself, through the listener.
 */
public class Mp3Writer implements SampleWriter2 {
    public interface Mp3Listener {
        /** fd: the file to write; ownsFile: the encoder may close it; then the PCM's shape. */
        void initialize(int fd, boolean ownsFile, int sampleRate, int channelCount, int bufferSize);

        void onData(byte[] pcm, int length);

        void stop();
    }

    private final PcmFormat format;
    private final Mp3Listener listener;
    private final int bufferSize;
    private final ParcelFileDescriptor descriptor;
    private volatile int state = STATE_STOPPED;
    private long startTime;

    public Mp3Writer(PcmFormat format, Mp3Listener listener, int bufferSize, ParcelFileDescriptor descriptor) {
        this.format = format;
        this.listener = listener;
        this.bufferSize = bufferSize;
        this.descriptor = descriptor;
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard("MP3_START");
        if (state != STATE_RECORDING && listener != null && descriptor != null) {
            listener.initialize(BBBaseFunc.getFileDescriptorInt(descriptor), false,
                    format.sampleRate, format.channelCount, bufferSize);
            startTime = MediaUtils.getElapsedMicros();
            state = STATE_RECORDING;
        }
        EventTags.logEventMarked("MP3_START");
        return state == STATE_RECORDING;
    }

    @Override
    public void write(byte[] data, int length) {
        if (state == STATE_RECORDING && length > 0) {
            listener.onData(data, length);
        }
    }

    @Override
    public void stop() {
        EventTags.logEventWildcard("MP3_STOP");
        if (state == STATE_RECORDING) {
            state = STATE_STOPPING;
            listener.stop();
            state = STATE_STOPPED;
        }
        EventTags.logEventMarked("MP3_STOP");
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
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public long getFlushTime() {
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }
}
