/*
 * Stand-in for Crashlytics (the old Fabric SDK, not served): logs the exception locally.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable t) {
        Log.e("Crashlytics", "logged exception", t);
    }
}
