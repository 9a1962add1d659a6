package com.zenrilin.av;

/** PCM format with the AudioRecord source to capture it from. */
public final class PcmFormatWithEncoding extends PcmFormat {
    public final int audioSource;

    public PcmFormatWithEncoding(int sampleRate, int channelCount, int audioSource) {
        super(sampleRate, channelCount);
        this.audioSource = audioSource;
    }
}
