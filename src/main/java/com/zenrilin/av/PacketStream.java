package com.zenrilin.av;

import java.nio.ByteBuffer;

/** A source of timed audio packets that can be silenced. */
public interface PacketStream extends RecordingSource {
    void setSilenced(boolean silenced);

    /** A buffer to fill and the time of its first sample, in microseconds. */
    class Packet {
        public ByteBuffer data;
        public long timeUs;

        public Packet() {
        }
    }
}
