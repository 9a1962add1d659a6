package com.zenrilin.voiprecorder;

import com.zenrilin.base.AppContext;

/**
 * Initialises the native library once (through NativeInit) and tells whether its recording
 * module is usable: the library has to pass its own check and the root-side server has to answer.
 */
public class NativeLibLoader {
    private static final int STATE_NONE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_NOT_LICENSED = 2;
    private static final int STATE_UNSUPPORTED = 3;
    private static boolean initialized;
    private static int state = STATE_NONE;

    public static synchronized void initNative() {
        if (!initialized) {
            NativeInit.initNative(AppContext.getContext());
            initialized = true;
        }
        int serverVersion = BBJni.i()[0];
        if (!BBJni.E()) {
            state = STATE_NOT_LICENSED;
        } else if (serverVersion < 0) {
            state = STATE_UNSUPPORTED;
        } else if (serverVersion > 0) {
            state = STATE_READY;
        } else {
            state = STATE_NONE;
        }
    }

    public static synchronized void reinitialize() {
        initialized = false;
        initNative();
    }

    public static synchronized boolean isReady() {
        return state == STATE_READY;
    }

    public static synchronized boolean isNotLicensed() {
        return state == STATE_NOT_LICENSED;
    }

    public static synchronized boolean isUnsupported() {
        return state == STATE_UNSUPPORTED;
    }
}
