package com.zallalio.ttn.misc;

import android.content.Context;
import android.content.res.Configuration;

import com.zallalio.ttn.Settings.Prefs;

import java.util.Locale;

/** Wraps a context so that its resources use the app language (pref "language"; "cn" is Chinese). */
public class LocaleHelper {

    public static Context onAttach(Context base) {
        String language = Prefs.Read(base, "language");
        if (language.length() == 0) {
            return base;
        }
        Locale locale = language.equals("cn") ? new Locale("zh") : new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
