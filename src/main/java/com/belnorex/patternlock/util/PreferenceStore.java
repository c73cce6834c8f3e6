/*
 * Static wrappers over the default shared preferences of a context. Each getter reads one typed
 * value and returns the given default when the key is absent. Each setter, and remove, opens a new
 * editor, changes one key and commits it with apply, which updates memory at once and writes to
 * disk in the background.
 */
package com.belnorex.patternlock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    public static String getString(String key, String defValue, Context context) {
        return getPreferences(context).getString(key, defValue);
    }

    public static int getInt(String key, int defValue, Context context) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getLong(String key, long defValue, Context context) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        getEditor(context).putString(key, value).apply();
    }

    public static void putInt(String key, int value, Context context) {
        getEditor(context).putInt(key, value).apply();
    }

    public static void putLong(String key, long value, Context context) {
        getEditor(context).putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value, Context context) {
        getEditor(context).putBoolean(key, value).apply();
    }

    public static void remove(String key, Context context) {
        getEditor(context).remove(key).apply();
    }

    /**
     * Each call returns a new editor, whose changes take effect only once the caller applies or
     * commits it.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * Every method here goes through this call, so all keys share the one default preferences
     * file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
