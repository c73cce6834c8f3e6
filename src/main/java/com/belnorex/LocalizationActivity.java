/*
 * Activity base that hands locale work to a LocaleManager: it registers itself as listener and
 * passes the saved state to the manager before the superclass onCreate, then asks for a locale
 * refresh on each resume.
 */
package com.belnorex;

import android.os.Bundle;

public class LocalizationActivity extends BaseActivity implements LocaleListener {
    private LocaleManager localeDelegate = new LocaleManager(this);

    public final void setLocale(String locale) {
        localeDelegate.setLanguage(locale);
    }

    @Override
    public void onLocaleChanging() {

    }

    @Override
    public void onLocaleChanged() {

    }

    @Override
    protected void onCreate(Bundle inState) {
        localeDelegate.addListener(this);
        localeDelegate.onActivityCreate(inState);
        super.onCreate(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        localeDelegate.scheduleLocaleRefresh();
    }
}
