/*
 * Opens a microphone AudioRecord and keeps it reading on a background thread, discarding the data,
 * until release() is called. start() also launches a watchdog thread that tears the recorder down
 * if setup is still running after the delay. Setup clears initializing when it finishes, whether
 * it succeeds or fails. release() stops and frees the recorder and clears the field, which ends
 * the read loop.
 */
package com.zenrilin.av;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.EventTags;

public class MicCapture {
    private static final int RELEASE_DELAY_MS = 4000;

    private AudioRecord recorder = null;
    private byte[] buffer;
    /**
     * True only while start() sets up the recorder; read by the watchdog thread.
     */
    private volatile boolean initializing;

    /**
     * If start is still setting up the recorder after 4 s, the recorder is stopped and released
     * so a setup that hangs does not keep the microphone open.
     */
    private void releaseAfterDelay() {
        try {
            Thread.sleep(RELEASE_DELAY_MS);
        } catch (Exception ignored) {}

        // Only the platform object is stopped and released here; the field keeps pointing to it.
        if (initializing && recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {}
            try {
                recorder.release();
            } catch (Exception ignored) {}
        }
    }

    private void readLoop() {
        BBBaseFunc.setAudioPriority();

        AudioRecord current;
        // Samples are read into the buffer and dropped; the loop ends when release() clears the
        // field or a read returns 0 or less.
        while ((current = recorder) != null && current.read(buffer, 0, buffer.length) > 0) {
        }
    }

    public boolean start(int sampleRate, int channelCount, int pcmEncoding, int audioSource) {
        boolean result = false;

        // Returns false without changes if a recorder is already held or the minimum buffer size
        // is not positive.
        if (recorder == null) {
            int channelConfig = (channelCount == 2 ?
                AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
            if (minBufferSize > 0) {
                // The watchdog starts before setup so it can act if the AudioRecord calls below do
                // not return within 4 s.
                new Thread(this::releaseAfterDelay).start();

                result = true;
                initializing = true;
                int bufferSize = minBufferSize * 2;
                try {
                    recorder = new AudioRecord(audioSource,
                            sampleRate,
                            channelConfig,
                            pcmEncoding,
                            bufferSize);

                    if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder.startRecording();

                        if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new Exception();

                        buffer = new byte[minBufferSize];
                        // A first read must return data or start() fails.
                        if(recorder.read(buffer, 0, buffer.length) <= 0) throw new Exception();
                    } else {
                        result = false;
                    }
                } catch (Exception ex) {
                    EventTags.logEvent(ex.getMessage());
                    result = false;
                }

                initializing = false;
                if (!result) {
                    // Frees any partly created recorder so a later start() can try again.
                    release();
                } else {
                    new Thread(this::readLoop).start();
                }
            }
        }

        return result;
    }

    public void release() {
        AudioRecord toRelease = recorder;
        if (toRelease != null) {
            if (toRelease.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    toRelease.stop();
                } catch (Exception ex) {
                    EventTags.logEvent(ex.getMessage());
                }
            }
            try {
                toRelease.release();
            } catch (Exception ex) {
                EventTags.logEvent(ex.getMessage());
            }
            recorder = null;
        }
    }
}
