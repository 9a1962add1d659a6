/*
 * Writes encoded video and audio samples into an MP4 container through MediaMuxer, with output
 * going to an already opened file descriptor. start opens the muxer, adds a track for each
 * non-null format and starts it. The write methods then forward samples only while recording, and
 * the first failed write stops the whole muxer. pause and release switch between recording and
 * paused, and samples are dropped while paused. stop finishes the file, closes the descriptor and
 * drops it, so any later start has no descriptor and fails.
 */
package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.zenrilin.base.EventTags;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * MP4 muxer using {@link MediaMuxer} with output to a {@link ParcelFileDescriptor}.
 *
 * Below API 26 the muxer is created for a path and its native object is then
 * replaced through reflection by one set up for the descriptor.
 */
public class Mp4Muxer implements SampleWriter {
    private MediaMuxer muxer;
    /**
     * -1 means the track is absent; these fields are volatile because writer threads check them.
     */
    private volatile int videoTrack;
    private volatile int audioTrack;
    private volatile int state;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private boolean portrait;
    private ParcelFileDescriptor outputDescriptor;
    private String outputPath;

    /**
     * dstFile is used only below API 26, where the muxer must first be created for a path.
     */
    public Mp4Muxer(MediaFormat videoFormat, MediaFormat audioFormat, boolean portrait, ParcelFileDescriptor descriptor, String dstFile) {
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
        this.portrait = portrait;
        this.outputDescriptor = descriptor;
        this.outputPath = dstFile;
        this.muxer = null;
        this.videoTrack = -1;
        this.audioTrack = -1;
        this.state = STATE_STOPPED;
    }

    /**
     * Returns null without a descriptor, or below API 26 without a path or when the swap fails.
     */
    private static MediaMuxer openMuxer(ParcelFileDescriptor descriptor, String dstFile) {
        MediaMuxer result = null;
        if (descriptor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On API 26 and later MediaMuxer accepts the FileDescriptor directly.
                    result = new MediaMuxer(descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e) {
                }
            } else if (dstFile != null) {
                try {
                    // The path constructor creates a native muxer for dstFile, so the path must be
                    // one it can open.
                    result = new MediaMuxer(dstFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    Field field = MediaMuxer.class.getDeclaredField("mNativeObject");
                    field.setAccessible(true);
                    Object[] releaseArgs = {field.getLong(result)};

                    Method release = MediaMuxer.class.getDeclaredMethod("nativeRelease", new Class[]{Long.TYPE});
                    release.setAccessible(true);
                    // Frees the native muxer made for the path before it is replaced.
                    release.invoke(result, releaseArgs);
                    Object[] setupArgs = {descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4};

                    Method setup = MediaMuxer.class.getDeclaredMethod("nativeSetup", new Class[]{FileDescriptor.class, Integer.TYPE});
                    setup.setAccessible(true);
                    // The new native handle, set up for the descriptor, replaces the old one, so
                    // later calls on this MediaMuxer write to the descriptor.
                    field.setLong(result, ((Long) setup.invoke(result, setupArgs)).longValue());
                } catch (Exception e) {
                    EventTags.logEvent(e.getMessage());
                    // A half-built muxer is never handed out.
                    result = null;
                }
            }
        }
        return result;
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard("MP4_START");
        boolean result = false;
        // Needs the stopped state and at least one format; otherwise it falls through and returns
        // false.
        if (this.state == STATE_STOPPED && (this.videoFormat != null || this.audioFormat != null)) {
            this.state = STATE_STARTING;
            MediaMuxer mm = openMuxer(this.outputDescriptor, this.outputPath);
            this.muxer = mm;
            if (mm != null) {
                try {
                    if (this.videoFormat != null) {
                        // Tracks must be added before muxer.start, in this order, so the video
                        // track, when present, is added first.
                        this.videoTrack = this.muxer.addTrack(this.videoFormat);
                    }
                    if (this.audioFormat != null) {
                        this.audioTrack = this.muxer.addTrack(this.audioFormat);
                    }
                    this.muxer.start();
                    this.state = STATE_RECORDING;
                    result = true;
                } catch (Exception e) {
                    EventTags.logEvent(e.getMessage());
                    try {
                        // Each cleanup step is tried on its own and its failure ignored, so
                        // release still runs when stop throws.
                        this.muxer.stop();
                    } catch (Exception e2) {
                    }
                    try {
                        this.muxer.release();
                    } catch (Exception e3) {
                    }
                    this.muxer = null;
                }
            }
        }
        // Every failure path, including a null muxer, leaves the state at STOPPED.
        if (this.state != STATE_RECORDING) {
            this.state = STATE_STOPPED;
        }
        EventTags.logEvent("result = " + result);
        EventTags.logEventMarked("MP4_START");
        return result;
    }

    @Override
    public void pause() {
        if (this.state == STATE_RECORDING) {
            // Only recording moves to paused; the write methods then drop samples.
            this.state = STATE_PAUSED;
        }
    }

    @Override
    public void release() {
        if (this.state == STATE_PAUSED) {
            // Moves a paused muxer back to recording; from any other state it does nothing.
            this.state = STATE_RECORDING;
        }
    }

    @Override
    public void stop() {
        EventTags.logEventWildcard("MP4_STOP");
        // With no muxer, nothing is closed, but the state is still set to STOPPED below.
        if (this.state != STATE_STOPPED && this.state != STATE_STOPPING && this.muxer != null) {
            this.state = STATE_STOPPING;
            try {
                // A failure here is logged, and release and the descriptor close still run.
                this.muxer.stop();
            } catch (Exception e) {
                EventTags.logEvent(e.getMessage());
            }
            try {
                this.muxer.release();
            } catch (Exception e2) {
                EventTags.logEvent(e2.getMessage());
            }
            if (this.outputDescriptor != null) {
                try {
                    this.outputDescriptor.close();
                } catch (Exception e3) {
                    EventTags.logEvent(e3.getMessage());
                }
            }
            // Dropping the descriptor means a restart cannot reuse it, since openMuxer returns
            // null without one.
            this.outputDescriptor = null;
            this.muxer = null;
        }
        this.state = STATE_STOPPED;
        EventTags.logEventMarked("MP4_STOP");
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public long getFlushTime() {
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }

    @Override
    public void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Samples are written only while recording and when that track was added.
        if (this.state == STATE_RECORDING && this.videoTrack >= 0) {
            try {
                this.muxer.writeSampleData(this.videoTrack, buffer, info);
            } catch (Exception e) {
                EventTags.logEvent(e.getMessage());
                // One failed write stops the whole muxer and ends both tracks.
                stop();
            }
        }
    }

    @Override
    public void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (this.state == STATE_RECORDING && this.audioTrack >= 0) {
            try {
                this.muxer.writeSampleData(this.audioTrack, buffer, info);
            } catch (Exception e) {
                EventTags.logEvent(e.getMessage());
                stop();
            }
        }
    }
}
