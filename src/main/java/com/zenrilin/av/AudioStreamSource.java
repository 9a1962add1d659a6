/*
 * Supplies PCM from an AudioDevice read by source id. readChunk fills one shared buffer and stamps
 * it on the elapsed-realtime clock. The chunk goes back to read() or, in mode 2, to the listener
 * from a background thread. start() sizes the buffer, configures and opens the device and records
 * startTime, and readChunk returns -2 for the first 300 ms after that. stop() and suspend() turn
 * device recording off and move the state to STOPPING, in which reads still run so remaining
 * device data can be taken.
 */
package com.zenrilin.av;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.EventTags;

import java.util.Arrays;

public class AudioStreamSource implements PcmSource {
    public interface AudioDevice {
        void configure(int audioSource, int sampleRate, int channelCount, int microphoneVolume, int systemInternalVolume, int whenSpeakerOn);
        boolean isRecording();
        void setRecording(boolean isRecording);
        int open(boolean forFocus, boolean force);
        int read(byte[] outBuffer, int readSize, int sourceId);
    }

    /**
     * Start-up delay in microseconds, compared with the elapsed-micros clock, during which
     * readChunk returns -2 without touching the device.
     */
    private static final int READ_STALL_US = 300000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private final StreamConfig config;
    private final int sourceId;
    private final AudioDevice device;
    private PcmListener callback;
    private int mode;

    private volatile int state;

    private volatile boolean muted;

    private byte[] buffer;
    private Thread readerThread;

    private volatile boolean stopping;
    private volatile long startTime;
    private volatile long firstReadTime;
    private volatile long flushTime;
    private volatile long position;
    /**
     * Bytes of PCM per second; with 48000 Hz, 2-byte samples and 1 channel it is 96000, so a
     * 16384-byte chunk lasts 170666 microseconds.
     */
    private final int bytesPerSecond;
    private volatile long frameDuration;
    private final Object timingLock = new Object();
    private final Object readLock = new Object();

    public AudioStreamSource(StreamConfig streamConfig, int sessionId, PcmListener pcmListener, AudioDevice audioDevice) {
        config = streamConfig;
        sourceId = sessionId;
        callback = pcmListener;
        device = audioDevice;
        mode = 0;
        state = STATE_STOPPED;
        muted = false;
        buffer = null;
        readerThread = null;
        stopping = false;
        startTime = 0;
        firstReadTime = 0;
        flushTime = 0;
        position = 0;
        frameDuration = 0;
        bytesPerSecond = config.sampleRate * config.bytesPerSample * config.channelCount;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void flush() {
        flushTime = MediaUtils.getElapsedMicros();
    }

    @Override
    public void setMode(int newMode) {
        mode = newMode;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setSilenced(boolean isSilenced) {
        muted = isSilenced;
    }


    @Override
    public long getFlushTime() {
        return flushTime;
    }

    @Override
    public long getLatency() {
        return (firstReadTime >= startTime ? firstReadTime - startTime : 0);
    }

    @Override
    public int read(PacketStream.Packet packet) {
        synchronized (readLock) {
            int bytesRead;
            int total = 0;

            // Stamped with the time of the last chunk read before this call, or with startTime if
            // none has been read yet.
            packet.timeUs = (position == 0 ? startTime : position);

            // Reads while at least 64 bytes of room remain, asking for no more than that room; the
            // loop stops on any result of 0 or less, including -2 during the start-up delay.
            while (packet.data.remaining() >= 64 &&
                    (bytesRead = readChunk(packet.data.remaining())) > 0) {
                total += bytesRead;
                packet.data.put(buffer, 0, bytesRead);
            }

            return total;
        }
    }

    @Override
    public int getBufferSize() {
        return (buffer == null ? 0 : buffer.length);
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard("ASS_START");
        boolean result = false;

        boolean wasRecording = device.isRecording();
        if(wasRecording) {
            device.setRecording(true);
        }

        state = STATE_STARTING;
        stopping = false;

        // The buffer is 16384 bytes rounded down to whole frames: with 3-byte samples and 2
        // channels a frame is 6 bytes, giving 2730 frames and 16380 bytes.
        int channelSize = config.bytesPerSample * config.channelCount;
        int blockCount = BUFFER_SIZE / channelSize;
        buffer = new byte[blockCount * channelSize];
        device.configure(config.audioSource,
                    config.sampleRate,
                    config.channelCount,
                    config.microphoneVolume,
                    config.systemInternalVolume,
                    config.whenSpeakerOn
            );

        // mode 2: data is pushed to the listener from a background reader thread
        if(device.open(mode != 2, false) == 0) {
            // An open result of 0 is the only one treated as success; forFocus was passed as true
            // except in mode 2.
            startTime = MediaUtils.getElapsedMicros();
            position = 0;

            if (mode == 2) {
                readerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BBBaseFunc.setAudioPriority();
                        int bytesRead;
                        while (!stopping) {
                            bytesRead = readChunk(buffer.length);
                            // 0 or -1 ends the thread. -2 means the start-up delay is still
                            // running, so the thread sleeps 20 ms. No negative result reaches the
                            // listener.
                            if (bytesRead <= 0) {
                                if (bytesRead == 0 || bytesRead == -1) {
                                    break;
                                } else if (bytesRead == -2) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (Exception ex) {
                                    }
                                }
                                continue;
                            }

                            PcmListener listener = callback;
                            if(listener != null) {
                                // Chunks stamped before the last flush() are dropped.
                                if(!stopping && position >= flushTime) {
                                    listener.onData(buffer, bytesRead, position);
                                }
                            }
                        }
                        // The thread ends when stop() sets stopping or the device returns 0 or -1,
                        // and the source is marked stopped at that point.
                        state = STATE_STOPPED;
                        readerThread = null;
                    }
                });
                // Set before the reader starts: readChunk reads nothing while STARTING.
                state = STATE_RECORDING;
                readerThread.start();
            }

