/*
 * STAND-IN: the app's link to the root-side recording service (contract IRootService), which runs
 * as root on a phone and is not rebuilt here. No such service answers, so connect reports not
 * connected and every call falls on IRootService.NullRootService.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;

public class RootServiceBridge {
    private static final IRootService service = new IRootService.NullRootService();

    public static boolean connect(Context context, boolean asRoot) {
        return service.asBinder() != null;
    }

    public static boolean isConnecting() {
        return false;
    }

    public static String describe() {
        int version = 0;
        try {
            version = service.getVersion();
        } catch (Exception ignored) {
        }
        return "connected=" + (service.asBinder() != null) + " version=" + version;
    }

    public static void stopRemoteService(Context context) {
        try {
            service.stop();
        } catch (Exception ignored) {
        }
    }

    /** Asks the root-side service to hold the microphone open (Android 10 and up). */
    public static void configure(int sampleRate, int channels, int pcmEncoding, int audioSource) {
        try {
            service.setRange(sampleRate, channels, pcmEncoding, audioSource);
        } catch (Exception ignored) {
        }
    }

    public static void resetRemote() {
        try {
            service.reset();
        } catch (Exception ignored) {
        }
    }

    public static void setProcessFlag(int flag) {
        try {
            service.applySettings(flag, android.os.Process.myPid(), 0);
        } catch (Exception ignored) {
        }
    }
}
