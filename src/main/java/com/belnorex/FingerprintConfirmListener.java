/*
 * Answers a confirm dialog from VaultSettingsActivity: confirming starts its authentication, while
 * declining unchecks its fingerprint switch so the setting is left off.
 */
package com.belnorex;

import android.content.DialogInterface;

import com.belnorex.crypto.Dialogs;

class FingerprintConfirmListener implements Dialogs.ConfirmListener {

    final VaultSettingsActivity settingsActivity;

    FingerprintConfirmListener(VaultSettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onPositive(DialogInterface dialog) {
        settingsActivity.startAuthentication();
    }

    @Override
    public void onNegative(DialogInterface dialog) {
        settingsActivity.fingerprintView.setChecked(false);
    }
}
