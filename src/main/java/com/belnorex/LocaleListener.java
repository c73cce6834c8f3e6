/*
 * Callbacks that a LocaleManager sends before and after its activity changes language.
 */
package com.belnorex;

public interface LocaleListener {

    void onLocaleChanged();

    void onLocaleChanging();
}
