package com.zenrilin.av;

import android.os.ParcelFileDescriptor;

import com.zenrilin.base.BBBaseFunc;

import java.io.IOException;

/**
 * Hands PCM to an MP3 encoder that writes the session's file itself, through the listener.
 */
public class Mp3Writer extends FileSampleWriter {
    public interface Mp3Listener {
        /** fd: the file to write; ownsFile: the encoder may close it; then the PCM's shape. */
        void initialize(int fd, boolean ownsFile, int sampleRate, int channelCount, int bufferSize);

        void onData(byte[] pcm, int length);

        void stop();
    }

    private final PcmFormat format;
    private final Mp3Listener listener;
    private final int bufferSize;

    public Mp3Writer(PcmFormat format, Mp3Listener listener, int bufferSize, ParcelFileDescriptor descriptor) {
        super("MP3", descriptor);
        this.format = format;
        this.listener = listener;
        this.bufferSize = bufferSize;
    }

    @Override
    protected void onStart() throws IOException {
        if (listener == null) {
            throw new IOException("no MP3 encoder");
        }
        listener.initialize(BBBaseFunc.getFileDescriptorInt(descriptor), false,
                format.sampleRate, format.channelCount, bufferSize);
    }

    @Override
    protected void writeData(byte[] data, int length) {
        listener.onData(data, length);
    }

    @Override
    protected void onStop() {
        listener.stop();
    }
}
