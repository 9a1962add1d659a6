/*
 * Adds the codec settings to the 16-bit PCM description and turns them into the MediaFormat given
 * to MediaCodec.
 */
package com.zenrilin.av;

import android.media.MediaFormat;
import android.os.Build;

/** Audio encoder configuration. */
public final class AudioEncoderConfig extends PcmFormat {
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final int aacProfile;

    public AudioEncoderConfig(String mimeType, int sampleRate, int channelCount, int bitrate, int maxInputSize, int aacProfile) {
        super(sampleRate, channelCount);
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.aacProfile = aacProfile;
    }

    /** Builds the MediaFormat matching the encoder configuration. */
    public MediaFormat toMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(this.mimeType, this.sampleRate, this.channelCount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The PCM encoding key is set only on API 24 and later.
            format.setInteger("pcm-encoding", this.pcmEncoding);
        }
        format.setInteger("bitrate", this.bitrate);
        format.setInteger("max-input-size", this.maxInputSize);
        // The AAC profile is applied only for the AAC MIME type; other types ignore aacProfile.
        if (this.mimeType.equals("audio/mp4a-latm")) {
            format.setInteger("aac-profile", this.aacProfile);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Priority 0 asks for realtime codec scheduling; it is set only on API 23 and later.
            format.setInteger("priority", 0);
        }
        return format;
    }
}
