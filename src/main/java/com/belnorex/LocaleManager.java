/*
 * Changes an activity's language by setting its resources' locale and recreating it.
 * onActivityCreate must run on each creation: it applies the stored language and picks up an
 * intent flag left by setLanguage. scheduleLocaleRefresh then posts a check that recreates the
 * activity if the shared current language differs from the one it applied, and tells listeners
 * that the change has finished. Listeners hear onLocaleChanging before each recreation and
 * onLocaleChanged afterwards.
 */
package com.belnorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private final Activity activity;
    /**
     * True from a language-driven recreation until listeners get onLocaleChanged; set from the
     * intent flag or by refreshIfChanged.
     */
    private boolean recreating = false;

    /**
     * Language this activity last applied, compared with the shared current language to spot a
     * change made elsewhere.
     */
    private String languageCode = LanguagePrefs.getDefaultLanguage();

    private final List<LocaleListener> listeners = new ArrayList<>();

    public LocaleManager(Activity activity) {
        this.activity = activity;
    }

    private void finishLocaleChange() {
        if (recreating) {
            notifyLocaleChanged();
            recreating = false;
        }
    }

    private void consumeRecreateFlag() {
        if (activity.getIntent().getBooleanExtra("activity_locale_changed", false)) {
            recreating = true;
            activity.getIntent().removeExtra("activity_locale_changed");
        }
    }

    private void refreshIfChanged() {
        if (!isCurrentLanguage(languageCode)) {
            notifyLocaleChanging();
            recreating = true;
            launchBlankActivity();
            activity.recreate();
        }
    }

    private void restartWithLocale() {
        notifyLocaleChanging();
        // The flag rides in the intent, which the recreated instance receives again, so that
        // instance knows to notify listeners.
        activity.getIntent().putExtra("activity_locale_changed", true);

        launchBlankActivity();
        activity.recreate();
    }

    private void notifyLocaleChanged() {
        for (LocaleListener listener : listeners) {
            listener.onLocaleChanged();
        }
    }

    private void notifyLocaleChanging() {
        for (LocaleListener listener : listeners) {
            listener.onLocaleChanging();
        }
    }

    private void applyStoredLocale() {
        Locale locale = LanguagePrefs.getLocale(activity);
        applyLocale(locale);

        languageCode = locale.getLanguage();
        // Saving also sets the shared current language, so the first activity created brings it in
        // line with the stored value.
        LanguagePrefs.saveLanguage(activity, locale.getLanguage());
    }

    private boolean isCurrentLanguage(String langCode) {
        String curLang = LanguagePrefs.getCurrentLanguage();
        return langCode.equals(curLang);
    }

    public void addListener(LocaleListener listener) {
        listeners.add(listener);
    }

    private void launchBlankActivity() {
        Intent blankActivity = new Intent(activity, ExitActivity.class);
        activity.startActivity(blankActivity);
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        applyStoredLocale();
        consumeRecreateFlag();
    }

    public final void setLanguage(String langCode) {

        if (!isCurrentLanguage(langCode)) {
            LanguagePrefs.saveLanguage(activity, langCode);
            restartWithLocale();
        }
    }

    private void applyLocale(Locale locale) {
        updateResources(activity, locale);
    }

    @SuppressWarnings("deprecation")
    private void updateResources(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        context.getResources().updateConfiguration(configuration, displayMetrics);
    }

    public void scheduleLocaleRefresh() {
        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one, such as the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshIfChanged();
                finishLocaleChange();
            }
        });
    }
}
