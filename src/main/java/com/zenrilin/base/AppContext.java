package com.zenrilin.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The application base: holds the app context (wrapped in the selected language) and what hangs
 * off it, for code that runs where no other context is at hand.
 */
public class AppContext extends Application {
    private static Context context;
    private static Handler handler;
    private static Locale locale;

    /**
     * Stores the base context wrapped in the language. With replace false, a context already
     * stored is kept.
     */
    public static synchronized void initialize(Context base, boolean replace, String lang) {
        if (replace || context == null) {
            setLanguage(base, lang);
            context = LocaleContextWrapper.wrap(base, lang);
        }
    }

    public static void initContext(Context ctx, String lang) {
        initialize(ctx.getApplicationContext(), false, lang);
    }

    public static void setLanguage(Context ctx, String lang) {
        locale = LocaleContextWrapper.toLocale(lang, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on the application itself is the context: its base carries the language.
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static SharedPreferences getPreferences() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static DisplayMetrics getMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    public static boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The language chosen in the app, the device's when none is. */
    public static Locale getLocale() {
        return locale != null ? locale : getCurrentLocale();
    }

    /** The device's language, whatever the app shows. */
    public static Locale getCurrentLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }
}
