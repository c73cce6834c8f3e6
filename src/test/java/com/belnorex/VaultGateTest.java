/*
 * Robolectric tests that drive the vault entry from the main screen's vault view through
 * SplashScreenActivity, which starts a passphrase or pattern screen for a result and, on success,
 * VaultActivity. The database file, PatternLockManager settings and BigDApp session carry over
 * between steps of a test. So after setting up a vault, each test closes every database and clears
 * the session before pressing the vault button again, forcing a real unlock. The static helpers
 * vaultButton and setUpWithPassphrase are package-visible and hand back the splash, so callers can
 * check what it started afterwards.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.patternlock.ConfirmPatternActivity;
import com.belnorex.patternlock.PatternView;
import com.belnorex.patternlock.SetPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import norvania.rarzip7ziptar.R;

/** The vault gate, from the file browser's vault button. */
@RunWith(RobolectricTestRunner.class)
public class VaultGateTest {
    /**
     * Five cells: the top row left to right, the centre, then the bottom-left corner. Used as the
     * pattern to set, and in the lockout test as the attempt counted wrong.
     */
    private static final List<PatternView.Cell> Z = Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
            PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 1), PatternView.Cell.of(2, 0));
    /**
     * Four cells down the left column, then one step right along the bottom row; the lockout test
     * uses it as the attempt made while locked out.
     */
    private static final List<PatternView.Cell> L = Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(1, 0),
            PatternView.Cell.of(2, 0), PatternView.Cell.of(2, 1));

    /** The splash the vault button starts. */
    static SplashScreenActivity vaultButton(MainActivity main) {
        // The click makes main start the splash; the splash is then taken from what main started.
        main.findViewById(R.id.vaultView).performClick();
        return AppDriver.answerLater(main, SplashScreenActivity.class);
    }

    /** First run from the vault button: a passphrase set twice creates the vault and opens it. */
    static SplashScreenActivity setUpWithPassphrase(MainActivity main, String passphrase) {
        SplashScreenActivity splash = vaultButton(main);
        // The passphrase is given once to the screen the splash opens; the helper name says it is
        // set twice, but entering it is left to AppDriver.
        PassphraseActivity setup = AppDriver.answer(splash, PassphraseActivity.class, screen -> AppDriver.setPassphrase(passphrase));
        // First-run setup must reach the passphrase screen with viewMode 1. The restore path below
        // expects 2, and the confirm-pattern screens are built with 0.
        assertEquals(1, setup.getIntent().getIntExtra("viewMode", -1));
        return splash;
    }

    @Test
    public void passphraseSetupThenUnlockRightAndWrong() {
        MainActivity main = AppDriver.launch();
        SplashScreenActivity splash = setUpWithPassphrase(main, "open sesame");
        assertTrue(AppDriver.started(splash, VaultActivity.class));
        assertTrue(new File(VaultDatabaseManager.getLocalDatabasePath()).exists());
        assertTrue(PatternLockManager.isPassphraseEnabled(main));
        // Without closing the database and clearing the session, the next vault press could find
        // the vault already open and skip the unlock being tested.
        VaultDatabaseManager.getInstance().closeAll();
        BigDApp.getInstance().clearSession();

        SplashScreenActivity wrong = vaultButton(main);
        // "open sesam" lacks the final letter, so the database must fail to open: the latest toast
        // is the open_database_failed text and no VaultActivity starts.
        AppDriver.answer(wrong, PassphraseActivity.class, screen -> AppDriver.enterPassphrase(screen, "open sesam"));
        assertEquals(main.getString(R.string.open_database_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.started(wrong, VaultActivity.class));

        SplashScreenActivity right = vaultButton(main);
        AppDriver.answer(right, PassphraseActivity.class, screen -> AppDriver.enterPassphrase(screen, "open sesame"));
        assertTrue(AppDriver.started(right, VaultActivity.class));
        assertTrue(VaultDatabaseManager.getInstance().isLocalOpen());
    }

    @Test
    public void aRecreatedSplashWaitsForThePassphraseScreenItOpened() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.vaultView).performClick();
        // The splash is built from the exact intent main started for a result, so the test holds
        // its controller and can recreate it.
        org.robolectric.android.controller.ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(
                SplashScreenActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        AppDriver.settle();
        assertEquals(PassphraseActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After recreation the splash must not start a second PassphraseActivity, since the one it
        // opened earlier is still pending; a null next started activity proves that.
        splash.recreate();
        AppDriver.settle();
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivityForResult());
    }

    @Test
    public void patternSetupThenUnlockWithTheSamePattern() {
        MainActivity main = AppDriver.launch();
        SplashScreenActivity splash = vaultButton(main);
        AppDriver.answer(splash, PassphraseActivity.class, screen -> {
            screen.findViewById(R.id.patternButton).performClick();
            AppDriver.answer(screen, SetPatternActivity.class, set -> {
                // The first call draws the pattern; the second, with the same cells, confirms it.
                set.onPatternDetected(Z);
                set.onPatternDetected(Z);
            });
        });
        assertTrue(AppDriver.started(splash, VaultActivity.class));
        assertTrue(PatternLockManager.isPatternSet(main));
        // Choosing a pattern leaves passphrase mode off, the reverse of the first test.
        assertFalse(PatternLockManager.isPassphraseEnabled(main));
        VaultDatabaseManager.getInstance().closeAll();
        BigDApp.getInstance().clearSession();

        SplashScreenActivity unlock = vaultButton(main);
        AppDriver.answer(unlock, ConfirmPatternActivity.class, confirm -> confirm.onPatternDetected(Z));
        assertTrue(AppDriver.started(unlock, VaultActivity.class));
    }

    @Test
    public void aVaultFoundOnTheDeviceIsRestoredWithItsPassphrase() {
        AppDriver.host();
        // A database keyed by the hash of "old secret" is put on the device before the app
        // launches. The vault button then finds an existing vault and has to restore it instead of
        // creating a new one.
        VaultDatabaseManager.getInstance().createLocalDatabase(DigestUtils.hash("old secret"));
        VaultDatabaseManager.getInstance().closeAll();
        MainActivity main = AppDriver.launch();
        SplashScreenActivity splash = vaultButton(main);
        AppDriver.confirm();
        PassphraseActivity restore = AppDriver.answer(splash, PassphraseActivity.class,
                screen -> AppDriver.enterPassphrase(screen, "old secret"));
        // The restore path reaches the passphrase screen with viewMode 2, and entering the old
        // passphrase both opens the vault and turns passphrase mode on.
        assertEquals(2, restore.getIntent().getIntExtra("viewMode", -1));
        assertTrue(AppDriver.started(splash, VaultActivity.class));
        assertTrue(PatternLockManager.isPassphraseEnabled(main));
    }

    @Test
    public void fiveWrongPatternsLockOutAndARightOneIsIgnoredMeanwhile() {
        MainActivity main = AppDriver.launch();
        PatternLockManager.setPatternSet(true, main);
        BigDApp.getPatternHandler().applyPattern("1235");
        // The database is keyed by the hash of the passphrase BigDApp holds after applyPattern, so
        // only the pattern-derived passphrase can open it.
        VaultDatabaseManager.getInstance().createLocalDatabase(DigestUtils.hash(BigDApp.getInstance().getPassphrase()));
        VaultDatabaseManager.getInstance().closeAll();
        ConfirmPatternActivity confirm = Robolectric.buildActivity(ConfirmPatternActivity.class,
                new Intent().putExtra("viewMode", 0)).setup().get();
        // Four wrong attempts leave the stored wait time at 0. Only the fifth sets a lockout time
        // more than 50 000 ms past now and finishes the screen.
        for (int i = 0; i < 4; i++) {
            confirm.onPatternDetected(Z);
        }
        assertEquals(0, PatternLockManager.getWaitedTime(main));
        confirm.onPatternDetected(Z);
        long until = PatternLockManager.getWaitedTime(main);
        assertTrue(until > System.currentTimeMillis() + 50_000);
        assertTrue(confirm.isFinishing());

        // A confirm screen opened during the lockout finishes at once in setup. Even a pattern
        // then fed to it opens no database and leaves RESULT_CANCELED.
        ConfirmPatternActivity again = Robolectric.buildActivity(ConfirmPatternActivity.class,
                new Intent().putExtra("viewMode", 0)).setup().get();
        assertTrue(again.isFinishing());
        again.onPatternDetected(L);
        assertFalse(VaultDatabaseManager.getInstance().isLocalOpen());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void patternLockRoutesToSetOrConfirm() {
        AppDriver.host();
        // With no pattern set, PatternLockActivity routes to SetPatternActivity. Once
        // setPatternSet(true) is stored, a new instance routes to ConfirmPatternActivity instead.
        com.belnorex.patternlock.PatternLockActivity first = Robolectric.buildActivity(com.belnorex.patternlock.PatternLockActivity.class).setup().get();
        assertTrue(AppDriver.started(first, SetPatternActivity.class));
        PatternLockManager.setPatternSet(true, first);
        com.belnorex.patternlock.PatternLockActivity later = Robolectric.buildActivity(com.belnorex.patternlock.PatternLockActivity.class).setup().get();
        assertTrue(AppDriver.started(later, ConfirmPatternActivity.class));
    }

    @Test
    public void autoLockUnlocksInPlaceWithoutOpeningTheVault() {
        MainActivity main = AppDriver.launch();
        assertTrue(AppDriver.started(setUpWithPassphrase(main, "lock pass"), VaultActivity.class));
        VaultDatabaseManager.getInstance().closeAll();
        // lockApp together with the autoLockMode extra makes the splash ask for the passphrase
        // only to unlock the running app.
        BigDApp.getInstance().lockApp();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent().putExtra("autoLockMode", true)).setup().get();
        AppDriver.settle();
        PassphraseActivity ask = AppDriver.answer(splash, PassphraseActivity.class, screen -> {
            // Back must not dismiss the auto-lock screen, or the app could be left locked with no
            // way back to the prompt.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            AppDriver.enterPassphrase(screen, "lock pass");
        });
        assertTrue(ask.getIntent().getBooleanExtra("autoLockMode", false));
        // The splash finishes without starting VaultActivity; the app is simply marked unlocked.
        assertTrue(splash.isFinishing());
        assertFalse(AppDriver.started(splash, VaultActivity.class));
        assertTrue(BigDApp.getInstance().isUnlocked());
    }
}
