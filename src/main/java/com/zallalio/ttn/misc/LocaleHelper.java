package com.zallalio.ttn.misc;

import android.content.Context;
import android.content.res.Configuration;

import com.zallalio.ttn.Settings.Prefs;

import java.util.Locale;

/**
 * Wraps an activity's base context in the app language kept in pref "language" ("" keeps the
 * device language; "cn" is stored for Chinese and maps to "zh"), as UtilityFunctions.setLang does.
 */
public class LocaleHelper {

    public static Context onAttach(Context base) {
        String language = Prefs.Read(base, "language");
        if (language.length() == 0) {
            return base;
        }
        Locale locale = new Locale(language.equals("cn") ? "zh" : language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
