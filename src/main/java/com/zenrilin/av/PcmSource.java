package com.zenrilin.av;

/**
 * A PCM source: mode 1 is read through read(), mode 2 pushes data to its listener.
 */
public interface PcmSource extends PacketStream {
    void setMode(int mode);

    int read(PacketStream.Packet packet);

    int getBufferSize();

    interface PcmListener {
        void onEvent(int errCode);

        void onData(byte[] buffer, int length, long ptsUs);
    }
}
