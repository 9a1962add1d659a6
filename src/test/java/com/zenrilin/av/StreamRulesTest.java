/*
 * Drives AudioStreamSource with a local Device whose open succeeds or fails by openResult and
 * whose read sleeps 10 ms and reports a full buffer. The listener collects every delivered length.
 * The test starts a stream in mode 2, waits for data, stops it and checks the device was turned
 * off, then checks that a refused open fails cleanly.
 */
package com.zenrilin.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The call-audio stream, which needs the root-side server: here a device that always has audio. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

    private static class Device implements AudioStreamSource.AudioDevice {
        final int openResult;
        volatile boolean recording;

        Device(int openResult) {
            this.openResult = openResult;
        }

        public void configure(int audioSource, int sampleRate, int channelCount, int microphoneVolume, int systemInternalVolume, int whenSpeakerOn) { }
        public boolean isRecording() { return recording; }
        public void setRecording(boolean isRecording) { recording = isRecording; }

        public int open(boolean forFocus, boolean force) {
            // recording follows the open result, so a refused open (-1) leaves it false, as the
            // second half asserts.
            recording = openResult == 0;
            return openResult;
        }

        public int read(byte[] outBuffer, int readSize, int sourceId) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return 0;
            }
            // Reports readSize bytes without writing any, so only the lengths are checked, never
            // the content.
            return readSize;
        }
    }

    /**
     * Shared by both sources; onData and the assertions lock on listener so the list is not read
     * while the stream thread adds to it.
     */
    private static final List<Integer> lengths = new ArrayList<>();

    private static final PcmSource.PcmListener listener = new PcmSource.PcmListener() {
        public void onEvent(int errCode) { }
        public synchronized void onData(byte[] buffer, int length, long ptsUs) { lengths.add(length); }
    };

    @Test
    public void pushedStreamHandsOnOnlyAudioAndStopTurnsTheDeviceOff() throws Exception {
        Device device = new Device(0);
        AudioStreamSource source = new AudioStreamSource(new StreamConfig(1, 8000, 1, 1, 1, 16), 0, listener, device);
        source.setMode(2);
        assertTrue(source.start());
        Thread.sleep(100); // the start-up delay
        SystemClock.sleep(400);
        // Polls up to 100 times 50 ms, about 5 s, until three chunks have arrived.
        for (int i = 0; i < 100 && lengths.size() < 3; i++) {
            Thread.sleep(50);
        }
        source.stop();
        synchronized (listener) {
            assertFalse(lengths.isEmpty());
            for (int length : lengths) {
                assertTrue(length > 0);
            }
        }
        assertFalse(device.recording);

        Device refusing = new Device(-1);
        AudioStreamSource failed = new AudioStreamSource(new StreamConfig(1, 8000, 1, 1, 1, 16), 0, listener, refusing);
        assertFalse(failed.start());
        assertFalse(refusing.recording);
        assertEquals(PacketStream.STATE_STOPPED, failed.getState());
    }
}
