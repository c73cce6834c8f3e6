/*
 * Decides at launch whether to unlock an existing vault, set up a new passphrase or restore
 * existing data, and then opens the vault screen or, in auto-lock mode, unlocks the app and
 * returns to the caller. onCreate restores or reads its state, asks for storage permission and
 * calls openDatabaseOrSetup. That method either starts PassphraseActivity for setup or restore, or
 * tries fingerprint authentication before falling back to startUnlockActivity. Results come back
 * through onActivityResult under request code 1004 (unlock, setup or restore) or 100 (return from
 * fingerprint enrollment settings), where the passphrase is read from BigDApp, checked or used to
 * create the database, and then cleared. The flow fields are saved in onSaveInstanceState so a
 * recreated activity carries on the same flow.
 */
package com.belnorex;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.fingerprint.FingerprintException;
import com.belnorex.fingerprint.FingerprintHelper;
import com.belnorex.license.Logger;
import com.belnorex.patternlock.ConfirmPatternActivity;

import norvania.rarzip7ziptar.R;

public class SplashScreenActivity extends Activity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Selects what PassphraseActivity shows and how onActivityResult treats its result: 0 is a
     * plain unlock, 1 sets up a new passphrase and 2 restores existing data.
     */
    private int viewMode = 0;
    /**
     * Read from the launching intent; when true, a successful unlock unlocks the app and finishes
     * instead of opening VaultActivity, and onCreate never skips the unlock even if the app is
     * already active.
     */
    private boolean autoLockMode = false;
    /**
     * Holds the passphrase between offering fingerprint login and returning from enrollment
     * settings (request 100), where it is enrolled; it is saved so recreation does not lose it.
     */
    private String keycode;
    private FingerprintHelper fingerprintHelper;
    /**
     * When true, openVault only marks the app active and finishes, without starting VaultActivity.
     */
    private boolean justLoginVault = false;
    /** A screen started for a result has not answered yet; saved, so a recreated splash waits for it. */
    private boolean awaitingResult = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on every result, cancellation included, so the flag only covers the time a started
        // screen is open.
        awaitingResult = false;
        if (requestCode == 1004) {
            if (resultCode == RESULT_OK) {
                // The passphrase is read from the application singleton; when it is null, nothing
                // happens and the splash stays open.
                final String passphrase = BigDApp.getInstance().getPassphrase();
                if (passphrase == null) {
                    return;
                }
                // View mode 1: a new passphrase has been set up
                if (viewMode == 1) {
                    // The database is created with the hashed passphrase, not the raw one; on
                    // failure the passphrase is cleared and the splash stays on screen with a
                    // toast.
                    if (!VaultDatabaseManager.getInstance().createLocalDatabase(DigestUtils.hash(passphrase))) {
                        BigDApp.getInstance().clearPassphrase();
                        Toast.makeText(this, R.string.create_database_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // Lock-type flags are copied from BigDApp into PatternLockManager only
                        // after the database exists; the raw passphrase is still passed on so it
                        // can be enrolled for fingerprint login.
                        PatternLockManager.setPassphraseEnabled(BigDApp.getInstance().isPassphraseEnabled(), this);
                        PatternLockManager.setPatternSet(BigDApp.getInstance().isPatternSet(), this);
                        BigDApp.getInstance().clearPassphrase();
                        offerFingerprintLogin(passphrase);
                    }
                } else {
                    // For unlock and restore the passphrase is verified before any lock flags are
                    // saved; a wrong one clears it and leaves the splash open.
                    if (!PatternLockManager.verifyPassphrase(passphrase)) {
                        Toast.makeText(this, R.string.open_database_failed, Toast.LENGTH_SHORT).show();
                        BigDApp.getInstance().clearPassphrase();
                    } else {
                        PatternLockManager.setPassphraseEnabled(BigDApp.getInstance().isPassphraseEnabled(), this);
                        PatternLockManager.setPatternSet(BigDApp.getInstance().isPatternSet(), this);
                        BigDApp.getInstance().clearPassphrase();
                        // View mode 2: existing data has been restored
                        if (viewMode == 2) {
                            offerFingerprintLogin(passphrase);
                        } else if (!autoLockMode) {
                            openVault();
                        } else {
                            // Auto-lock mode: unlock and return to the caller
                            BigDApp.getInstance().unlock();
                            BigDApp.getInstance().notifyUnlocked();
                            finish();
                        }
                    }
                }
            } else {
                // A cancelled or failed unlock or setup closes the splash without opening the
                // vault.
                finish();
            }
        } else if (requestCode == 100) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && fingerprintHelper != null
                        && fingerprintHelper.isReady()
                        && !TextUtils.isEmpty(keycode)) {
                    fingerprintHelper.enroll(keycode, new FingerprintHelper.FingerprintCallback() {
                        @Override
                        public void onSuccess(String keycode) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_ret_success), Toast.LENGTH_SHORT).show();
                            openVault();
                        }

                        @Override
                        public void onHelp(int authenCode, String msg) {
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            // Only these three error codes open the vault; other codes and onHelp
                            // leave the screen as it is.
                            if (errCode == 10 || errCode == 5 || errCode == 7) {
                                openVault();
                            }
                        }
                    });
                } else {
                    openVault();
                }
            } catch (Exception e) {
                // A failure while enrolling falls back to opening the vault, so fingerprint
                // trouble does not block entry here.
                e.printStackTrace();
                openVault();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Saved state takes priority over intent extras, so a recreated splash keeps viewMode,
        // keycode and the pending-result flag, which the intent does not carry.
        if (savedInstanceState != null) {
            this.viewMode = savedInstanceState.getInt("mKeycodeViewMode");
            this.autoLockMode = savedInstanceState.getBoolean("mAutoLockMode");
            this.keycode = savedInstanceState.getString("mKeycode");
            this.justLoginVault = savedInstanceState.getBoolean("mJustLoginVault");
            this.awaitingResult = savedInstanceState.getBoolean("mAwaitingResult");
        } else if (getIntent() != null) {
            this.autoLockMode = getIntent().getBooleanExtra("autoLockMode", false);
            this.justLoginVault = getIntent().getBooleanExtra("justLoginVault", false);
        }

        //If localOnly App
        if (AppUtils.isPrivateVaultApp()) {
            // In the private-vault build the active flag is reset on each launch, so the unlock
            // always runs; in other builds an already active app goes straight to the vault unless
            // auto-lock mode asks for a fresh unlock.
            BigDApp.getInstance().setActive(false);
        } else if (BigDApp.getInstance().isActive() && !autoLockMode) {
            openVault();
            return;
        }

        // The helper exists only on Android M and later; every later fingerprint call checks it
        // for null first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new FingerprintHelper(this);
        }

        //Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
        } else if (!awaitingResult) {
            openDatabaseOrSetup();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every startActivityForResult call in this class, including those from dialogs, passes
        // through here and sets the pending flag before launching.
        awaitingResult = true;
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 99 is handled; a denied or cancelled request (empty result arrays) finishes
        // the splash, because the flow cannot go on without storage access.
        switch (requestCode) {
            case 99:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openDatabaseOrSetup();
                } else {
                    finish();
                }
                return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("mKeycodeViewMode", viewMode);
        outState.putBoolean("mAutoLockMode", this.autoLockMode);
        outState.putString("mKeycode", this.keycode);
        outState.putBoolean("mJustLoginVault", justLoginVault);
        outState.putBoolean("mAwaitingResult", awaitingResult);
    }

    private void markAppActive() {
        // The private-vault build never marks the app active, in line with the reset in onCreate.
        if (!AppUtils.isPrivateVaultApp()) {
            BigDApp.getInstance().setActive(true);
        }
    }

    /**
     * Prefers the passphrase screen over the pattern screen when both are set; if neither is set
     * no screen starts and the splash stays. viewMode is reset to 0 so onActivityResult treats the
     * result as a plain unlock.
     */
    private void startUnlockActivity(int requestCode) {
        Intent intent = null;
        if (PatternLockManager.isPassphraseEnabled(this)) {
            intent = new Intent(this, PassphraseActivity.class);
        } else if (PatternLockManager.isPatternSet(this)) {
            intent = new Intent(this, ConfirmPatternActivity.class);
        }
        if (intent != null) {
            viewMode = 0;
            intent.putExtra("viewMode", viewMode);
            intent.putExtra("autoLockMode", autoLockMode);
            startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * With no lock set, an existing database leads to a restore-or-start-over choice and a missing
     * one goes straight to new-passphrase setup; with a lock set, fingerprint login is tried first
     * when enabled and ready.
     */
    private void openDatabaseOrSetup() {
        // Check if password has not been set
        if (!PatternLockManager.isPatternSet(this) && !PatternLockManager.isPassphraseEnabled(this)) {
            if (VaultDatabaseManager.hasLocalDatabase()) {
                // Keeping the data uses viewMode 2, so the entered passphrase is verified against
                // the existing data; discarding it wipes the database contents and files before
                // setting up a new passphrase under viewMode 1.
                Dialogs.showChoiceDialogByResId(this, R.string.restore, R.string.restore_data_msg, new Dialogs.ConfirmListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        viewMode = 2;
                        Intent intent = new Intent(SplashScreenActivity.this, PassphraseActivity.class);
                        intent.putExtra("viewMode", viewMode);
                        intent.putExtra("autoLockMode", autoLockMode);
                        startActivityForResult(intent, 1004);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        VaultDatabaseManager.getInstance().clearAll(null);
                        VaultDatabaseManager.clearData();
                        viewMode = 1;
                        Intent intent = new Intent(SplashScreenActivity.this, PassphraseActivity.class);
                        intent.putExtra("viewMode", viewMode);
                        intent.putExtra("autoLockMode", autoLockMode);
                        startActivityForResult(intent, 1004);
                    }
                });
            } else {
                viewMode = 1;
                Intent intent = new Intent(this, PassphraseActivity.class);
                intent.putExtra("autoLockMode", autoLockMode);
                intent.putExtra("viewMode", viewMode);
                startActivityForResult(intent, 1004);
            }
        } else {
            Logger.logInfo(TAG, "Opened Local Database=" + VaultDatabaseManager.getLocalDatabasePath());
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && fingerprintHelper != null
                        && fingerprintHelper.isEnabled()
                        && fingerprintHelper.isReady()) {
                    // Success hands back the stored keycode, which is verified like a typed
                    // passphrase; a mismatch shows a toast, clears the passphrase and leaves the
                    // splash open.
                    fingerprintHelper.authenticate(new FingerprintHelper.FingerprintCallback() {
                        @Override
                        public void onSuccess(String keycode) {
                            if (!PatternLockManager.verifyPassphrase(keycode)) {
                                Toast.makeText(SplashScreenActivity.this, R.string.open_database_failed, Toast.LENGTH_SHORT).show();
                                BigDApp.getInstance().clearPassphrase();
                            } else if (!autoLockMode) {
                                openVault();
                            } else {
                                // Auto-lock mode: unlock and return to the caller
                                BigDApp.getInstance().unlock();
                                BigDApp.getInstance().notifyUnlocked();
                                finish();
                            }
                        }

                        @Override
                        public void onHelp(int authenCode, String msg) {
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            // On any error, lockout included, the user falls back to pattern or
                            // passphrase; -2 also turns fingerprint login off so it is not tried
                            // again next launch.
                            if (errCode == -2) {
                                fingerprintHelper.disable();
                            }
                            startUnlockActivity(1004);
                        }
                    });
                } else {
                    // Without a usable fingerprint setup the pattern or passphrase screen is
                    // shown.
                    startUnlockActivity(1004);
                }
            } catch (Exception e) {
                // An exception while setting up fingerprint authentication also falls back to the
                // pattern or passphrase screen.
                e.printStackTrace();
                startUnlockActivity(1004);
            }
        }
    }

    /**
     * Keeps the passphrase in keycode first, so the request-100 branch can enroll it after the
     * settings screen; the dialog is offered only when fingerprint is supported and hardware is
     * present, otherwise the vault opens at once.
     */
    private void offerFingerprintLogin(final String passphrase) {
        try {
            this.keycode = passphrase;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && fingerprintHelper != null
                    && FingerprintHelper.isSupported(this)
                    && FingerprintHelper.isHardwareDetected(this)) {
                Dialogs.showChoiceDialogByResId(this, R.string.private_vault, R.string.ask_user_using_fingerprint, new Dialogs.ConfirmListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        try {
                            if (fingerprintHelper.isReady()) {
                                fingerprintHelper.enroll(passphrase, new FingerprintHelper.FingerprintCallback() {
                                    @Override
                                    public void onSuccess(String keycode) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.msg_ret_success), Toast.LENGTH_SHORT).show();
                                        openVault();
                                    }

                                    @Override
                                    public void onHelp(int authenCode, String msg) {
                                    }

                                    @Override
                                    public void onError(int errCode, String msg) {
                                        if (errCode == 10 || errCode == 5 || errCode == 7) {
                                            openVault();
                                        }
                                    }
                                });
                            } else {
                                openVault();
                            }
                        } catch (FingerprintException fingerprintException) {
                            fingerprintException.printStackTrace();
                            // Codes -3 and -4 lead to a guide dialog whose positive choice opens
                            // the system enrollment settings under request 100, handled in
                            // onActivityResult; a negative choice opens the vault.
                            if ((fingerprintException.getErrorCode() == -3)
                                    || (fingerprintException.getErrorCode() == -4)) {
                                Dialogs.showChoiceDialogByResId(SplashScreenActivity.this, R.string.private_vault, R.string.add_fingerprint_guide, new Dialogs.ConfirmListener() {
                                    @Override
                                    public void onPositive(DialogInterface dialog) {
                                        FingerprintHelper.openEnrollmentSettings(SplashScreenActivity.this, 100);
                                    }

                                    @Override
                                    public void onNegative(DialogInterface dialog) {
                                        openVault();
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            openVault();
                        }
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        openVault();
                    }
                });
            } else {
                openVault();
            }

        } catch (Exception e) {
            e.printStackTrace();
            openVault();
        }
    }

    private void openVault() {
        // Marks the app active (except in the private-vault build), starts VaultActivity unless
        // justLoginVault is set, and always finishes, so each caller can treat it as the last
        // step.
        markAppActive();
        if (!this.justLoginVault) {
            startActivity(new Intent(this, VaultActivity.class));
        }
        finish();
    }
}
