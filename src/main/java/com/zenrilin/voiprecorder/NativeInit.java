/*
 * Native setup for the app is handed to BBJni.initialize().
 */
package com.zenrilin.voiprecorder;

import android.content.Context;

public class NativeInit {
    static public void initNative(Context context) {
        BBJni.initialize();
    }
}
