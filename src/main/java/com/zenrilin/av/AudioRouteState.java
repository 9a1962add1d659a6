package com.zenrilin.av;

/**
 * What each recording type (the recording type setting) records and from where:
 * 1 microphone and system sound, 2 microphone only (voice), 3 system sound only,
 * 4 a call's own audio stream, 5 screen with audio, 6 screen only.
 */
public class AudioRouteState {
    public static final int MIC_AND_SYSTEM = 1;
    public static final int MIC_ONLY = 2;
    public static final int SYSTEM_ONLY = 3;
    public static final int CALL_STREAM = 4;
    public static final int SCREEN_AND_AUDIO = 5;
    public static final int SCREEN_ONLY = 6;

    public static boolean hasVideo(int type) {
        return type == SCREEN_AND_AUDIO || type == SCREEN_ONLY;
    }

    public static boolean hasAudio(int type) {
        return type != SCREEN_ONLY;
    }

    public static boolean isAudioRouted(int type) {
        return hasAudio(type);
    }

    /** The call's audio comes as a stream from the root-side server. */
    public static boolean isLiveRoute(int type) {
        return type == CALL_STREAM;
    }

    /** The microphone is opened for voice communication. */
    public static boolean isVoiceRoute(int type) {
        return type == MIC_ONLY || type == CALL_STREAM;
    }

    public static boolean isMicAndSystemSource(int type) {
        return type == MIC_AND_SYSTEM || type == CALL_STREAM;
    }

    public static boolean isMicOnlySource(int type) {
        return type == MIC_ONLY;
    }

    public static boolean isSystemOnlySource(int type) {
        return type == SYSTEM_ONLY;
    }

    public static boolean isAudioSourceFixed(int type) {
        return isMicAndSystemSource(type) || isMicOnlySource(type) || isSystemOnlySource(type);
    }

    public static boolean isPhoneMicUsage(int type) {
        return type == MIC_ONLY;
    }

    /** A call stream keeps the headset microphone open beside it. */
    public static boolean isHeadsetMicUsage(int type) {
        return type == CALL_STREAM;
    }

    public static boolean isMicrophoneUsageFixed(int type) {
        return isPhoneMicUsage(type) || isHeadsetMicUsage(type) || type == SYSTEM_ONLY;
    }
}
