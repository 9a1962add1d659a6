/*
 * Holds the video encoder's mime type, size, bitrate, frame rate and key-frame interval, and
 * builds the MediaFormat for an encoder fed through a surface.
 */
package com.zenrilin.av;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/** Video encoder configuration, the video twin of AudioEncoderConfig. */
public class VideoEncoderSettings extends ResolutionWithRate {
    public final String mimeType;
    public final int iFrameIntervalSec;

    public VideoEncoderSettings(String mimeType, int width, int height, int bitrate, int frameRate, int iFrameIntervalSec) {
        super(width, height, bitrate, frameRate);
        this.mimeType = mimeType;
        this.iFrameIntervalSec = iFrameIntervalSec;
    }

    /** The format for an encoder fed through its input surface. */
    public MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // COLOR_FormatSurface makes the encoder take frames from its input surface rather than
        // from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The key-frame interval is in seconds: 1 at 30 fps gives roughly one key frame every 30
        // frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSec);
        return format;
    }
}
