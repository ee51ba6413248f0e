/*
 * Stores and applies the app's interface language. `getLocale` reads the saved language code from
 * `TinyDB` under the key "language". `load` pushes a code into the app's resource configuration so
 * later resource lookups use it. `getFlag` maps a code to a flag drawable.
 */
package com.renneza.guardproject.utility.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;

import java.util.Locale;

public class Language {
    /**
     * Code used when no language has been saved yet.
     */
    public final static String defaultLocale = "en";

    public static Locale getLocale(Context context) {
        try {
            return new Locale(new TinyDB(context).getString("language", defaultLocale));
        } catch (Exception ex) {
            return Locale.getDefault();
        }
    }

    public static void load(Context context, String language) {
        Locale locale = new Locale(language);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The older `locale` field is set and `setLocale` is also tried; a `NoSuchMethodError`
        // from platforms without it is swallowed.
        configuration.locale = locale;
        try {
            configuration.setLocale(locale);
        } catch (NoSuchMethodError ignored) {
        }
        // Strings fetched from these resources afterwards come in the new locale. Views already
        // showing text keep it until they are set again.
        resources.updateConfiguration(configuration, metrics);
        try {
            context.getApplicationContext().createConfigurationContext(configuration);
        } catch (NoSuchMethodError ignored) {
        }

    }

    public static int getFlag(String language) {
        switch (language) {
            case "cs":
                return R.drawable.vector_flag_czech;
            case "de":
                return R.drawable.vector_flag_germany;
            case "fr":
                return R.drawable.vector_flag_france;
            case "it":
                return R.drawable.vector_flag_italy;
            case "ru":
                return R.drawable.vector_flag_russia;
            case "sr":
                return R.drawable.vector_flag_serbia;
            // Any code not listed above, including "en", gets the USA flag.
            default:
                return R.drawable.vector_flag_usa;
        }
    }
}
