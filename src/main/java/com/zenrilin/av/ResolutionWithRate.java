package com.zenrilin.av;

/**
 * {@link Resolution} that also carries a bitrate and a frame rate.
 */
public class ResolutionWithRate extends Resolution {
    public final int bitrate;
    public final int frameRate;

    /**
     * Bitrate and frame rate are stored as given, with no range checks.
     */
    public ResolutionWithRate(int width, int height, int bitrate, int frameRate) {
        super(width, height);
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }
}
