/*
 * Every instance uses 16-bit PCM. Frame size is bytesPerSample × channelCount, so stereo frames
 * are 4 bytes.
 */
package com.zenrilin.av;

import android.media.AudioFormat;

/** Raw PCM format descriptor (16-bit, 2 bytes per sample). */
public class PcmFormat {
    public final int sampleRate;
    public final int channelCount;
    public final int pcmEncoding;
    public final int bytesPerSample;

    public PcmFormat(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        this.bytesPerSample = 2;
    }
}
