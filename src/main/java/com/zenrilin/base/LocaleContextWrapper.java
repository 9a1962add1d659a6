package com.zenrilin.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/** A context whose configuration carries a chosen language. */
public class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base, String langCode) {
        Locale locale = toLocale(langCode, false);
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        return new LocaleContextWrapper(base.createConfigurationContext(config));
    }

    /**
     * Parses a code as resource folders name them: "en", "zh-rCN", "pt-rBR", "iw". An empty code
     * gives the default locale when orDefault is set, else null.
     */
    public static Locale toLocale(String code, boolean orDefault) {
        if (code == null || code.trim().length() == 0) {
            return orDefault ? Locale.getDefault() : null;
        }
        String[] parts = code.trim().split("[-_]r?", 2);
        if (parts.length == 2 && parts[1].length() > 0) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }
}
