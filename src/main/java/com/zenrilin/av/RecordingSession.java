/*
 * Records audio, screen video, or both, on a dedicated handler thread, moving PCM from a source
 * through optional MediaCodec encoders into either an MP4 muxer or an audio file writer chosen
 * from RecordingConfig. start() validates the config and posts MSG_START. The handler then probes
 * encoder output formats with a throwaway pipeline, releases it, starts the real stages, fixes a
 * shared time origin and opens the output. Source and encoder callbacks rebase timestamps against
 * baseTimeUs and pausedDurationUs, and they post retry or restart messages back to the handler.
 * stop() posts MSG_STOP_REQUEST, which winds down through MSG_STOP_WAIT to MSG_STOP_FINAL, reports
 * onFinished and quits the looper.
 */
package com.zenrilin.av;

import static com.zenrilin.av.RecordingSource.STATE_PAUSED;
import static com.zenrilin.av.RecordingSource.STATE_RECORDING;
import static com.zenrilin.av.RecordingSource.STATE_STARTING;
import static com.zenrilin.av.RecordingSource.STATE_STOPPED;
import static com.zenrilin.av.RecordingSource.STATE_STOPPING;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.EventTags;
import com.zenrilin.voiprecorder.AppSettings;
import com.zenrilin.voiprecorder.BBJni;
import com.zenrilin.voiprecorder.RootServiceBridge;

import java.nio.ByteBuffer;

/**
 * Coordinates the start/stop lifecycle for audio, video, and output stages.
 *
 * <p>The session runs a dedicated handler thread and drives a state machine
 * that wires PCM audio sources, MediaCodec encoders, and the file writers or
 * MP4 muxer based on {@link RecordingConfig}. It also provides pause/resume
 * and error recovery paths.
 */
public class RecordingSession
{
    /**
     * onPrepared runs on the thread that calls start(), and onPaused and onResumed run on the
     * thread that calls pause() or resume(). Every other callback is invoked from message handling
     * on the recording thread.
     */
    public interface RecordingListener
    {
        void onPrepared(RecordingConfig config);
        void onStarted (RecordingConfig config);

        /**
         * onSegmentEnd is sent when MSG_ERROR_RESTART tears down the audio and video stages while
         * the output stays open. onSegmentStart follows once that restarted attempt reaches
         * MSG_RECORDING_STARTED.
         */
        void onSegmentStart(RecordingConfig config);
        void onSegmentEnd  (RecordingConfig config);
        /**
         * Receives the start wall time and the wall time of the first started segment, which still
         * equals startTimeMs if recording never started. It also receives the stop wall time and
         * getDurationSeconds().
         */
        void onFinished(long startTimeMs, long lastTickMs, long stopTimeMs, long durationSec, RecordingConfig config);

        /**
         * Each retry attempt calls the stopped callback before trying again, and the resumed
         * callback follows only a successful restart. A failing pipeline can therefore report
         * stopped several times before it reports resumed.
         */
        void onVideoStopped(RecordingConfig config);
        void onVideoResumed(RecordingConfig config);

        void onAudioStopped(RecordingConfig config);
        void onAudioResumed(RecordingConfig config);

        void onPaused (RecordingConfig config);
        void onResumed(RecordingConfig config);
    }

    /**
     * Plain mutable settings that the session keeps by reference and reads both at start and
     * inside data callbacks. Changing a field while recording changes later decisions such as
     * isAudioEncoded().
     */
    public static class RecordingConfig
    {
        public boolean audioEnabled;
        public boolean videoEnabled;
        public boolean useAudioStream;
        /**
         * 2 selects MP4, while 0, 3 and 31 select the PCM, AMR and MP3 writers in startMuxing. Any
         * video session writes MP4 regardless of this value.
         */
        public int fileFormat;
        public boolean useHeadset;
        public AudioStreamSource.AudioDevice audioDevice;
        public Mp3Writer.Mp3Listener mp3Listener;

        public int videoFrameRate;
        public int videoDelaySeconds;

        /**
         * inputSampleRate and inputChannelCount are used, apart from logging, only for the
         * separate microphone capture in MSG_RECORDING_STARTED. sampleRate and channelCount below
         * drive the sources, encoders and writers.
         */
        public int inputSampleRate;
        public int inputChannelCount;
        public int systemInternalVolume;
        public int whenSpeakerOn;
        public int audioSource;
        public int microphoneVolume;
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;

        public int sampleRate;
        public int channelCount;
        public int recordSource;
        public int audioBitrate;
        public int sessionId;

        public String outputPath;
        public String outputName;
        public ParcelFileDescriptor outputDescriptor;

        public boolean isAndroid10OrLater()
        {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }

        /**
         * True for any video session and for audio file format 2. startMuxing then builds an
         * Mp4Muxer instead of an audio writer.
         */
        public boolean isMp4Output()
        {
            return videoEnabled || fileFormat == 2;
        }

        public boolean isMicCaptureNeeded()
        {
            // Requires stream audio with a headset and audioSource 1 or 2. When true, a separate
            // microphone capture is started after the first segment starts and released on stop.
            return audioEnabled && useAudioStream && useHeadset && (audioSource == 2 || audioSource == 1);
        }

        public boolean isAudioEncoded()
        {
            // Audio passes through a MediaCodec encoder for video sessions and for file formats 2
            // and 3. Formats 0 and 31 send raw PCM from the source straight to the writer in
            // pcmListener.onData.
            return audioEnabled && (videoEnabled || (fileFormat == 2 || fileFormat == 3));
        }

