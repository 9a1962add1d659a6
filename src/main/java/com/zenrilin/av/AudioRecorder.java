/*
 * Captures microphone PCM through an Android AudioRecord and stamps each chunk with a microsecond
 * timestamp on the elapsed-realtime clock. start() opens the recorder and checks it with a first
 * read. Data then leaves in one of two ways: the caller pulls packets through read(), or, in mode
 * 2, a background thread pushes each chunk to the listener. Both paths go through readChunk, which
 * shares one buffer and advances position by the duration of the previous chunk. stop() clears the
 * listener and releases the recorder, and the reader thread ends once stopping is set or a read
 * returns nothing.
 */
package com.zenrilin.av;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.EventTags;

import java.util.Arrays;

public class AudioRecorder implements PcmSource {
    private final PcmFormatWithEncoding config;
    /**
     * Bytes of PCM per second, used to turn a chunk size into microseconds; for 44100 Hz, 2-byte
     * samples and 2 channels it is 176400.
     */
    private final long bytesPerSecond;
    private PcmListener callback;
    /**
     * Only the value 2 is acted on: start() then launches the push reader thread.
     */
    private int mode;

    private volatile int state;

    private volatile boolean muted;

    private AudioRecord recorder;
    private byte[] buffer;
    private Thread readerThread;

    private volatile boolean stopping;
    private volatile long startTime;
    private volatile long firstReadTime;
    private volatile long flushTime;
    /**
     * Timestamp in microseconds of the last chunk read; 0 means no chunk has been counted since
     * start().
     */
    private volatile long position;
    /**
     * Duration in microseconds of the last chunk read, added to position when the next chunk
     * arrives.
     */
    private volatile long frameDuration;
    private final Object timingLock = new Object();
    private final Object readLock = new Object();

    public AudioRecorder(PcmFormatWithEncoding pcmFormatWithEncoding, PcmListener pcmListener) {
        config = pcmFormatWithEncoding;
        callback = pcmListener;
        mode = 0;
        state = STATE_STOPPED;
        muted = false;
        recorder = null;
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
        // Chunks stamped earlier than this time are then skipped by the mode 2 reader.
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
        // firstReadTime stays 0 until the first counted read, so before then it is below startTime
        // and the latency reads 0.
        return (firstReadTime >= startTime ? firstReadTime - startTime : 0);
    }

    @Override
    public int read(PacketStream.Packet packet) {
        synchronized (readLock) {
            int bytesRead;
            int total = 0;

            // The packet is stamped with the time of the last chunk read before this call, or with
            // startTime if none has been read.
            packet.timeUs = (position == 0 ? startTime : position);

            // Each chunk is up to buffer.length bytes, so the loop reads only while a whole buffer
            // still fits; it ends early when readChunk returns 0, which also happens when the
            // source is not recording.
            while (packet.data.remaining() >= buffer.length &&
                    (bytesRead = readChunk()) > 0) {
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
        EventTags.logEventWildcard("ASM_START");
        boolean result = false;

        // A second start() while a recorder exists skips setup and returns false, only refreshing
        // state below.
        if (recorder == null) {
            state = STATE_STARTING;
            stopping = false;

            int audioSource = config.audioSource;
            int sampleRate = config.sampleRate;
            int channelConfig = (config.channelCount == 2 ?
                AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
            int audioFormat = config.pcmEncoding;

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if(minBufferSize > 0) {
                // The recorder gets twice the minimum internal buffer, while each read takes at
                // most the minimum size.
                int bufferSize = minBufferSize * 2;
                try {
                    recorder = new AudioRecord(audioSource,
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSize);

                    if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder.startRecording();

                        if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new Exception();

                        startTime = MediaUtils.getElapsedMicros();
                        position = 0;
                        buffer = new byte[minBufferSize];
                        // This read only confirms that the recorder delivers data; it is not
                        // counted, so position stays 0 and the first readChunk call sets the
                        // timing base.
                        if(recorder.read(buffer, 0, buffer.length) <= 0) throw new Exception();

                        result = true;
                        // Set before the mode 2 reader starts: readChunk reads nothing in any other state.
                        state = STATE_RECORDING;
                    }
                } catch (Exception ex) {
                    EventTags.logEvent(ex.getMessage());
                }

                if (!result) {
                    // Releases any partly set up recorder.
                    stop();
                } else if (mode == 2) {
                    // mode 2: data is pushed to the listener from a background reader thread
                    readerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BBBaseFunc.setAudioPriority();
                            int bytesRead;
                            while (!stopping && (bytesRead = readChunk()) > 0) {
                                PcmListener listener = callback;
                                if(listener != null) {
                                    // Chunks stamped before the last flush() are dropped; the
                                    // stopping check skips delivery if stop() ran during the read.
                                    if(!stopping && position >= flushTime) {
                                        listener.onData(buffer, bytesRead, position);
                                    }
                                }
                            }
                            readerThread = null;
                        }
                    });
                    readerThread.start();
                }
            }
        }

        // State ends as RECORDING only if the platform still reports recording, so a failed start
        // leaves STOPPED.
        state = recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ?
                STATE_RECORDING : STATE_STOPPED;

        EventTags.logEvent("result = " + result);
        EventTags.logEventMarked("ASM_START");
        return result;
    }

    @Override
    public void pause() {}

    @Override
    public void stop() {
        EventTags.logEventWildcard("ASM_STOP");
        // Clearing the listener first keeps the reader thread from delivering further chunks.
        callback = null;

        AudioRecord toStop = recorder;
        // Stopping a source that is already stopped or stopping does nothing beyond the lines
        // below.
        if(state != STATE_STOPPED && state != STATE_STOPPING && toStop != null) {
            // Set before the recorder stops, so the reader loop exits and a failing read caused by
            // the stop is not reported as an error.
            stopping = true;
            state = STATE_STOPPING;

            if(toStop.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    toStop.stop();
                } catch (Exception ex) {
                    EventTags.logEvent(ex.getMessage());
                }
            }
            try {
                toStop.release();
            } catch (Exception ex) {
                EventTags.logEvent(ex.getMessage());
            }
            recorder = null;
        }

        state = STATE_STOPPED;
        EventTags.logEventMarked("ASM_STOP");
    }

    @Override
    public void release() {}


    /**
     * Reads one chunk into the shared buffer and updates the timing; returns 0 unless the state is
     * RECORDING and a recorder exists.
     */
    private int readChunk() {
        int currentState = state;
        int bytesRead = 0;
        AudioRecord currentRecorder = recorder;

        if (currentState == STATE_RECORDING && currentRecorder != null) {
            bytesRead = currentRecorder.read(buffer, 0, buffer.length);
            if (bytesRead <= 0) {
                // A failed read while not stopping shuts the source down and reports event 1; the
                // listener is taken first because stop() clears it.
                PcmListener listener = callback;
                if (listener != null && !stopping) {
                    stop();
                    listener.onEvent(1);
                }
            } else {
                // Muting zeroes the bytes but keeps the timing running.
                if (muted) {
                    Arrays.fill(buffer, 0, bytesRead, (byte) 0);
                }

                synchronized (timingLock) {
                    // Example at 176400 bytes per second: with startTime 5000000 and chunks of
                    // 3528 bytes, the first chunk gets position 5000000 and frameDuration 20000,
                    // and the second gets 5020000.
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

        return bytesRead;
    }
}