            result = true;
        } else {
            stop();
        }

        // For modes other than 2 this is where RECORDING is set, decided by the device's own
        // recording flag.
        state = device.isRecording() ? STATE_RECORDING : STATE_STOPPED;

        EventTags.logEvent("result = " + result);
        EventTags.logEventMarked("ASS_START");
        return result;
    }

    @Override
    public void pause() {}

    @Override
    public void stop() {
        EventTags.logEventWildcard("ASS_STOP");
        // Clearing the listener first keeps the reader thread from delivering more chunks.
        callback = null;

        if(state != STATE_STOPPED) {
            stopping = true;
            state = STATE_STOPPING;
            device.setRecording(false);
            // In mode 1 the state goes straight to STOPPED, so readChunk returns 0; in other modes
            // it stays STOPPING, so reads continue until the device runs dry or the mode 2 thread
            // marks the source stopped.
            if (mode == 1) {
                state = STATE_STOPPED;
            }
        }
        EventTags.logEventMarked("ASS_STOP");
    }

    @Override
    public void release() {}

    /**
     * Acts only while RECORDING and leaves stopping clear and the listener set, so if a later read
     * returns 0 or -1 the source is stopped and event 1 is reported.
     */
    public void suspend() {
        EventTags.logEventWildcard("ASS_PRES");
        if(state == STATE_RECORDING) {
            state = STATE_STOPPING;
            device.setRecording(false);
        }
        EventTags.logEventMarked("ASS_PRES");
    }

    // Returns -2 while the source is still within its start-up delay.
    private int readChunk(int requestedBytes) {
        // Any state other than RECORDING or STOPPING returns 0, which ends both read loops.
        int currentState = state;
        int bytesRead = -2;

        if (currentState == STATE_RECORDING || currentState == STATE_STOPPING) {
            if ((MediaUtils.getElapsedMicros() - startTime) >= READ_STALL_US) {
                int readSize = Math.min(requestedBytes, buffer.length);
                bytesRead = device.read(buffer, readSize, sourceId);
                // A zero read is retried once before being treated as the end of data.
                if (bytesRead == 0) {
                    bytesRead = device.read(buffer, readSize, sourceId);
                }

                if (bytesRead <= 0) {
                    // Only 0 and -1 stop the source and report event 1, and only when stop() has
                    // not already begun; other negative results are returned unchanged.
                    if (bytesRead == 0 || bytesRead == -1) {
                        PcmListener listener = callback;
                        if (listener != null && !stopping) {
                            stop();
                            listener.onEvent(1);
                        }
                    }
                } else {
                    if (muted) {
                        Arrays.fill(buffer, 0, bytesRead, (byte) 0);
                    }

                    // position takes the previous chunk's duration, so each chunk is stamped with
                    // its own start time; the first chunk takes startTime.
                    synchronized (timingLock) {
                        if (position == 0) {
                            position = startTime;
                            firstReadTime = MediaUtils.getElapsedMicros();
                        } else {
                            position += frameDuration;
                        }
                        frameDuration = ((long) bytesRead * 1000000) / bytesPerSecond;
                    }
                }
            }
        } else {
            bytesRead = 0;
        }

        return bytesRead;
    }
}
