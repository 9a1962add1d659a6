/*
 * Wraps one Android MediaCodec configured as an encoder for subclasses to drive. startCodec
 * creates the codec by name or by MIME type, configures and starts it, and keeps it only if every
 * step succeeds. With a listener set, the codec runs asynchronously and codecCallback forwards
 * each event to the listener along with this wrapper. restart() flushes a running codec and
 * releaseCodec() stops and releases it, after which startCodec can be called again.
 */
package com.zenrilin.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.text.TextUtils;

import com.zenrilin.base.EventTags;

import java.io.IOException;

public class BaseCodec {
    public static abstract class CodecListener {
        public void onError(BaseCodec baseCodec, Exception e) {}
        public void onInputBufferAvailable(BaseCodec baseCodec, int inputBufferId) {}
        public void onOutputBufferAvailable(BaseCodec baseCodec, int outputBufferId, MediaCodec.BufferInfo bufferInfo) {}
        public void onOutputFormatChanged(BaseCodec baseCodec, MediaFormat mediaFormat) {}
    }

    private final String codecName;
    /**
     * Set by startCodec; non-null means the codec runs in asynchronous callback mode.
     */
    private CodecListener listener;

    private MediaCodec codec;

    protected BaseCodec(@androidx.annotation.Nullable String name) {
        codecName = name;
        listener = null;
        codec = null;
    }

    protected final MediaCodec getCodec() {
        return codec;
    }

    /**
     * Hook run after configure and before start, for work that MediaCodec accepts only in that
     * window.
     */
    protected void onConfigured(MediaCodec codec) {
    }

    protected void startCodec(@androidx.annotation.NonNull MediaFormat format, @androidx.annotation.Nullable CodecListener listener) {
        // Does nothing if a codec is already held or the format is null; with a listener, the
        // caller must be on a thread with its own Looper other than the main one, because
        // setCallback without a Handler delivers events on the calling thread's Looper.
        if(codec == null && format != null && (listener == null ||
                (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()))) {
            this.listener = listener;
            MediaCodec newCodec = createCodec(format.getString(MediaFormat.KEY_MIME));
            if(newCodec != null) {
                boolean started = false;

                try {
                    if(this.listener != null) {
                        newCodec.setCallback(codecCallback);
                    }

                    // No surface or crypto is given; the flag configures an encoder.
                    newCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    onConfigured(newCodec);
                    newCodec.start();
                    started = true;
                } catch (MediaCodec.CodecException cex) {
                    EventTags.logEvent(cex.getDiagnosticInfo() == null ? cex.toString() : cex.getDiagnosticInfo());
                } catch (Exception ex) {
                    EventTags.logEvent(ex.getMessage());
                }

                if (started) {
                    codec = newCodec;
                } else {
                    // A codec that failed any step is stopped and released, and codec stays null.
                    try {
                        newCodec.stop();
                    } catch (Exception ex2) {}
                    try {
                        newCodec.release();
                    } catch (Exception ex3) {}
                }
            }
        }
    }

    protected void restart() {
        MediaCodec toFlush = codec;
        if(toFlush != null) {
            try {
                toFlush.flush();
                // In asynchronous mode MediaCodec needs start() after flush() to resume delivering
                // buffers.
                if(listener != null) {
                    toFlush.start();
                }
            } catch (Exception ex) {
                EventTags.logEvent(ex.getMessage());
            }
        }
    }

    protected void releaseCodec() {
        MediaCodec toRelease = codec;
        if(toRelease != null) {
            try {
                toRelease.stop();
            } catch (Exception ex) {
            }
            try {
                toRelease.release();
            } catch (Exception ex) {
            }
            codec = null;
        }
    }

    private MediaCodec createCodec(String mime) {
        MediaCodec newCodec = null;

        // A named codec is tried first; the MIME type is the fallback when no name is set or
        // creation by name fails.
        if(!TextUtils.isEmpty(codecName)) {
            try {
                newCodec = MediaCodec.createByCodecName(codecName);
            } catch (IOException | IllegalArgumentException e) {
                EventTags.logEvent(e.getMessage());
            }
        }
        if(newCodec == null && !TextUtils.isEmpty(mime)) {
            try {
                newCodec = MediaCodec.createEncoderByType(mime);
            } catch (IOException e) {
                EventTags.logEvent(e.getMessage());
            }
        }

        return newCodec;
    }

    /**
     * Installed only when a listener is present, so listener is non-null whenever these run.
     */
    private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            listener.onError(BaseCodec.this, e);
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
            listener.onInputBufferAvailable(BaseCodec.this, inputBufferId);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo bufferInfo) {
            listener.onOutputBufferAvailable(BaseCodec.this, outputBufferId, bufferInfo);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            listener.onOutputFormatChanged(BaseCodec.this, format);
        }
    };
}
