/*
 * Writes a WAV file: onStart puts a 44-byte header with zero sizes at the start, writeData counts
 * each byte it writes, and onStop rewrites the header with the final count.
 */
package com.zenrilin.av;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes PCM as a .wav file: the RIFF header first, its sizes set on stop. */
public class PcmFileWriter extends FileSampleWriter {
    private static final int HEADER_SIZE = 44;
    private final PcmFormat format;
    private long dataSize;

    public PcmFileWriter(PcmFormat format, ParcelFileDescriptor descriptor) {
        super("WAV", descriptor);
        this.format = format;
    }

    @Override
    protected void onStart() throws IOException {
        dataSize = 0;
        writeHeader();
    }

    @Override
    protected void writeData(byte[] data, int length) throws IOException {
        super.writeData(data, length);
        dataSize += length;
    }

    @Override
    protected void onStop() throws IOException {
        writeHeader();
    }

    private void writeHeader() throws IOException {
        // Bytes per frame across all channels: 16-bit stereo gives 2*2=4, so at 44100 Hz the byte
        // rate is 176400.
        int blockAlign = format.bytesPerSample * format.channelCount;
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        h.put(new byte[] {'R', 'I', 'F', 'F'}).putInt((int) (36 + dataSize));
        h.put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        h.putShort((short) 1).putShort((short) format.channelCount).putInt(format.sampleRate);
        h.putInt(format.sampleRate * blockAlign).putShort((short) blockAlign);
        h.putShort((short) (format.bytesPerSample * 8));
        h.put(new byte[] {'d', 'a', 't', 'a'}).putInt((int) dataSize);
        // The header goes to offset 0 and the old position is restored, but never below 44, so the
        // PCM always follows the header instead of overwriting it.
        long end = channel.position();
        channel.position(0);
        writeBytes(h.array(), 0, HEADER_SIZE);
        channel.position(Math.max(end, HEADER_SIZE));
    }
}
