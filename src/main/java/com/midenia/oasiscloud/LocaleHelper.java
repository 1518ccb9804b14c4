package com.midenia.oasiscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * Sets to override the system's locale with the user selected App's locale
     *
     * @param context holding context
     * @return the context with modified locale
     */
    public static Context setLocale(Context context, String language) {
        // The choice is saved under SELECTED_LANGUAGE before resources are updated.
        persist(context, language);

        return updateResources(context, language);
    }

    /**
     * Persists the language selection to shared preference
     *
     * @param context  the context
     * @param language the language code
     */
    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        // apply() writes to disk in the background and does not report failure.
        editor.apply();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM-wide default locale, which affects formatting across the whole process.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Layout direction follows the locale: "ar", for example, gives right-to-left.
        configuration.setLayoutDirection(locale);

        // Callers must use the returned context for the new locale to apply.
        return context.createConfigurationContext(configuration);
    }
}
