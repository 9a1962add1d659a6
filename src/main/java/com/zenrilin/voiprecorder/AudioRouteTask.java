/*
 * Checks the audio route every INTERVAL_MS while a recording is running or paused, and forwards
 * changes to native code. onRun reads the audio mode, the matching stream's volume and maximum,
 * and the headset, A2DP and speaker state. It keeps the last values in volatile fields and passes
 * A2DP, speaker and a volume ratio to BBJni on the first pass, and afterwards only when they
 * change. onFinish re-arms the task with waitFor, so checking stops once the task is cancelled or
 * recording ends.
 */
package com.zenrilin.voiprecorder;

import android.media.AudioManager;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.EventTags;

public class AudioRouteTask extends RecordingTask {

    /**
     * Delay passed to waitFor in onFinish between two passes.
     */
    private static final int INTERVAL_MS = 1000;

    /**
     * Last values seen by onRun, compared against fresh readings to detect changes; these defaults
     * are overwritten on the first active pass before any comparison.
     */
    private volatile int streamType = AudioManager.STREAM_MUSIC;
    private volatile int streamVolume = 1;
    private volatile int streamMaxVolume = 1;
    private volatile boolean wiredHeadset = false;
    private volatile boolean bluetoothA2dp = false;
    private volatile boolean speakerOn = false;
    /**
     * Stays true until the first active pass, which seeds every field and pushes all three values
     * to BBJni unconditionally.
     */
    private volatile boolean firstRun = true;

    public AudioRouteTask(TaskManager tm) {
        super(tm);
    }

    @Override
    protected void onRun() {
        if (isCancelled())
            return;
        // Nothing to track when neither recording nor paused, and firstRun stays true, so the
        // first active pass still seeds the state.
        if (RecordService.isRecordingNow() == false &&
            RecordService.isPausedNow() == false)
            return;

        // Skipped until the native library is ready, since every branch below calls into BBJni.
        if (NativeLibLoader.isReady() == false)
            return;

        boolean notify = false;
        int mode = AppContext.getAudioManager().getMode();

        if (firstRun) {
            firstRun = false;
            notify = true;

            streamType = toStreamType(mode);
            streamVolume = AppContext.getAudioManager().getStreamVolume(streamType);
            streamMaxVolume = AppContext.getAudioManager().getStreamMaxVolume(streamType);
            wiredHeadset = AppContext.getAudioManager().isWiredHeadsetOn();
            bluetoothA2dp = AppContext.getAudioManager().isBluetoothA2dpOn();
            speakerOn = usesSpeakerRoute(streamType);

            BBJni.n(bluetoothA2dp);
            BBJni.o(speakerOn);
            BBJni.p(computeVolumeRatio(streamVolume, streamMaxVolume));

        } else {
            int currentStreamType = toStreamType(mode);
            int currentStreamVolume = AppContext.getAudioManager().getStreamVolume(currentStreamType);
            int currentStreamMaxVolume = AppContext.getAudioManager().getStreamMaxVolume(currentStreamType);
            boolean currentWiredHeadset = AppContext.getAudioManager().isWiredHeadsetOn();
            boolean currentBluetoothA2dp = AppContext.getAudioManager().isBluetoothA2dpOn();
            boolean currentSpeakerOn = usesSpeakerRoute(currentStreamType);

            // A wired headset change is only logged; nothing is forwarded to native code for it.
            if (currentWiredHeadset != wiredHeadset) {
                notify = true;
                wiredHeadset = currentWiredHeadset;
            }

            if (currentBluetoothA2dp != bluetoothA2dp) {
                notify = true;
                BBJni.n(currentBluetoothA2dp);
                bluetoothA2dp = currentBluetoothA2dp;
            }

            if (currentSpeakerOn != speakerOn) {
                notify = true;
                BBJni.o(currentSpeakerOn);
                speakerOn = currentSpeakerOn;
            }

            // A new stream type or volume re-derives the ratio, and BBJni.p is called only when it
            // differs; e.g. 14 of 15 to 15 of 15 moves it from about 0.81 to 1.0.
            if (currentStreamType != streamType ||
                currentStreamVolume != streamVolume) {

                float oldRatio = computeVolumeRatio(streamVolume, streamMaxVolume);
                float newRatio = computeVolumeRatio(currentStreamVolume, currentStreamMaxVolume);

                if (oldRatio != newRatio)
                    BBJni.p(newRatio);

                // Only a stream type change is logged; a plain volume change is forwarded without
                // a log line.
                if (currentStreamType != streamType)
                    notify = true;

                streamType = currentStreamType;
                streamVolume = currentStreamVolume;
                streamMaxVolume = currentStreamMaxVolume;
            }

        }

        // By this point the fields already hold the new values, so the log shows the state after
        // the update.
        if (notify)
            EventTags.logEvent("mode=" + mode +
                    ", type=" + streamType +
                    ", wire=" + wiredHeadset +
                    ", a2dp=" + bluetoothA2dp +
                    ", spkr=" + speakerOn);

        // Called on every active pass, whether or not anything changed.
        BBJni.Y();
    }

    @Override
    protected void onFinish() {
        // Schedule the next check while recording or paused
        if (!isCancelled() &&
            (RecordService.isRecordingNow() ||
             RecordService.isPausedNow()))

            waitFor(INTERVAL_MS);
    }

    private boolean usesSpeakerRoute(int streamType) {
        // Bit 2 of the native route flags also counts as speaker output

        boolean on = AppContext.getAudioManager().isSpeakerphoneOn();
        // The native flags are consulted only when AudioManager reports the speakerphone off; e.g.
        // flags 6 give 6 & 2 = 2, which counts as on.
        if (on == false) {
            int adaptMode = BBJni.f0(streamType);

            if ((adaptMode & 2) == 2)
                on = true;
        }

        return on;
    }

    /**
     * Call and communication modes read the voice-call stream. Every other mode, including
     * unknown values, reads the music stream.
     */
    private int toStreamType(int mode) {

        return (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) ?
               AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /**
     * Returns 1.0 at or above max; below a tenth of max it squares the linear ratio, else it cubes
     * it. E.g. 3 of 15 is not under 1 and gives 0.2 cubed = 0.008, while 1 of 30 is under 3 and
     * gives about 0.0011. Since max/10 is integer division, a max under 10 never takes the square
     * branch, and volume 0 of max 0 returns 1.0 without dividing.
     */
    private float computeVolumeRatio(int streamVolume, int streamMaxVolume) {

        if (streamVolume < streamMaxVolume) {
            float value = (float) streamVolume / (float) streamMaxVolume;
            if (streamVolume < (streamMaxVolume / 10))
                return value * value;
            else
                return value * value * value;
        }

        return 1.0f;
    }
}
