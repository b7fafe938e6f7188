// Stand-in for the unserved MultiLanguages library (com.hjq.language): keeps the app's chosen
// locale in SharedPreferences and applies it to the contexts it attaches.
package com.hjq.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public final class MultiLanguages {
    private static final String PREFS = "multi_languages";
    private static final String KEY = "app_language";

    private MultiLanguages() {
    }

    /** Returns a context whose resources use the chosen locale (the base itself when none). */
    public static Context attach(Context base) {
        Locale locale = getAppLanguage(base);
        if (locale == null) return base;
        Locale.setDefault(locale);
        Context app = base.getApplicationContext();
        if (app != null) apply(app.getResources(), locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(config);
    }

    public static void setAppLanguage(Context context, Locale locale) {
        prefs(context).edit().putString(KEY, locale.toLanguageTag()).commit();
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
    }

    public static void clearAppLanguage(Context context) {
        prefs(context).edit().remove(KEY).commit();
        Locale system = getSystemLanguage();
        Locale.setDefault(system);
        apply(context.getResources(), system);
    }

    public static Locale getSystemLanguage() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    private static Locale getAppLanguage(Context context) {
        String tag = prefs(context).getString(KEY, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocales(new LocaleList(locale));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
