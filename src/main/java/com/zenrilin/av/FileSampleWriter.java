/*
 * Base for the audio writers that write bytes straight into a session file through a FileChannel
 * opened on the caller's descriptor. start() empties the file, lets the subclass write its header
 * in onStart, then marks the writer recording. write() routes each buffer through writeData, which
 * subclasses override to count bytes or to hand the data elsewhere. stop() lets onStop finish the
 * file and forces it to storage. The state field gates each step, so data that arrives before
 * start succeeds or after stop begins is dropped.
 */
package com.zenrilin.av;

import android.os.ParcelFileDescriptor;

import com.zenrilin.base.EventTags;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Base of the writers that put audio straight into the session's file. The descriptor stays
 * open: its owner closes it after the session.
 */
abstract class FileSampleWriter implements AudioWriter {
    private final String tag;
    protected final ParcelFileDescriptor descriptor;
    protected FileChannel channel;
    protected volatile int state = STATE_STOPPED;
    private long startTime;

    FileSampleWriter(String tag, ParcelFileDescriptor descriptor) {
        this.tag = tag;
        this.descriptor = descriptor;
    }

    /** Called once the file is empty and open. */
    protected abstract void onStart() throws IOException;

    /** Called before the file is left. */
    protected abstract void onStop() throws IOException;

    /**
     * FileChannel.write may take only part of the buffer, so the loop repeats until all bytes from
     * offset to offset+length are written.
     */
    protected void writeBytes(byte[] data, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard(tag + "_START");
        // A writer that is already recording is not reopened, and a null descriptor leaves the
        // state STOPPED, so start returns false.
        if (state != STATE_RECORDING && descriptor != null) {
            try {
                channel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
                // Truncating and rewinding makes each start a fresh file even if an earlier
                // session left data, and the header from onStart lands at byte 0.
                channel.truncate(0);
                channel.position(0);
                onStart();
                startTime = MediaUtils.getElapsedMicros();
                state = STATE_RECORDING;
            } catch (IOException e) {
                EventTags.logEvent(e.toString());
                state = STATE_STOPPED;
            }
        }
        EventTags.logEventMarked(tag + "_START");
        return state == STATE_RECORDING;
    }

    @Override
    public void stop() {
        EventTags.logEventWildcard(tag + "_STOP");
        if (state == STATE_RECORDING) {
            // STOPPING closes the gate in write before onStop runs, so no data lands after the
            // subclass has finished the file.
            state = STATE_STOPPING;
            try {
                onStop();
                channel.force(true);
            } catch (IOException e) {
                EventTags.logEvent(e.toString());
            }
            state = STATE_STOPPED;
        }
        EventTags.logEventMarked(tag + "_STOP");
    }

    @Override
    public synchronized void write(byte[] data, int length) {
        if (state == STATE_RECORDING && length > 0) {
            try {
                writeData(data, length);
            } catch (IOException e) {
                EventTags.logEvent(e.toString());
            }
        }
    }

    protected void writeData(byte[] data, int length) throws IOException {
        writeBytes(data, 0, length);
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