        /**
         * Logs one comma-separated line of short keys. Bitrates are divided by 1024 with integer
         * truncation, so 131072 prints 128Kbps and a video bitrate of 5000000 prints 4Mbps.
         */
        public void logSettings()
        {
            String audioRate, videoRate;
            audioRate = String.valueOf(audioBitrate / 1024) + "Kbps";
            if (videoBitrate >= 1024 * 1024)
                videoRate = String.valueOf(videoBitrate / (1024 * 1024)) + "Mbps";
            else
                videoRate = String.valueOf(videoBitrate / 1024) + "Kbps";
            StringBuilder sb = new StringBuilder(100);
            sb.append("P0=").append(AppSettings.getRecordingType()).append(",");
            sb.append("P1=").append(audioEnabled).append(",");
            sb.append("P2=").append(videoEnabled).append(",");
            sb.append("A1=").append(useAudioStream).append(",");
            sb.append("A2=").append(fileFormat).append(",");
            sb.append("A3=").append(sampleRate).append(",");
            sb.append("A4=").append(channelCount).append(",");
            sb.append("A5=").append(audioRate).append(",");
            sb.append("A6=").append(recordSource).append(",");
            sb.append("A7=").append(useHeadset).append(",");
            sb.append("A8=").append(inputSampleRate).append(",");
            sb.append("A9=").append(inputChannelCount).append(",");
            sb.append("A10=").append(audioSource).append(",");
            sb.append("A11=").append(microphoneVolume).append(",");
            sb.append("A12=").append(systemInternalVolume).append(",");
            sb.append("A13=").append(whenSpeakerOn).append(",");
            sb.append("A21=").append(AppSettings.isAudioRecordForceSystemInternal()).append(",");
            sb.append("A22=").append(AppSettings.isAudioRecordForceMicrophone()).append(",");
            sb.append("V1=").append(videoWidth).append(",");
            sb.append("V2=").append(videoHeight).append(",");
            sb.append("V3=").append(videoRate).append(",");
            sb.append("V4=").append(videoFrameRate).append(",");
            sb.append("V5=").append(videoDelaySeconds).append(",");
            sb.append("P3=").append(outputDescriptor != null).append(",");
            sb.append("P4=").append(outputPath).append(",");
            sb.append("P5=").append(outputName);
            EventTags.logEvent(sb.toString());
        }
    }
    
    /**
     * Only stores the config and listener and resets fields; no thread or component exists until
     * start(). Any postMessage call made before then is dropped, because handler is still null.
     */
    public RecordingSession(RecordingConfig config, RecordingListener listener)
    {
        this.config = config;
        this.listener = listener;
        this.audioFormat = null;
        this.videoFormat = null;
        this.audioSource = null;
        this.audioEncoder = null;
        this.audioWriter = null;
        this.videoEncoder = null;
        this.videoSource = null;
        this.muxer = null;
        this.micCapture = new MicCapture();
        this.state = STATE_STOPPED;
        this.baseTimeUs = 0;
        this.stopTimeUs = 0;
        this.lastAudioPtsUs = 0;
        this.lastVideoPtsUs = 0;
        this.pausedDurationUs = 0;
        this.pauseStartUs = 0;
    }

