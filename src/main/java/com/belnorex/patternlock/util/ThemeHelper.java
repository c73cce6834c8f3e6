/*
 * Turns the stored theme preference into a style resource and sets it on an activity.
 */
package com.belnorex.patternlock.util;

import android.app.Activity;
import android.content.Context;

import norvania.rarzip7ziptar.R;

public class ThemeHelper {

    private static final int[] themes = {
            R.style.AppTheme
    };

    public static int getThemeResource(Context context) {
        // The stored value is parsed as an index string, defaulting to "0", and then used directly
        // against the table.
        int index = Integer.valueOf(PreferenceStore.getString("pref_key_theme", "0", context));
        return themes[index];
    }

    public static void applyTheme(Activity appCompatActivity) {
        appCompatActivity.setTheme(getThemeResource(appCompatActivity));
    }
}
