/*
 * Produces timed silence. Its clock is nextTime, which turns the bytes handed out so far into
 * microseconds after startTime. In mode 1, read() fills the caller's packet; in mode 2, start
 * launches a thread that passes the same buffer to the listener every 20 ms. setMode takes effect
 * only if it comes before start. stop ends the thread through the state and an interrupt.
 */
package com.zenrilin.av;

/**
 * Synthetic PCM (silence) that the session feeds an encoder only to learn its output format.
 * Mode 1 fills packets on read(); mode 2 pushes a buffer every 20 ms from its own thread.
 */
public class TestPatternSource implements PcmSource {
    private static final int CHUNK_MS = 20;
    private final PcmFormat format;
    private final PcmListener listener;
    private final int bytesPerSecond;
    private final byte[] buffer;
    private int mode = 1;
    private volatile int state = STATE_STOPPED;
    private volatile long startTime;
    private volatile long position;
    private Thread pushThread;

    public TestPatternSource(PcmFormat format, PcmListener listener) {
        this.format = format;
        this.listener = listener;
        int frameBytes = format.bytesPerSample * format.channelCount;
        this.bytesPerSecond = format.sampleRate * frameBytes;
        // One chunk is 20 ms rounded down to whole frames, and never less than one frame: at 44100
        // Hz, 16-bit stereo, 176400*20/1000 gives 3528 bytes.
        this.buffer = new byte[Math.max(frameBytes, bytesPerSecond * CHUNK_MS / 1000 / frameBytes * frameBytes)];
    }

    private long nextTime(int length) {
        // Each time is the bytes already handed out converted to microseconds: 3528 bytes at
        // 176400 bytes per second is 20000 µs, so each chunk follows the last by 20 ms.
        long t = startTime + position * 1000000L / bytesPerSecond;
        position += length;
        return t;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public synchronized int read(PacketStream.Packet packet) {
        if (state != STATE_RECORDING || packet.data == null) {
            return 0;
        }
        int frameBytes = format.bytesPerSample * format.channelCount;
        // Copies only whole frames that fit in the packet's remaining space, at most one chunk; a
        // packet with room for less than one frame gets 0 bytes.
        int length = Math.min(buffer.length, packet.data.remaining() / frameBytes * frameBytes);
        packet.timeUs = nextTime(length);
        packet.data.put(buffer, 0, length);
        return length;
    }

    @Override
    public int getBufferSize() {
        return buffer.length;
    }

    @Override
    public boolean start() {
        // The clock resets only when not already recording, so a repeated start keeps the running
        // position and thread.
        if (state != STATE_RECORDING) {
            startTime = MediaUtils.getElapsedMicros();
            position = 0;
            state = STATE_RECORDING;
            if (mode == 2) {
                pushThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (state == STATE_RECORDING) {
                            long pts;
                            synchronized (TestPatternSource.this) {
                                pts = nextTime(buffer.length);
                            }
                            // Timestamps follow the byte count, not the sleep, so drift in the
                            // sleep does not move them.
                            listener.onData(buffer, buffer.length, pts);
                            try {
                                Thread.sleep(CHUNK_MS);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }, "TestPattern");
                pushThread.start();
            }
        }
        return true;
    }

    @Override
    public void stop() {
        state = STATE_STOPPED;
        Thread t = pushThread;
        pushThread = null;
        if (t != null) {
            // The interrupt wakes the thread from its sleep so it exits without waiting out the 20
            // ms.
            t.interrupt();
        }
    }

    @Override
    public void setSilenced(boolean silenced) {
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void flush() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public long getFlushTime() {
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }
}