    /**
     * Uses the same threshold as RecordingConfig.isAndroid10OrLater(): an SDK level above P means
     * Q or later.
     */
    private boolean isAndroid10OrLater()
    {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Below API 29 this is true in every case; from API 29 it is true only when audio is not
     * encoded. The result picks source mode 2 or 1 and is passed to AacEncoder. In MSG_STOP_WAIT a
     * true value prevents the encoder check from ending the wait.
     */
    private boolean needsSeparateAudioPath()
    {
        return isAndroid10OrLater() ? !config.isAudioEncoded() : true;
    }

    // === Start Functions ===
    private boolean startAudioEncoder()
    {
        // Any previous encoder is stopped and dropped first, so a retry replaces the encoder
        // rather than adding a second one.
        if (audioEncoder != null)
        {
            audioEncoder.stop();
            audioEncoder = null;
        }

        // The encoder takes its buffer size from the source, so a source must already exist.
        // startAudioPipeline starts the source first for this reason.
        if (audioSource == null)
            return false;

        boolean ok = false;
        int sampleRate = config.sampleRate;
        int channelCount = config.channelCount;
        int audioBitrate = config.audioBitrate;
        String sMIME = "audio/mp4a-latm";
        // File format 3 uses AMR: wide-band at 16000 Hz and narrow-band otherwise. isConfigValid
        // allows only 8000 or 16000 Hz, mono, for this format. All other formats encode AAC.
        if (config.fileFormat == 3)
            sMIME = sampleRate == 16000 ? "audio/amr-wb" : "audio/3gpp";
        AudioEncoderConfig cfg = new AudioEncoderConfig(
                sMIME,
                sampleRate,
                channelCount,
                audioBitrate,
                audioSource.getBufferSize(),
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // From API 29 AacEncoder is used. Below that, SyncAudioEncoder is driven by MSG_POLL_AUDIO
        // on the recording thread, and the first poll posted here begins that loop.
        if (isAndroid10OrLater())
        {
            AacEncoder enc = new AacEncoder(cfg, audioEncoderListener, needsSeparateAudioPath());
            audioEncoder = enc;
            enc.start();
            ok = enc.getState() == STATE_RECORDING;
        }
        else
        {
            SyncAudioEncoder enc = new SyncAudioEncoder(cfg, audioEncoderListener);
            audioEncoder = enc;
            enc.start();
            ok = enc.getState() == STATE_RECORDING;
            postMessage(MSG_POLL_AUDIO, 0);
        }
        return ok;
    }

    /**
     * Returns true only when the replacement source reports STATE_RECORDING right after start(). A
     * false result leaves that source in audioSource.
     */
    private boolean startAudioRecorder(boolean probe)
    {
        if (audioSource != null)
        {
            audioSource.stop();
            audioSource = null;
        }

        if (probe)
        {
            // Test pattern, only used to learn the encoder's output format
            PcmFormat pf = new PcmFormat(config.sampleRate, config.channelCount);
            audioSource = new TestPatternSource(pf, pcmListener);
        }
        else
        {
            // Outside probing, a stream source gets the session id and the chosen audio device,
            // while a plain AudioRecorder is built from recordSource.
            if (config.useAudioStream)
            {
                // Audio Stream
                StreamConfig cfg = new StreamConfig(config.audioSource, config.sampleRate, config.channelCount, config.microphoneVolume, config.systemInternalVolume, config.whenSpeakerOn);
                audioSource = new AudioStreamSource(cfg, config.sessionId, pcmListener, config.audioDevice);
            }
            else
            {
                // Normal
                PcmFormatWithEncoding pf = new PcmFormatWithEncoding(config.sampleRate, config.channelCount, config.recordSource);
                audioSource = new AudioRecorder(pf, pcmListener);
            }
        }

        boolean ok = false;
        PcmSource src = audioSource;
        if (src != null)
        {
            src.setMode(needsSeparateAudioPath() ? 2 : 1);
            src.start();
            ok = src.getState() == STATE_RECORDING;
        }
        return ok;
    }

    /**
     * The source starts before the encoder because the encoder sizes its buffers from it. With
     * audio disabled the result is false, so callers test audioEnabled first.
     */
    private boolean startAudioPipeline(boolean probe)
    {
        boolean ok = false;
        if (config.audioEnabled)
        {
            ok = startAudioRecorder(probe);
            if (ok && config.isAudioEncoded())
                ok = startAudioEncoder();
        }
        return ok;
    }

    /**
     * Opens the output once and reuses it across error restarts, because MSG_ERROR_RESTART keeps
     * the muxer and writer alive. For MP4, the muxer is built from whichever probed formats exist,
     * and a missing track is passed as a null format.
     */
    private boolean startMuxing()
    {
        boolean ok = false;
        // MP4 sessions need at least one probed format. File format 2 always takes this branch,
        // because isMp4Output() is true for it.
        if (config.isMp4Output())
        {
            if (muxer == null || muxer.getState() != STATE_RECORDING)
            {
                if (audioFormat != null || videoFormat != null)
                {
                    if (audioFormat != null)
                        EventTags.logEvent(audioFormat.toString());
                    if (videoFormat != null)
                        EventTags.logEvent(videoFormat.toString());

                    // Orientation follows the configured size: 720x1280 is portrait, while
                    // 1280x720 and square sizes are not.
                    boolean isPortrait = config.videoWidth < config.videoHeight;
                    Mp4Muxer mux = new Mp4Muxer(videoFormat, audioFormat,
                            isPortrait,
                            config.outputDescriptor,
                            config.outputName);
                    
                    muxer = mux;
                    mux.start();
                    ok = mux.getState() == STATE_RECORDING;
                }
            }
            else
                ok = true; // Already running
        }
        else
        {
            AudioWriter current = audioWriter;
            if (current != null && current.getState() == STATE_RECORDING)
                return true; // Already running

            PcmFormat pf = new PcmFormat(config.sampleRate, config.channelCount);
            // The writer depends on the file format: 0 writes PCM, 3 writes AMR, and 31 writes
            // MP3. MP3 needs the audio source for its buffer size. Any other format leaves no
            // writer, and the call returns false.
            int n = config.fileFormat;
            if (n == 0)
                audioWriter = new PcmFileWriter(pf, config.outputDescriptor);
            else if (n == 3)
                audioWriter = new AmrWriter(config.sampleRate, config.outputDescriptor);
            else if (n == 31)
            {
                // MP3 needs audioSource to exist already. MSG_START_STAGES provides it by starting
                // the audio pipeline before calling startMuxing.
                PcmSource src = audioSource;
                if (src != null)
                    audioWriter = new Mp3Writer(pf, config.mp3Listener, src.getBufferSize(), config.outputDescriptor);
            }

            AudioWriter writer = audioWriter;
            if (writer != null)
            {
                writer.start();
                ok = writer.getState() == STATE_RECORDING;
            }
        }
        return ok;
    }

    /**
     * Replaces any existing video encoder with a new H.264 encoder built from the configured size,
     * bitrate and frame rate.
     */
    private boolean startVideoEncoder()
    {
        if (videoEncoder != null)
        {
            videoEncoder.stop();
            videoEncoder = null;
        }

        boolean ok = false;
        String sMIME = "video/avc";
        VideoEncoderSettings cfg = new VideoEncoderSettings(
                sMIME,
                config.videoWidth,
                config.videoHeight,
                config.videoBitrate,
                config.videoFrameRate,
                2);
        VideoEncoder enc = new VideoEncoder(cfg, videoEncoderListener);
        videoEncoder = enc;
        if (enc != null)
        {
            enc.start();
            ok = enc.getState() == STATE_RECORDING;
        }
        return ok;
    }

    /**
     * Screen capture renders into the encoder's input surface, so startVideoEncoder must succeed
     * first. STATE_STARTING also counts as success, and controlListener.onStarted later gives the
     * encoder the capture start time.
     */
    private boolean startVideoRecorder()
    {
        if (videoSource != null)
        {
            videoSource.stop();
            videoSource = null;
        }

        boolean ok = false;
        VideoEncoder enc = videoEncoder;
        if (enc != null)
        {
            int[] actual = BBBaseFunc.getScreenSize(true);
            ResolutionWithRate cfg = new ResolutionWithRate(
                    config.videoWidth,
                    config.videoHeight,
                    actual[2],
                    config.videoFrameRate);
            ScreenCaptureSource scs = new ScreenCaptureSource(cfg, enc.getInputSurface(), controlListener);
            videoSource = scs;
            scs.start();
            int s = scs.getState();
            ok = s == STATE_STARTING || s == STATE_RECORDING;
        }
        return ok;
    }

    private boolean startVideoPipeline()
    {
        boolean ok = false;
        if (config.videoEnabled)
        {
            // The recorder is tried only after the encoder starts, because the recorder needs the
            // encoder's input surface.
            if (startVideoEncoder() && startVideoRecorder())
                ok = true;
        }
        return ok;
    }


    // === Private ===
    private boolean isConfigValid()
    {
        // Validate options before creating components.
        RecordingConfig cfg = config;
        // At least one of audio or video must be enabled. Audio-only sessions accept file formats
        // 0, 2, 3 and 31, and format 3 needs 8000 or 16000 Hz with one channel.
        boolean valid = cfg.audioEnabled || cfg.videoEnabled;
        // Video sessions skip the file-format check, since isMp4Output makes them write MP4.
        if (valid && !cfg.videoEnabled)
        {
            // Validate audio format
            int n = cfg.fileFormat;
            if (n == 0 || n == 2 || n == 3 || n == 31)
            {
                if (n == 3 && cfg.sampleRate != 8000 && cfg.sampleRate != 16000)  // Validate AMR samplerate
                    valid &= false;
                else
                {
                    if (n == 3 && cfg.channelCount != 1)  // AMR is only support monoral
                        valid &= false;
                }
            }
            else
                valid &= false;
        }

        // Validate audio channel count
        if (valid && cfg.audioEnabled)
        {
            if (cfg.channelCount != 1 && cfg.channelCount != 2)
                valid &= false;
        }

        // Validate output
        if (valid)
        {
            // An output descriptor is always required. Before API 26, MP4 output also
            // needs outputName.
            if (cfg.outputDescriptor == null)
                valid &= false;
            else if (cfg.isMp4Output() && cfg.outputName == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                valid &= false;
        }
        return valid;
    }

    /**
     * Schedules a message on the recording thread after ms milliseconds. Any exception is
     * swallowed and the message is lost, including the NullPointerException raised before start()
     * creates the handler.
     */
    private void postMessage(int what, long ms)
    {
        try {
            handler.sendEmptyMessageDelayed(what, ms);
        } catch (Exception ignored) {}
    }

    /**
     * Runs the whole state machine on the session's HandlerThread, so components are created and
     * released there. The listener objects below only read those fields and post messages back.
     */
    private class RecordHandler extends Handler
    {
        RecordHandler(Looper looper)
        {
          super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message except the frequent audio poll is appended to statusLog as its number.
            // This gives the trace that is logged with the final error code.
            if (msg.what != MSG_POLL_AUDIO)
            {
                if (statusLog.length() > 0)
                    statusLog.append(' ');
                statusLog.append(msg.what);
            }
            // Audio priority is re-applied on every message. For mode 2 with the priority setting
            // on, the process flag is also re-applied.
            BBBaseFunc.setAudioPriority();
            if (AppSettings.isNeedChangeProcessPriority() && mode == 2)
                RootServiceBridge.setProcessFlag(0);
            switch (msg.what)
            {
            case MSG_START:
                // Each startup and retry step checks stopRequested, so a stop() call cancels the
                // chain at its next message.
                if (stopRequested)
                    break;

                // errorCode is cleared here, so an error restart begins with a clean code.
                // statusLog keeps the old code in parentheses.
                state = STATE_RECORDING;
                errorCode = 0;
                // With MP4 output and no audio format stored yet, a test-pattern pipeline is
                // started just to make the encoder report its output format. That report arrives
                // through onFormatChanged as MSG_AUDIO_FORMAT_READY. When the format is already
                // known, as after an error restart, probing is skipped.
                if (audioFormat == null && config.audioEnabled && config.isMp4Output())
                {
                    // Probe the audio encoder's output format first
                    if (!startAudioPipeline(true))
                    {
                        // A failed probe records code 11 and stops the session instead of going
                        // through MSG_ERROR_RESTART.
                        if (errorCode == 0)
                            errorCode = 11;
                        postMessage(MSG_STOP_REQUEST, 0);
                    }
                }
                else
                    postMessage(MSG_AUDIO_FORMAT_READY, 0);
                break;

            case MSG_AUDIO_FORMAT_READY:
                if (stopRequested)
                    break;

                // As with audio, a live video pipeline is started only to learn the encoder's
                // output format; videoEncoderListener.onFormatChanged then posts
                // MSG_FORMATS_PROBED. A failed video start leads to MSG_ERROR_RESTART rather than
                // a stop.
                if (videoFormat == null && config.videoEnabled)
                {
                    if (!startVideoPipeline())
                    {
                        if (errorCode == 0)
                            errorCode = 21;
                        postMessage(MSG_ERROR_RESTART, 0);
                    }
                }
                else
                    postMessage(MSG_FORMATS_PROBED, 0);
                break;

            case MSG_VIDEO_STOPPED:
                if (stopRequested)
                    break;

                // A video source that stops on its own ends the whole session with code 31 instead
                // of retrying.
                if (errorCode == 0)
                    errorCode = 31;
                postMessage(MSG_STOP_REQUEST, 0);
                break;

            case MSG_FORMATS_PROBED:
                if (stopRequested)
                    break;

                // Release the probing stages before starting the real ones
                stopStages(true, true, false);
                int nDelayMs = 0;
                // lastTickMs equals startTimeMs only before the first MSG_RECORDING_STARTED. So
                // only the first start of a video session waits videoDelaySeconds * 1000 ms before
                // starting the stages. For example, 5 gives a 5000 ms delay.
                if (config.videoEnabled && lastTickMs == startTimeMs)
                    nDelayMs = config.videoDelaySeconds * 1000;
                postMessage(MSG_START_STAGES, nDelayMs);
                break;

            case MSG_START_STAGES:
                if (stopRequested)
                    break;

                // Start the components
                boolean stopNow = false;
                // An audio failure records 61 and the step continues. Because errorCode is now
                // non-zero, video, the time base and muxing are all skipped, and the step ends in
                // MSG_ERROR_RESTART.
                if (!stopRequested && config.audioEnabled && !startAudioPipeline(false))
                {
                    if (errorCode == 0)
                        errorCode = 61;
                }
                if (!stopRequested && errorCode == 0 && config.videoEnabled && !startVideoPipeline())
                {
                    if (errorCode == 0)
                        errorCode = 62;
                }

                // baseTimeUs is fixed once per session from the earlier of the audio and video
                // source start times, and a missing source uses the current elapsed time instead.
                // For example, audio starting at 5,000,000 µs and video at 5,200,000 µs give a
                // base of 5,000,000. Error restarts keep the base, so later segments continue the
                // same timeline.
                if (!stopRequested && errorCode == 0 && baseTimeUs == 0)
                {
                    lastAudioPtsUs = 0;
                    lastVideoPtsUs = 0;
                    long t0 = MediaUtils.getElapsedMicros();
                    long t1 = MediaUtils.getElapsedMicros();
                    RecordingSource aSrc = audioSource;
                    RecordingSource vSrc = videoSource;
                    long aStart = aSrc != null ? aSrc.getStartTime() : t0;
                    long vStart = vSrc != null ? vSrc.getStartTime() : t1;
                    baseTimeUs = Math.min(aStart, vStart);
                }

                // Set up the muxer
                if (!stopRequested && errorCode == 0 && !startMuxing())
                {
                    // Only a muxing failure stops the session outright through stopNow. Audio or
                    // video start failures go to a restart.
                    errorCode = 63;
                    stopNow = true;
                }
                if (!stopRequested)
                {
                    if (errorCode == 0)
                        postMessage(MSG_RECORDING_STARTED, 0);
                    else if (stopNow)
                        postMessage(MSG_STOP_REQUEST, 0);
                    else
                        postMessage(MSG_ERROR_RESTART, 0);
                }
                break;

            case MSG_RECORDING_STARTED:
                if (stopRequested)
                    break;

                // lastTickMs equals startTimeMs only on the first successful start, so this branch
                // runs once per session. Setting lastTickMs also enables pause() and stops later
                // video starts from waiting videoDelaySeconds.
                if (lastTickMs == startTimeMs)
                {
                    lastTickMs = System.currentTimeMillis();
                    if (config.isMicCaptureNeeded())
                    {
                        // Both paths request 16-bit PCM at the input rate and channel count. API
                        // 29 and later configure it through RootServiceBridge, and earlier
                        // versions use the local MicCapture.
                        if (config.isAndroid10OrLater())
                            RootServiceBridge.configure(config.inputSampleRate, config.inputChannelCount, AudioFormat.ENCODING_PCM_16BIT, config.recordSource);
                        else
                            micCapture.start(config.inputSampleRate, config.inputChannelCount, AudioFormat.ENCODING_PCM_16BIT, config.recordSource);
                    }
                    // When audio is disabled, config.audioDevice must be non-null here.
                    if (!config.audioEnabled)
                        config.audioDevice.setRecording(false);
                    if (listener != null)
                        listener.onStarted(config);
                }
                else
                {
                    // Segment
                    if (listener != null)
                        listener.onSegmentStart(config);
                }
                break;

            case MSG_POLL_AUDIO:
                if (stopRequested)
                    break;

                // Drives SyncAudioEncoder below API 29. It polls again at once while isReady(0)
                // returns true, otherwise after 10 ms, and stops once the encoder leaves
                // STATE_RECORDING or a stop is requested.
                AudioEncoder pollEnc = audioEncoder;
                if (pollEnc != null && pollEnc.getState() == STATE_RECORDING)
                {
                    if (pollEnc.isReady(0))
                        postMessage(MSG_POLL_AUDIO, 0);
                    else
                        postMessage(MSG_POLL_AUDIO, 10);
                }
                break;

            case MSG_AUDIO_RETRY:
                if (stopRequested)
                    break;

                if ((state == STATE_RECORDING || state == STATE_PAUSED) && config.audioEnabled)
                {
                    if (listener != null)
                        listener.onAudioStopped(config);
                    if (!startAudioPipeline(false))
                        postMessage(MSG_AUDIO_RETRY, 500);
                    else if (listener != null)
                        listener.onAudioResumed(config);
                }
                break;

            case MSG_AUDIO_RECORDER_RETRY:
                if (stopRequested)
                    break;

                // Posted by pcmListener.onEvent outside stopping. Only the source is replaced; the
                // running encoder reads the new one because onFillInput reads audioSource on every
                // call. Failed restarts retry every 500 ms.
                if ((state == STATE_RECORDING || state == STATE_PAUSED) && config.audioEnabled)
                {
                    if (listener != null)
                        listener.onAudioStopped(config);
                    if (!startAudioRecorder(false))
                        postMessage(MSG_AUDIO_RECORDER_RETRY, 500);
                    else if (listener != null)
                        listener.onAudioResumed(config);
                }
                break;

            case MSG_AUDIO_ENCODER_RETRY:
                if (stopRequested)
                    break;

                // Posted by the encoder's onError. Only the encoder is rebuilt, and only while the
                // source is still recording or stopping, retrying every 500 ms. No listener
                // callbacks are sent for this case.
                if (state == STATE_RECORDING || state == STATE_PAUSED)
                {
                    RecordingSource recorder = audioSource;
                    if (recorder != null && (recorder.getState() == STATE_RECORDING || recorder.getState() == STATE_STOPPING)
                            && config.isAudioEncoded() && !startAudioEncoder())
                        postMessage(MSG_AUDIO_ENCODER_RETRY, 500);
                }
                break;

            case MSG_VIDEO_RETRY:
                if (stopRequested)
                    break;

                // Video source and encoder errors both arrive here. startVideoPipeline replaces
                // both stages and is retried every 500 ms, and the new timestamps are still
                // rebased against the session's baseTimeUs.
                if ((state == STATE_RECORDING || state == STATE_PAUSED) && config.videoEnabled)
                {
                    if (listener != null)
                        listener.onVideoStopped(config);
                    if (!startVideoPipeline())
                        postMessage(MSG_VIDEO_RETRY, 500);
                    else if (listener != null)
                        listener.onVideoResumed(config);
                }
                break;

            case MSG_ERROR_RESTART:
                if (stopRequested)
                    break;

                // Tears down audio and video but keeps the muxer or writer open, then reruns
                // MSG_START after 500 ms. Known formats skip probing, and startMuxing finds the
                // output still recording.
                if (state == STATE_RECORDING || state == STATE_PAUSED)
                {
                    if (errorCode != 0)
                        statusLog.append('(').append(errorCode).append(')');
                    stopStages(true, true, false);
                    if (listener != null)
                        listener.onSegmentEnd(config);
                    postMessage(MSG_START, 500);
                }
                break;

            case MSG_STOP_REQUEST:
                // Runs even when stopRequested is set, because internal failures post it directly.
                // stopTimeUs becomes the media-time cutoff: data callbacks drop any buffer whose
                // raw timestamp is at or past it.
                if (state != STATE_STOPPED && state != STATE_STOPPING)
                {
                    state = STATE_STOPPING;
                    stopTimeUs = MediaUtils.getElapsedMicros();
                    stopTimeMs = System.currentTimeMillis();
                    if (AppSettings.isNeedChangeProcessPriority() && mode == 2)
                        RootServiceBridge.setProcessFlag(-1);
                    if (config.isMicCaptureNeeded())
                    {
                        if (config.isAndroid10OrLater())
                            RootServiceBridge.resetRemote();
                        else
                            micCapture.release();
                    }
                    RecordingSource source = audioSource;
                    // With no error and a recording AudioStreamSource, the stream is suspended and
                    // video is released at once. The audio source and encoder keep running until
                    // MSG_STOP_WAIT or a source event ends them. In every other case the stop goes
                    // straight to MSG_STOP_FINAL.
                    if (errorCode == 0 && source instanceof AudioStreamSource && source.getState() == STATE_RECORDING)
                    {
                        ((AudioStreamSource) source).suspend();
                        stopStages(false, true, false);
                        postMessage(MSG_STOP_WAIT, 500); // Give the audio stream time to stop
                    }
                    else
                        postMessage(MSG_STOP_FINAL, 0);
                }
                break;

            case MSG_STOP_WAIT:
                if (state != STATE_STOPPED)
                {
                    RecordingSource aRec = audioSource;
                    RecordingSource aEnc = audioEncoder;
                    // The wait ends when the source is gone or no longer stopping, or after
                    // STOPPING_TIMEOUT (20000 ms from stopTimeMs), checked every 500 ms. The
                    // encoder check can also end it, but only when audio is encoded on API 29 or
                    // later and the encoder is null or not recording.
                    boolean rDone = aRec != null && aRec.getState() == STATE_STOPPING ? false: true;
                    boolean eDone = needsSeparateAudioPath() || (aEnc != null && aEnc.getState() == STATE_RECORDING) ? false: true;
                    if (rDone || eDone || System.currentTimeMillis() - stopTimeMs >= STOPPING_TIMEOUT)
                        postMessage(MSG_STOP_FINAL, 0);
                    else
                        postMessage(MSG_STOP_WAIT, 500);
                }
                break;

            case MSG_STOP_FINAL:
                if (state != STATE_STOPPED)
                {
                    // Releases every stage including the output, then reports onFinished. The
                    // looper quits even when the state was already stopped, which ends the
                    // HandlerThread created by start().
                    stopStages(true, true, true);
                    state = STATE_STOPPED;
                    if (listener != null)
                    {
                        listener.onFinished(
                                startTimeMs,
                                lastTickMs,
                                stopTimeMs,
                                getDurationSeconds(),
                                config);
                    }
                    // Combines the final error code with statusLog, the trace of message numbers
                    // and event codes.
                    EventTags.logEvent("ErrCode2=" + errorCode + " (" + statusLog.toString() + ")");
                }
                handler.getLooper().quitSafely();
                break;
            }
        }
    }

    // === Variables ===
    private static final int STOPPING_TIMEOUT = 20 * 1000;

    // Messages
    private static final int MSG_START = 1;
    /**
     * The startup chain runs START, AUDIO_FORMAT_READY, FORMATS_PROBED, START_STAGES and
     * RECORDING_STARTED in that order. Each message is posted by the previous step or by an
     * encoder format callback.
     */
    private static final int MSG_AUDIO_FORMAT_READY = 2;
    private static final int MSG_VIDEO_STOPPED = 3;
    private static final int MSG_VIDEO_STARTED = 4;
    private static final int MSG_FORMATS_PROBED = 5;
    private static final int MSG_START_STAGES = 6;
    private static final int MSG_RECORDING_STARTED = 7;

    private static final int MSG_POLL_AUDIO = 11;

    /**
     * Recovery messages: the retry messages reschedule themselves every 500 ms until their stage
     * starts, and MSG_ERROR_RESTART reruns the chain from MSG_START.
     */
    private static final int MSG_AUDIO_RETRY = 21;
    private static final int MSG_AUDIO_RECORDER_RETRY = 22;
    private static final int MSG_AUDIO_ENCODER_RETRY = 23;
    private static final int MSG_VIDEO_RETRY = 24;
    private static final int MSG_ERROR_RESTART = 25;

    /**
     * Shutdown messages, which are handled even after stopRequested is set.
     */
    private static final int MSG_STOP_REQUEST = 31;
    private static final int MSG_STOP_WAIT = 32;
    private static final int MSG_STOP_FINAL = 33;

    private final RecordingConfig config;
    private final RecordingListener listener;
    /**
     * Encoder output formats learned while probing. Once set they are never cleared by the
     * session, so they survive error restarts and are what startMuxing passes to Mp4Muxer.
     */
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    /**
     * Component fields are replaced or nulled on the recording thread while callbacks read them.
     * The callbacks copy them into locals before use.
     */
    private PcmSource audioSource;
    private AudioEncoder audioEncoder;
    private AudioWriter audioWriter;
    private VideoEncoder videoEncoder;
    private EncoderControl videoSource;
    private SampleWriter muxer;
    private final MicCapture micCapture;
    /**
     * Value passed to start(). Only mode 2, together with the priority setting, changes the
     * process flag.
     */
    private int mode;
    private volatile int state;     // 1 idle, 2 starting, 3 running, 4 stopping, 5 paused

    private volatile long startTimeMs;   // Wall Clock
    private volatile long lastTickMs;    // Wall Clock, set when the first segment started
    private volatile long stopTimeMs;
    /**
     * Elapsed-time origin subtracted from every source and encoder timestamp. 0 means it is not
     * fixed yet, and the output callbacks drop data until it is set.
     */
    private volatile long baseTimeUs;
    private volatile long stopTimeUs;   // Media Time, Final only
    /**
     * Last written timestamps after rebasing. Older data is dropped so each track never goes
     * backwards, and the larger of the two gives getDurationSeconds().
     */
    private volatile long lastAudioPtsUs;
    private volatile long lastVideoPtsUs;
    /**
     * 0 means no error. The handler steps set 11, 21, 31, 61, 62 or 63, and the value is logged
     * when the session finishes.
     */
    private int errorCode = 0;
    private final StringBuilder statusLog = new StringBuilder(128);
    /**
     * Set by stop() before it posts MSG_STOP_REQUEST, so queued startup and retry messages do
     * nothing.
     */
    private volatile boolean stopRequested;

    // For Pause and Resume
    private volatile long pausedDurationUs;
    /**
     * pausedDurationUs totals all completed pauses and is subtracted from every later timestamp.
     * pauseStartUs holds the start of the current pause, or 0.
     */
    private volatile long pauseStartUs;

    // Threading
    private Handler handler = null;
    /**
     * Reused copy buffer for encoded audio sent to a writer rather than the muxer. It only grows,
     * up to the largest codec buffer capacity seen.
     */
    private byte[] scratchBuffer = null;

    private final PcmSource.PcmListener pcmListener = new PcmSource.PcmListener()
    {
        @Override
        public void onEvent(int errCode)
        {
            // During stop, a source event finishes the stop at once. At any other time it restarts
            // the source alone and adds an AS code to statusLog.
            if (state == STATE_STOPPING)
            {
                statusLog.append(" AS0");
                postMessage(MSG_STOP_FINAL, 0);
            }
            else
            {
                statusLog.append(" AS").append(errCode);
                postMessage(MSG_AUDIO_RECORDER_RETRY, 0);
            }
        }

        @Override
        public void onData(byte[] payload, int len, long pts)
        {
            // In encoded sessions, every buffer with a positive timestamp goes to the encoder with
            // its raw pts, and the encoder's output callback handles timing. Raw PCM is rebased
            // here and written only once baseTimeUs is fixed.
            if (audioSource != null && len > 0 && pts > 0)
            {
                if (config.isAudioEncoded())
                {
                    AudioEncoder enc = audioEncoder;
                    if (enc != null)
                        enc.writeSamples(payload, len, pts);
                }
                else if (baseTimeUs > 0)
                {
                    if (stopTimeUs == 0 || stopTimeUs > pts)
                    {
                        // Example: raw pts 10,000,000 µs with a base of 1,000,000 and 2,000,000 µs
                        // paused gives 7,000,000. Samples arriving while paused are discarded, so
                        // the pause leaves no gap.
                        pts -= baseTimeUs;
                        if (state != STATE_PAUSED)
                        {
                            pts -= pausedDurationUs;
                            if (pts < lastAudioPtsUs)
                                return;
                            lastAudioPtsUs = pts;

                            AudioWriter writer = audioWriter;
                            if (writer != null)
                                writer.write(payload, len);
                        }
                    }
                }
            }
        }
    };

    private final AudioEncoder.AudioEncoderListener audioEncoderListener = new AudioEncoder.AudioEncoderListener()
    {
        // The encoder pulls input by asking for a packet to be filled from whichever source is
        // current. A source replaced by MSG_AUDIO_RECORDER_RETRY is therefore picked up without
        // touching the encoder.
        @Override
        public void onFillInput(PacketStream.Packet buf)
        {
            PcmSource src = audioSource;
            if (src != null && src.getState() != STATE_STOPPED)
                src.read(buf);
        }

        @Override
        public void onError(int errCode)
        {
            statusLog.append(" AE").append(errCode);
            postMessage(MSG_AUDIO_ENCODER_RETRY, 0);
        }

        @Override
        public void onFormatChanged(MediaFormat format)
        {
            // Only the first format is kept, so this advances the startup chain once, during
            // probing. Later encoders, including the real one, do not post MSG_AUDIO_FORMAT_READY
            // again.
            if (audioFormat == null)
            {
                audioFormat = format;
                postMessage(MSG_AUDIO_FORMAT_READY, 0);
            }
        }

        @Override
        public void onOutputData(ByteBuffer buf, MediaCodec.BufferInfo info)
        {
            if (audioSource != null && baseTimeUs > 0)
            {
                // Uses the same cutoff, rebasing and ordering rules as the raw PCM path. Output
                // goes to the muxer when one exists; otherwise it is copied into scratchBuffer for
                // the writer, which takes an array.
                if ((stopTimeUs == 0 || stopTimeUs > info.presentationTimeUs) && info.size > 0)
                {
                    long pts = info.presentationTimeUs;
                    if (pts > 0)
                    {
                        pts -= baseTimeUs;
                        // info is changed in place, so the muxer receives the rebased time.
                        info.presentationTimeUs = pts;
                        if (state != STATE_PAUSED)
                        {
                            // For pause/resume: adjust timestamp subtracting paused duration.
                            pts -= pausedDurationUs;
                            info.presentationTimeUs = pts;
                            if (pts < lastAudioPtsUs)
                                return;
                            lastAudioPtsUs = pts;

                            AudioWriter writer = audioWriter;
                            SampleWriter mux = muxer;
                            if (mux != null)
                                mux.writeAudioSample(buf, info);
                            else if (writer != null)
                            {
                                // The copy takes remaining() bytes, which fit because the array is
                                // at least capacity() long.
                                int capacity = buf.capacity();
                                int len = buf.remaining();
                                if (scratchBuffer == null || scratchBuffer.length < capacity)
                                {
                                    scratchBuffer = new byte[capacity];
                                }
                                buf.get(scratchBuffer, 0, len);
                                writer.write(scratchBuffer, len);
                            }
                        }
                    }
                }
            }
        }
    };

    private final EncoderControl.ControlListener controlListener = new EncoderControl.ControlListener()
    {
        @Override
        public void onStarted()
        {
            // Gives the encoder the capture's start time as its presentation offset, then notifies
            // the handler.
            EncoderControl src = videoSource;
            VideoEncoder enc = videoEncoder;
            if (src != null && enc != null)
                enc.setPresentationOffset(src.getStartTime());
            postMessage(MSG_VIDEO_STARTED, 0);
        }

        @Override
        public void onStopped()
        {
            postMessage(MSG_VIDEO_STOPPED, 0);
        }

        @Override
        public void onError(int errCode)
        {
            statusLog.append(" VS").append(errCode);
            postMessage(MSG_VIDEO_RETRY, 0);
        }
    };

    private final VideoEncoder.VideoEncoderListener videoEncoderListener = new VideoEncoder.VideoEncoderListener()
    {
        @Override
        public void onFormatChanged(MediaFormat format)
        {
            // The first video format ends probing. This post and the no-probe branch of
            // MSG_AUDIO_FORMAT_READY are the only sources of MSG_FORMATS_PROBED.
            if (videoFormat == null)
            {
                videoFormat = format;
                postMessage(MSG_FORMATS_PROBED, 0);
            }
        }

        @Override
        public void onOutputData(ByteBuffer buf, MediaCodec.BufferInfo info)
        {
            // Applies the same rebasing as audio, checked against lastVideoPtsUs. Video is written
            // only to the muxer.
            if (videoSource != null && baseTimeUs > 0)
            {
                if ((stopTimeUs == 0 || stopTimeUs > info.presentationTimeUs) && info.size > 0)
                {
                    long pts = info.presentationTimeUs;
                    if (pts > 0)
                    {
                        pts -= baseTimeUs;
                        info.presentationTimeUs = pts;
                        if (state != STATE_PAUSED)
                        {
                            pts -= pausedDurationUs;
                            info.presentationTimeUs = pts;
                            if (pts < lastVideoPtsUs)
                                return;
                            lastVideoPtsUs = pts;

                            SampleWriter mux = muxer;
                            if (mux != null)
                                mux.writeVideoSample(buf, info);
                        }
                    }
                }
            }
        }

        @Override
        public void onError(int errCode)
        {
            // Encoder and capture errors both go to MSG_VIDEO_RETRY, tagged VE or VS in statusLog.
            statusLog.append(" VE").append(errCode);
            postMessage(MSG_VIDEO_RETRY, 0);
        }
    };

    // === Public Functions ===
    public long getDurationSeconds()
    {
        // Returns the larger of the last audio and last video timestamps in seconds. For
        // example, 90,000,000 µs gives 90.
        return Math.max(lastAudioPtsUs, lastVideoPtsUs) / 1000000;
    }

    public int getState()
    {
        return state;
    }

    public synchronized void pause()
    {
        // Allowed only once the first segment has started, which is when lastTickMs moves past
        // startTimeMs. A second pause() keeps the first start time, because the state is no longer
        // recording. While paused, the data callbacks drop output.
        if (state == STATE_RECORDING && lastTickMs > startTimeMs)
        {
            pauseStartUs = MediaUtils.getElapsedMicros();
            state = STATE_PAUSED;
            if (listener != null)
                listener.onPaused(config);
        }
    }

    public synchronized void resume()
    {
        if (state == STATE_PAUSED)
        {
            // Example: pausing at 5,000,000 µs and resuming at 8,000,000 µs adds 3,000,000 µs,
            // which shifts every later timestamp back by that amount.
            if (pauseStartUs > 0)
            {
                long now = MediaUtils.getElapsedMicros();
                pausedDurationUs += now - pauseStartUs;
                pauseStartUs = 0;
            }
            state = STATE_RECORDING;
            if (listener != null)
                listener.onResumed(config);
        }
    }

    public void setAudioMuted(boolean muted)
    {
        // Affects only the source present at call time. startAudioRecorder does not pass this
        // setting to a source created later.
        PacketStream src = audioSource;
        if (src != null)
        {
            src.setSilenced(muted);
        }
    }

    /**
     * Returns false with code 10 for an invalid config, or 20 when the session is not stopped.
     * Otherwise it resets timing and error state, reports onPrepared, starts a thread and posts
     * MSG_START, so true only means startup was scheduled.
     */
    public synchronized boolean start(int mode)
    {
        EventTags.logEventWildcard("BBMR_START");
        config.logSettings();
        boolean ok = true;
        int errCode = 0;
        if (!isConfigValid())
        {
            errCode = 10;
            ok = false;
        }
        else if (state != STATE_STOPPED)
        {
            errCode = 20;
            ok = false;
        }
        else
        {
            state = STATE_STARTING;
            this.mode = mode;
            this.startTimeMs = System.currentTimeMillis();
            this.lastTickMs = startTimeMs;    // mSec
            this.stopTimeMs = 0;
            baseTimeUs = 0;
            stopTimeUs = 0;
            pausedDurationUs = 0;
            pauseStartUs = 0;
            stopRequested = false;
            errorCode = 0;
            statusLog.setLength(0);
            BBJni.M0(-16);

            if (listener != null)
            {
                listener.onPrepared(config);
            }

            // A new thread and handler are created on each successful start, and MSG_STOP_FINAL
            // quits that looper.
            HandlerThread thread = new HandlerThread("BBRecThread", 2);
            thread.start();
            handler = new RecordHandler(thread.getLooper());
            postMessage(MSG_START, 0);
        }
        // End of Validation
        EventTags.logEvent("ErrCode1=" + errCode);
        EventTags.logEventMarked("BBMR_START");
        return ok;
    }

    /**
     * Only sets the flag and posts MSG_STOP_REQUEST; teardown runs later on the recording thread
     * and ends with onFinished. Before start() the post is lost, because no handler exists yet.
     */
    public synchronized void stop()
    {
        EventTags.logEventWildcard("BBMR_STOP");
        stopRequested = true;
        postMessage(MSG_STOP_REQUEST, 0);
        EventTags.logEventMarked("BBMR_STOP");
    }

    // === Private ===
    private void stopStages(boolean releaseAudio, boolean releaseVideo, boolean releaseMuxer)
    {
        // Release Audio Recorder and the Encoder
        if (releaseAudio)
        {
            // Sources are stopped before their encoders. Each field is nulled so data callbacks,
            // which test audioSource or videoSource, drop late output.
            RecordingSource rec = audioSource;
            RecordingSource enc = audioEncoder;
            if (rec != null)
            {
                rec.stop();
                audioSource = null;
            }
            if (enc != null)
            {
                enc.stop();
                audioEncoder = null;
            }
        }

        // Release ScreenCaptureSource and VideoEncoder
        if (releaseVideo)
        {
            RecordingSource rec = videoSource;
            VideoEncoder enc = videoEncoder;
            if (rec != null)
            {
                rec.stop();
                videoSource = null;
            }
            if (enc != null)
            {
                enc.stop();
                videoEncoder = null;
            }
        }

        // Release Muxer
        if (releaseMuxer)
        {
            // The writer and muxer are released only by MSG_STOP_FINAL, the only caller that
            // passes true here.
            RecordingSource writer = audioWriter;
            RecordingSource mux = muxer;
            if (writer != null)
            {
                writer.stop();
                audioWriter = null;
            }
            if (mux != null)
            {
                mux.stop();
                muxer = null;
            }
        }
    }
}
