/*
 * Speaks a message to accessibility services on behalf of a view. On API 16 and later it hands the
 * message to the view's own announcement call. On older versions it builds a notification-state
 * event itself, carrying the view as source, its class and package names, its enabled state and
 * the message text.
 */
package com.belnorex.patternlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

class AccessibilityAnnouncer {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void announce(final View patternView, final CharSequence message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            patternView.announceForAccessibility(message);
        } else {
            Context context = patternView.getContext();
            AccessibilityManager accessibilityManager = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // When no accessibility service is enabled, the method returns early, so no event is
            // obtained or sent.
            if (!accessibilityManager.isEnabled()) {
                return;
            }

            // Prior to SDK 16 there is no announceForAccessibility, so the
            // announcement is sent by hand as a notification event.
            final AccessibilityEvent event = AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setSource(patternView);
            event.setClassName(patternView.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.setEnabled(patternView.isEnabled());
            event.getText().add(message);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
