package com.zenrilin.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WavWriterTest {

    @Test
    public void wavHeaderCarriesTheDataSizeAfterStop() throws Exception {
        File f = File.createTempFile("rec", ".wav");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        PcmFileWriter writer = new PcmFileWriter(new PcmFormat(16000, 1), pfd);
        assertTrue(writer.start());
        writer.write(new byte[1000], 1000);
        writer.write(new byte[600], 600);
        writer.stop();
        pfd.close();
        byte[] bytes = Files.readAllBytes(f.toPath());
        assertEquals(44 + 1600, bytes.length);
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(36 + 1600, h.getInt(4));
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));
        assertEquals(1600, h.getInt(40));
    }

    @Test
    public void amrFileStartsWithTheWideBandMagic() throws Exception {
        File f = File.createTempFile("rec", ".amr");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        AmrWriter writer = new AmrWriter(16000, pfd);
        writer.start();
        writer.write(new byte[] {1, 2, 3}, 3);
        writer.stop();
        pfd.close();
        assertEquals("#!AMR-WB\n\u0001\u0002\u0003", new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
    }
}
