/*
 * Drives the vault settings screen and the licence check through Robolectric, each test building
 * its own app state. Most tests reach the settings through openSettings, which launches the file
 * browser, sets a vault passphrase with VaultGateTest and opens VaultSettingsActivity from the
 * vault's menu. The language test starts from the browser's own settings dialog instead.
 * Assertions read what the user would see or the app would keep: started activities, the latest
 * dialog and toast, view visibility and SharedPreferences values.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.belnorex.crypto.DigestUtils;
import com.belnorex.license.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norvania.rarzip7ziptar.R;

/** Vault settings, the upgrade offer and the licence. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen as the vault's menu opens it. */
    private static VaultSettingsActivity openSettings() {
        // The vault needs a passphrase before it opens, so the browser is launched and one is set
        // before VaultActivity is built.
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "settings pass");
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        AppDriver.settle();
        // Robolectric records the start intent from this click rather than running it, so
        // AppDriver.answerLater is used to obtain the settings activity it names.
        shadowOf(vault).clickMenuItem(R.id.action_settings);
        return AppDriver.answerLater(vault, VaultSettingsActivity.class);
    }

    @Test
    public void changePasswordWithoutLicenceOffersTheUpgradeAndPurchasesAnswerUnpaid() {
        VaultSettingsActivity settings = openSettings();
        // The value of this call is ignored; only the check after the click decides the test.
        AppDriver.started(settings, PassphraseActivity.class);
        settings.findViewById(R.id.changePassword).performClick();
        AppDriver.settle();
        // Without a licence the click must not open the passphrase screen, and an upgrade offer
        // dialog appears in its place.
        assertFalse(AppDriver.started(settings, PassphraseActivity.class));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.proButton));
        offer.findViewById(R.id.proButton).performClick();
        // Pressing the purchase button yields the purchase_unavailable toast and leaves the app
        // locked.
        assertEquals(settings.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(DigestUtils.isUnlocked(settings));
    }

    @Test
    public void licenceStaysOffWhateverTheInstaller() throws Exception {
        AppDriver.host();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Both the installing and the initiating package are set to the same store package, and
        // the licence must still read as off.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertFalse(LicenseChecker.isLicensed());
    }

    @Test
    public void settingRowsDoTheirJobs() {
        VaultSettingsActivity settings = openSettings();
        CheckBox delete = settings.findViewById(R.id.deleteCheckbox);
        assertTrue(delete.isChecked());
        delete.setChecked(false);
        // getBoolean defaults to true here, so reading false proves that unticking the box wrote
        // the preference.
        assertFalse(settings.getSharedPreferences("private_vault_pref", 0).getBoolean("delete_file_after_hiding", true));
        // no fingerprint hardware here: the row is not offered
        assertEquals(View.GONE, settings.findViewById(R.id.fingerprintView).getVisibility());

        settings.findViewById(R.id.versionLayout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.premiumButton));
    }

    @Test
    public void fingerprintBoxIsUntickedWhenThePassphraseCheckFailsOrIsLeft() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Declaring the fingerprint feature, detected hardware and one enrolled fingerprint makes
        // the row available, unlike in settingRowsDoTheirJobs.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        VaultSettingsActivity settings = openSettings();
        CheckBox box = settings.findViewById(R.id.fingerprintView);
        // Two rounds share one screen: a wrong passphrase, and null, which means leaving the
        // passphrase screen with back instead of typing.
        for (String typed : new String[]{"wrong pass", null}) {
            // Each round ticks the box again, so the untick seen afterwards comes from that
            // round's failed or abandoned check.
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
    @Config(qualifiers = "fr")
    public void englishInterfaceSwitchRecreatesTheScreenInEnglish() {
        // a French device on which the app already runs in French
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pref_language", 0).edit()
                .putString("key_language", "fr").commit();
        // The French qualifier and the stored language both say French, and the next assertion
        // confirms that starting locale before the switch.
        MainActivity main = AppDriver.launch();
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
        main.findViewById(R.id.settingsView).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.englishView)).setChecked(true);
        AppDriver.settle();
        // After the switch the configuration reports English, ExitActivity has been started, and
        // the choice is kept as useEnglishInterface in rateAppPref.
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.started(main, ExitActivity.class));
        assertTrue(main.getSharedPreferences("rateAppPref", 0).getBoolean("useEnglishInterface", false));
    }
}
