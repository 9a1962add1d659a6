package com.zenrilin.av;

/** What AudioStreamSource hands the audio device: its source, channels, volumes and speaker setting. */
public class StreamConfig extends PcmFormat {
    public final int audioSource;
    public final int microphoneVolume;
    public final int systemInternalVolume;
    public final int whenSpeakerOn;

    public StreamConfig(int audioSource, int sampleRate, int channelCount, int microphoneVolume, int systemInternalVolume, int whenSpeakerOn) {
        super(sampleRate, channelCount);
        this.audioSource = audioSource;
        this.microphoneVolume = microphoneVolume;
        this.systemInternalVolume = systemInternalVolume;
        this.whenSpeakerOn = whenSpeakerOn;
    }
}
