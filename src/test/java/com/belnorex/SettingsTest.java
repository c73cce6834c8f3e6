package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingClient;
import com.belnorex.crypto.DateFormatUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.license.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import norvania.rarzip7ziptar.R;

/** Vault settings, the upgrade offer and the licence. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen as the vault's menu opens it. */
    private static VaultSettingsActivity openSettings() {
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "settings pass");
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        AppDriver.settle();
        shadowOf(vault).clickMenuItem(R.id.action_settings);
        return AppDriver.answerLater(vault, VaultSettingsActivity.class);
    }

    @Test
    public void changePasswordWithoutLicenceOffersTheUpgradeAndPurchasesAnswerUnpaid() {
        VaultSettingsActivity settings = openSettings();
        AppDriver.started(settings, PassphraseActivity.class);
        settings.findViewById(R.id.changePassword).performClick();
        AppDriver.settle();
        assertFalse(AppDriver.started(settings, PassphraseActivity.class));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.proButton));
        offer.findViewById(R.id.proButton).performClick();
        assertEquals(settings.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(DigestUtils.isUnlocked(settings));
        assertFalse(new BillingClient(settings).isPurchased("private_vault_silver"));
    }

    @Test
    public void rekeyMakesTheOldSecretFailAndTheNewOneWork() {
        AppDriver.host();
        VaultDatabaseManager db = VaultDatabaseManager.getInstance();
        assertTrue(db.createLocalDatabase(DigestUtils.hash("old")));
        assertTrue(db.changeLocalPassword(DigestUtils.hash("new")));
        db.closeAll();
        assertFalse(db.openLocalDatabase(DigestUtils.hash("old")));
        assertTrue(db.openLocalDatabase(DigestUtils.hash("new")));
        // with the database open, a check still needs the right secret
        assertFalse(db.verifyLocalPassword(DigestUtils.hash("old")));
        assertTrue(db.verifyLocalPassword(DigestUtils.hash("new")));
    }

    @Test
    public void licenceStaysOffWhateverTheInstaller() throws Exception {
        AppDriver.host();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertFalse(LicenseChecker.isLicensed());
        assertFalse(DigestUtils.checkPrimary("any licence text"));
        assertFalse(DigestUtils.verifySignature(app));
    }

    @Test
    public void settingRowsDoTheirJobs() {
        VaultSettingsActivity settings = openSettings();
        CheckBox delete = settings.findViewById(R.id.deleteCheckbox);
        assertTrue(delete.isChecked());
        delete.setChecked(false);
        assertFalse(settings.getSharedPreferences("private_vault_pref", 0).getBoolean("delete_file_after_hiding", true));
        // no fingerprint hardware here: the row is not offered
        assertEquals(View.GONE, settings.findViewById(R.id.fingerprintView).getVisibility());

        settings.findViewById(R.id.helpLayout).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("https://www.youtube.com/"));

        AppDriver.installViewer(Intent.ACTION_SEND, "message/rfc822");
        settings.findViewById(R.id.feedbackLayout).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT) != null ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(settings.getPackageName()));

        settings.findViewById(R.id.browserShorcut).performClick();
        assertTrue(settings.getSharedPreferences("private_vault_pref", 0).getBoolean("createdBrowserShortcut", false));

        settings.findViewById(R.id.versionLayout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.premiumButton));
    }

    @Test
    public void fingerprintBoxIsUntickedWhenThePassphraseCheckFailsOrIsLeft() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        VaultSettingsActivity settings = openSettings();
        CheckBox box = settings.findViewById(R.id.fingerprintView);
        for (String typed : new String[]{"wrong pass", null}) {
            box.setChecked(true);
            AppDriver.confirm();
            AppDriver.answer(settings, PassphraseActivity.class, screen -> {
                if (typed != null) {
                    AppDriver.enterPassphrase(screen, typed);
                } else {
                    screen.onBackPressed();
                }
            });
            assertFalse(box.isChecked());
        }
    }

    @Test
    public void lastSyncTimeIsShownInGmt() {
        assertEquals("1970-01-02 00:00", DateFormatUtils.formatDate(new Date(24L * 3600 * 1000)));
    }

    @Test
    @Config(qualifiers = "fr")
    public void englishInterfaceSwitchRecreatesTheScreenInEnglish() {
        // a French device on which the app already runs in French
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pref_language", 0).edit()
                .putString("key_language", "fr").commit();
        MainActivity main = AppDriver.launch();
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
        main.findViewById(R.id.settingsView).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.englishView)).setChecked(true);
        AppDriver.settle();
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.started(main, ExitActivity.class));
        assertTrue(main.getSharedPreferences("rateAppPref", 0).getBoolean("useEnglishInterface", false));
    }
}
