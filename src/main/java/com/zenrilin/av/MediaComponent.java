package com.zenrilin.av;

/**
 * Common interface for media pipeline components (muxers, encoders).
 */
public interface MediaComponent extends RecordingSource {
}
