package com.zenrilin.av;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Writes the AMR file header (RFC 4867, section 5), then the encoder's frames as they come. */
public class AmrWriter extends FileSampleWriter {
    private final int sampleRate;

    public AmrWriter(int sampleRate, ParcelFileDescriptor descriptor) {
        super("AMR", descriptor);
        this.sampleRate = sampleRate;
    }

    @Override
    protected void onStart() throws IOException {
        byte[] magic = (sampleRate == 16000 ? "#!AMR-WB\n" : "#!AMR\n").getBytes("US-ASCII");
        writeBytes(magic, 0, magic.length);
    }

    @Override
    protected void onStop() {
    }
}
