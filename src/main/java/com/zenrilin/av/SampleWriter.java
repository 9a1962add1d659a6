package com.zenrilin.av;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Sink that consumes encoded media samples for a video + audio track pair.
 */
public interface SampleWriter extends MediaComponent {
    /**
     * Each call takes an encoded output buffer with its BufferInfo. The method called selects the
     * track.
     */
    public void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info);

    public void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info);
}
