package com.zenrilin.av;

/** PCM format with an explicit sample encoding. */
public final class PcmFormatWithEncoding extends PcmFormat {
    public final int sampleEncoding;

    public PcmFormatWithEncoding(int sampleRate, int channelCount, int sampleEncoding) {
        super(sampleRate, channelCount);
        this.sampleEncoding = sampleEncoding;
    }
}
