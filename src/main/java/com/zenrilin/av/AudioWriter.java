package com.zenrilin.av;

/** A sink that takes audio as bytes, raw PCM or encoded frames. */
public interface AudioWriter extends MediaComponent {
    void write(byte[] data, int length);
}
