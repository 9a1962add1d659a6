/*
 * Encodes PCM audio with a MediaCodec that reports back through BaseCodec's asynchronous
 * callbacks. When inputs are queued, each free input index from the codec callback goes into an
 * IndexQueue, and writeSamples takes those indices on the caller's thread, fills them with whole
 * PCM frames and queues them with advancing timestamps. Otherwise the callback asks the listener
 * to fill each input buffer directly. Output buffers reach the listener only while recording, and
 * every valid output index is handed back to the codec. stop closes the queue so that a writer
 * blocked in takeIndex wakes up, and start clears and reopens it.
 */
package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zenrilin.base.EventTags;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio encoder subclass of {@link AudioEncoder} using {@code MediaCodec}.
 * Input is either pushed through {@link #writeSamples} or pulled from the listener.
 */
public class AacEncoder extends AudioEncoder {
    /**
     * Queue of free codec input buffer indices.
     */
    private static class IndexQueue {
        /**
         * FIFO of free input indices; it is read and written only while holding lock.
         */
        private final LinkedList<Integer> indices = new LinkedList<>();
        private final Lock lock = new ReentrantLock();
        private final Condition notEmpty = lock.newCondition();
        /**
         * Written only under lock. While false, offered indices are dropped and takeIndex stops
         * waiting.
         */
        private volatile boolean accepting = true;
        /**
         * Offers a free input buffer index.
         *
         * @param index input buffer index
         */
        public void offer(int index) {
            lock.lock();
            // After close, indices from late callbacks are dropped, so a closed queue stays empty
            // until reopen.
            if (accepting) {
                indices.add(index);
                // Each added index wakes one waiting takeIndex caller.
                notEmpty.signal();
            }
            lock.unlock();
        }

        /**
         * Clears all queued indices. No MediaCodec APIs are called.
         */
        public void clear() {
            lock.lock();
            indices.clear();
            lock.unlock();
        }

        /**
         * Stops accepting indices and unblocks any pending take.
         */
        public void close() {
            lock.lock();
            accepting = false;
            // Wakes one waiting taker. It sees accepting as false, leaves its wait loop and polls
            // what is left, getting -1 if the queue is empty.
            notEmpty.signal();
            lock.unlock();
        }

        /**
         * Re-arms the queue for reuse after a previous close().
         */
        public void reopen() {
            lock.lock();
            accepting = true;
            lock.unlock();
        }

        /**
         * Takes and removes the head of this queue, waiting up to 500 ms while it is empty.
         *
         * @return head of this queue, or -1 if none became available
         */
        public int takeIndex() {
            // 500 ms in nanoseconds. awaitNanos returns the time left, so a spurious wakeup
            // resumes the wait with what remains rather than the full 500 ms.
            long remaining = 500000000;

            lock.lock();
            while (indices.isEmpty() && accepting) {
                try {
                    remaining = notEmpty.awaitNanos(remaining);
                    if (remaining <= 0) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns -1 unless an index is
                    // already queued.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Indices still queued after close are handed out, because the loop only stops the
            // waiting.
            Integer index = indices.poll();
            lock.unlock();

            return index == null ? -1 : index;
        }
    }

    /**
     * True when the caller pushes PCM through writeSamples; false when each input buffer is filled
     * by listener.onFillInput on the callback thread.
     */
    private final boolean queueInputs;
    private final IndexQueue indexQueue = new IndexQueue();
    private MediaFormat outputFormat;
    /**
     * Volatile because the codec callbacks and the writing thread both read it.
     */
    private volatile int state;
    private long startTime;
    /**
     * Zero means no valid output since the last start; it is set once, on the first valid output
     * buffer.
     */
    private long firstOutputTime;
    private volatile long flushTime;
    private final int bytesPerSecond;

    public AacEncoder(AudioEncoderConfig config, AudioEncoderListener listener, boolean queueInputs) {
        super(config, listener);
        this.queueInputs = queueInputs;
        this.outputFormat = null;
        this.state = STATE_STOPPED;
        this.startTime = 0;
        this.firstOutputTime = 0;
        this.flushTime = 0;

        // Rate of PCM bytes used to advance timestamps, e.g. 44100 Hz × 2 bytes × 2 channels =
        // 176400 bytes per second.
        this.bytesPerSecond = config.sampleRate * config.bytesPerSample * config.channelCount;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public void flush() {
        this.flushTime = MediaUtils.getElapsedMicros();
        // Indices queued before the restart are discarded; those the restarted codec offers stay.
        this.indexQueue.clear();
        this.restart();
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }

    @Override
    public long getFlushTime() {
        return this.flushTime;
    }

    @Override
    public long getLatency() {
        long latency;
        // Stays 0 until output arrives, since firstOutputTime is then 0 and below startTime.
        // Example: start at 1,000,000 µs and first output at 1,040,000 µs gives 40,000 µs.
        if (this.firstOutputTime >= this.startTime) {
            latency = this.firstOutputTime - this.startTime;
        } else {
            latency = 0;
        }
        return latency;
    }

    /** Configures and starts the codec. */
    @Override
    public boolean start() {
        EventTags.logEventWildcard("AE_START");
        boolean result = false;
        // If a codec already exists, nothing is reset, and the call returns true only when the
        // state is already recording.
        if (this.getCodec() == null) {
            this.indexQueue.clear();
            // Undoes the close from a previous stop so that takeIndex waits for indices again.
            this.indexQueue.reopen();
            this.outputFormat = null;
            this.firstOutputTime = 0;
            // Callbacks that arrive before startCodec returns see STARTING and are ignored by
            // their state checks.
            this.state = STATE_STARTING;
            this.startTime = MediaUtils.getElapsedMicros();
            this.startCodec(this.config.toMediaFormat(), this.codecCallback);
            // A non-null codec after startCodec is the only sign of success.
            if (this.getCodec() != null) {
                this.state = STATE_RECORDING;
            } else {
                this.state = STATE_STOPPED;
            }
        }
        if (this.state == STATE_RECORDING) {
            result = true;
        }
        EventTags.logEvent("result = " + result);
        EventTags.logEventMarked("AE_START");
        return result;
    }

    /** Stops the codec. */
    @Override
    public void stop() {
        EventTags.logEventWildcard("AE_STOP");
        // Calling it again while stopped or stopping does nothing.
        if (!(this.state == STATE_STOPPED || this.state == STATE_STOPPING)) {
            // STOPPING is set before the codec is released, so callbacks fired during release are
            // ignored.
            this.state = STATE_STOPPING;
            this.releaseCodec();
            this.state = STATE_STOPPED;
            // Closing wakes a writer blocked in takeIndex; clearing drops indices that belonged to
            // the released codec.
            this.indexQueue.close();
            this.indexQueue.clear();
        }
        EventTags.logEventMarked("AE_STOP");
    }

    @Override
    public boolean isReady(long pts) {
        return false;
    }

    @Override
    public boolean writeSamples(byte[] frames, int length, long pts) {
        // Loops until every byte is queued, the state leaves recording, the codec is gone, or six
        // takes in a row time out. It returns true only when all bytes were queued, so a zero
        // length returns true at once.
        MediaCodec codec;
        int offset = 0;
        int errors = 0;
        // The codec is read again on each pass, so a stop or restart during the loop is noticed.
        while (length > 0 && this.state == STATE_RECORDING && (codec = this.getCodec()) != null) {
            final int index = this.indexQueue.takeIndex();
            if (index >= 0) {
                int filled;
                try {
                    final ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer != null) {
                        // Example: 4095 bytes free with 4-byte stereo frames gives 1023 frames, so
                        // 4092 bytes are filled and the rest waits for the next index.
                        if (length > buffer.remaining()) {
                            // only whole frames fit into the buffer
                            final int remaining = buffer.remaining();
                            final int frameBytes = this.config.bytesPerSample * this.config.channelCount;
                            filled = (remaining / frameBytes) * frameBytes;
                        } else {
                            filled = length;
                        }
                        final int start = buffer.position();
                        // put moves the buffer position, so the start offset must be read first.
                        buffer.put(frames, offset, filled);
                        codec.queueInputBuffer(index, start, filled, pts, 0);
                        // Example: 4096 bytes at 176400 bytes/s advance pts by
                        // 4096×1,000,000/176400 = 23219 µs, truncated.
                        pts += (filled * 1000000L) / this.bytesPerSecond;
                        offset += filled;
                        length -= filled;
                    }
                } catch (Exception e) {
                    // The same remaining data is retried with the next index.
                    EventTags.logEvent(e.getMessage());
                }
                // Any index obtained resets the count, even when filling it failed.
                errors = 0;
            } else {
                errors += 1;
                // Five timeouts are only logged. The sixth in a row reports error 2 and ends the
                // write, after up to 3 s of waiting.
                if (errors < 6) {
                    EventTags.logEvent("AE FRZ");
                } else {
                    if (this.listener != null) {
                        this.listener.onError(2);
                    }
                    break;
                }
            }
        }
        return length == 0;
    }

    @Override
    public void setSilenced(boolean silenced) {

    }

    private final BaseCodec.CodecListener codecCallback = new BaseCodec.CodecListener() {
        // One Packet is reused for every pull-mode fill; the listener sets its timeUs, which is
        // used as the input timestamp.
        private PacketStream.Packet packet = new PacketStream.Packet();

        @Override
        public void onInputBufferAvailable(BaseCodec sender, int index) {
            MediaCodec codec = getCodec();
            // Indices that arrive while the state is not recording are neither queued nor filled.
            if (!(codec == null || index < 0 || state != STATE_RECORDING)) {
                if (queueInputs) {
                    indexQueue.offer(index);
                } else if (listener != null) {
                    try {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        if (buffer != null) {
                            final int offset = buffer.position();
                            packet.data = buffer;
                            listener.onFillInput(packet);
                            // The listener fills by advancing the buffer position. The advance is
                            // the queued length, and a negative value is clamped so an empty
                            // buffer is queued.
                            final int length = buffer.position() - offset;
                            codec.queueInputBuffer(index, offset, (length < 0) ? 0 : length, packet.timeUs, 0);
                        }
                    } catch (Exception e) {
                        EventTags.logEvent(e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(BaseCodec sender, int index, MediaCodec.BufferInfo info) {
            MediaCodec codec = getCodec();
            // Empty buffers and non-positive PTS are not handed on.
            if (!(codec == null || index < 0 || info.size <= 0 || info.presentationTimeUs <= 0)) {
                // Stamped on the first valid output even if it is not delivered, which getLatency
                // relies on.
                if (firstOutputTime == 0) {
                    firstOutputTime = MediaUtils.getElapsedMicros();
                }
                if (listener != null && state == STATE_RECORDING) {
                    try {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        if (buffer != null) {
                            // The buffer belongs to the codec and is released right after this
                            // returns, so the listener must copy what it keeps.
                            listener.onOutputData(buffer, info);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Skipped buffers go back to the codec too, so it never runs out of output buffers.
            if (codec != null && index >= 0) {
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e2) {
                }
            }
        }

        @Override
        public void onOutputFormatChanged(BaseCodec sender, MediaFormat format) {
            // Only the first format after each start is kept and forwarded; start resets
            // outputFormat to null.
            if (outputFormat == null) {
                outputFormat = format;
                if (listener != null && state == STATE_RECORDING) {
                    listener.onFormatChanged(format);
                }
            }
        }

        @Override
        public void onError(BaseCodec sender, Exception err) {
            if (listener != null && state == STATE_RECORDING) {
                // Codec errors report code 1, while stalls in writeSamples report code 2.
                listener.onError(1);
            }
        }
    };
}
