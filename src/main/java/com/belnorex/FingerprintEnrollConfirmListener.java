/*
 * Answers a confirm dialog from VaultSettingsActivity: a positive reply opens enrollment settings
 * through FingerprintHelper, and a negative one unchecks that screen's fingerprint switch so it is
 * left off.
 */
package com.belnorex;

import android.content.DialogInterface;

import com.belnorex.crypto.Dialogs;
import com.belnorex.fingerprint.FingerprintHelper;

class FingerprintEnrollConfirmListener implements Dialogs.ConfirmListener {

    final VaultSettingsActivity settingsActivity;

    FingerprintEnrollConfirmListener(VaultSettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onPositive(DialogInterface dialog) {
        FingerprintHelper.openEnrollmentSettings(settingsActivity, 103);
    }

    @Override
    public void onNegative(DialogInterface dialog) {
        settingsActivity.fingerprintView.setChecked(false);
    }
}
