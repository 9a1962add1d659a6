package com.zenrilin.voiprecorder;

import android.content.Context;
import android.os.IBinder;

import com.zenrilin.base.ShellUtils;

import java.util.ArrayList;

/**
 * Client of the root-side service (contract IRootService). connect starts that service through
 * su; until it answers, every call falls on NullRootService.
 */
public class RootServiceBridge {
    private static final IRootService NULL_SERVICE = new IRootService.NullRootService();
    private static volatile IRootService service = NULL_SERVICE;
    private static volatile boolean connecting;
    private static volatile int lastResult;

    public static boolean connect(Context context, boolean asRoot) {
        synchronized (RootServiceBridge.class) {
            if (isConnected()) {
                return true;
            }
            connecting = true;
        }
        try {
            String command = "app_process -Djava.class.path=" + context.getApplicationInfo().sourceDir
                    + " /system/bin " + context.getPackageName() + ".RootServer";
            ArrayList<String> output = new ArrayList<>();
            lastResult = ShellUtils.runSingleCommand(asRoot, command, output, 10);
            return lastResult == 0 && isConnected();
        } finally {
            connecting = false;
        }
    }

    private static boolean isConnected() {
        IBinder binder = service.asBinder();
        return binder != null && binder.isBinderAlive();
    }

    public static boolean isConnecting() {
        return connecting;
    }

    public static String describe() {
        int version = 0;
        try {
            version = service.getVersion();
        } catch (Exception ignored) {
        }
        return "connected=" + isConnected() + " connecting=" + connecting + " start=" + lastResult + " version=" + version;
    }

    public static void stopRemoteService(Context context) {
        try {
            service.stop();
        } catch (Exception ignored) {
        }
        service = NULL_SERVICE;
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
