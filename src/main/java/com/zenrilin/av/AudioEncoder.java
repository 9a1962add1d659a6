/*
 * Base for audio encoders on BaseCodec, built with null as its argument. It holds the PCM and
 * codec settings and the listener that receives encoded data, format changes and numeric error
 * codes. onFillInput lets a subclass pull PCM from the listener, as an alternative to callers
 * pushing it with writeSamples.
 */
package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Audio encoder abstract class.
 */
abstract public class AudioEncoder extends BaseCodec implements PacketStream {
    protected static final int BUFFER_BYTES = 500000;
    protected final AudioEncoderConfig config;
    protected final AudioEncoderListener listener;

    public interface AudioEncoderListener {
        public void onFillInput(PacketStream.Packet packet);

        public void onFormatChanged(MediaFormat mediaFormat);

        public void onOutputData(ByteBuffer buffer, MediaCodec.BufferInfo info);

        public void onError(int code);
    }

    public abstract boolean isReady(long pts);

    public abstract boolean writeSamples(byte[] data, int length, long pts);

    public AudioEncoder(AudioEncoderConfig config, AudioEncoderListener listener) {
        super(null);
        this.config = config;
        this.listener = listener;
    }
}
