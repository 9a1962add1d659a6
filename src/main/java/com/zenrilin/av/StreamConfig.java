package com.zenrilin.av;

/** What AudioStreamSource hands the audio device: its source and the channel layout. */
public class StreamConfig extends PcmFormat {
    public final int audioSource;
    public final int inChannels;
    public final int outChannels;
    public final int inBits;

    public StreamConfig(int audioSource, int sampleRate, int channelCount, int inChannels, int outChannels, int inBits) {
        super(sampleRate, channelCount);
        this.audioSource = audioSource;
        this.inChannels = inChannels;
        this.outChannels = outChannels;
        this.inBits = inBits;
    }
}
