/*
 * Keeps the chosen language code in a private SharedPreferences file and mirrors it in a static
 * field. getLocale reads the stored code and falls back to the device language, and toLocale turns
 * a code into a Locale.
 */
package com.belnorex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Helpers for persisting and retrieving language preferences.
 */
public class LanguagePrefs {

    /**
     * Both fields are read once, when the class loads, so a later change of device language is not
     * seen until the process restarts; sCurrentLanguage changes only through saveLanguage.
     */
    private static String sDefaultLanguage = Locale.getDefault().getLanguage();
    private static String sCurrentLanguage = Locale.getDefault().getLanguage();

    public static String getDefaultLanguage() {
        return sDefaultLanguage;
    }

    public static String getCurrentLanguage() {
        return sCurrentLanguage;
    }

    public static Locale getLocale(Context context) {
        String langCode = loadSavedLanguage(context);
        return toLocale(langCode);
    }

    public static void saveLanguage(Context context, String langCode) {
        sCurrentLanguage = langCode;
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_language", langCode);
        // apply() writes to disk in the background, but later reads through the same preferences
        // see the new value at once.
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pref_language", Context.MODE_PRIVATE);
    }

    private static String loadSavedLanguage(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString("key_language", sDefaultLanguage);
    }

    public static Locale toLocale(String langCode) {
        return new Locale(langCode.toLowerCase(Locale.getDefault()));
    }
}
