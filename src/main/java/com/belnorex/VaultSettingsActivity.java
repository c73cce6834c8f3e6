/*
 * Settings screen for the vault: delete-after-hiding, passphrase change, cloud account sign-in and
 * sign-out with last-sync time, interface language, fingerprint login, browser shortcut, help,
 * feedback and the version and upgrade row. Changing the passphrase runs PassphraseActivity under
 * request 101; the result rekeys the local and cloud databases with the hashed passphrase and
 * starts a sync when signed in. startAuthentication (request 102) verifies the current lock before
 * registerFingerprint enrolls it, and request 103 goes on to startAuthentication once fingerprints
 * are enrolled. finish reports updatingData and loginOtherAccount to the caller, and
 * loginOtherAccount survives recreation.
 */
package com.belnorex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DateFormatUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.FeedbackUtils;
import com.belnorex.crypto.ImageLoader;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.fingerprint.FingerprintHelper;
import com.belnorex.license.LicenseChecker;
import com.belnorex.patternlock.ConfirmPatternActivity;
import com.belnorex.sync.BaseSyncActivity;
import com.belnorex.sync.SyncManager;

import norvania.rarzip7ziptar.R;

import java.util.Date;
import java.util.Locale;

public class VaultSettingsActivity extends BaseSyncActivity {

    private TextView displayNameView;
    private TextView mailView;
    private ImageView avatarView;
    private TextView lastSyncView;
    private View signInView;
    private SharedPreferences prefs;

    private View cloudInfoLayout;
    /**
     * Set when a token arrives for a different account than the stored one; reported in the result
     * of finish and saved across recreation.
     */
    private boolean loginOtherAccount = false;
    private FingerprintHelper fingerprintHelper;
    /**
     * The fingerprint toggle; result handlers uncheck it when verification or enrollment fails, so
     * it reflects the real state.
     */
    CheckBox fingerprintView;

    /**
     * Enrolls the given password for fingerprint login, with a toast on success; error codes 10, 5
     * and 7 uncheck the toggle, while other codes and any exception leave it checked.
     */
    private void registerFingerprint(String password) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && fingerprintHelper != null
                    && fingerprintHelper.isReady()) {
                fingerprintHelper.enroll(password, new FingerprintHelper.FingerprintCallback() {
                    @Override
                    public void onSuccess(String keycode) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_ret_success), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onHelp(int authenCode, String msg) {
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        if (errCode == 10 || errCode == 5 || errCode == 7) {
                            fingerprintView.setChecked(false);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the passphrase screen over the pattern screen like the splash does, with viewMode 0;
     * when no lock is set no screen starts and the toggle stays checked.
     */
    final void startAuthentication() {
        Intent intent = null;
        if (PatternLockManager.isPassphraseEnabled(this)) {
            intent = new Intent(this, PassphraseActivity.class);
        } else if (PatternLockManager.isPatternSet(this)) {
            intent = new Intent(this, ConfirmPatternActivity.class);
        }
        if (intent != null) {
            intent.putExtra("viewMode", 0);
            startActivityForResult(intent, 102);
        }
    }

    @Override
    public void finish() {
        // A result is set only when data changed or another account signed in; otherwise the
        // caller receives the default cancelled result.
        if (updatingData || loginOtherAccount) {
            Intent intent = new Intent();
            intent.putExtra("updatingData", updatingData);
            intent.putExtra("loginOtherAccount", loginOtherAccount);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null or empty passphrase from the change screen is ignored.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            String password = BigDApp.getInstance().getPassphrase();
            if (password != null && password.length() > 0) {
                // Hashed the same way the splash hashes it before creating the database, so both
                // paths store matching keys.
                password = DigestUtils.hash(password);
                // Rekey first and save the key second, so the stored key matches the encrypted
                // database; the lock type is saved only when the rekey worked.
                if (!VaultDatabaseManager.getInstance().changeLocalPassword(password)) {
                    BigDApp.getInstance().clearPassphrase();
                    Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cloud password follows the local rekey; its outcome is not checked here.
                VaultDatabaseManager.getInstance().changeCloudPassword(password);
                PatternLockManager.setPassphraseEnabled(BigDApp.getInstance().isPassphraseEnabled(), this);
                PatternLockManager.setPatternSet(BigDApp.getInstance().isPatternSet(), this);
                BigDApp.getInstance().clearPassphrase();
                // When signed in, a sync starts and updatingData is set so finish reports the
                // change to the caller.
                if (SyncManager.isSignedIn()) {
                    startSync(true);
                    updatingData = true;
                } else {
                    BigDApp.getInstance().clearPassphrase();
                }
            }
        } else if (requestCode == 102) {
            // The entered lock is verified before enrollment; a wrong one or a cancelled screen
            // unchecks the toggle.
            if (resultCode == RESULT_OK) {
                String password = BigDApp.getInstance().getPassphrase();
                if (!PatternLockManager.verifyPassphrase(password)) {
                    Toast.makeText(this, R.string.open_database_failed, Toast.LENGTH_SHORT).show();
                    BigDApp.getInstance().clearPassphrase();
                    fingerprintView.setChecked(false);
                } else {
                    // registerFingerprint itself enrolls only on Android M and later with a ready
                    // helper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        registerFingerprint(password);
                    }
                }
            } else {
                fingerprintView.setChecked(false);
            }
        } else if (requestCode == 103) {
            // The result code is not checked; the flow goes on only if fingerprints are now
            // enrolled, otherwise the toggle stays as it is.
            if (FingerprintHelper.hasEnrolledFingerprints(this)) {
                startAuthentication();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vault_settings);

        if (savedInstanceState != null) {
            loginOtherAccount = savedInstanceState.getBoolean("mLoginOtherAccount", loginOtherAccount);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        this.prefs = this.getSharedPreferences("private_vault_pref", MODE_PRIVATE);
        CheckBox deleteCheckBox = findViewById(R.id.deleteCheckbox);

        // Deleting the original after hiding defaults to on when the preference was never saved.
        deleteCheckBox.setChecked(prefs.getBoolean("delete_file_after_hiding", true));
        deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean("delete_file_after_hiding", isChecked).apply());

        findViewById(R.id.changePassword).setOnClickListener(view -> {
            // The private-vault build needs a password already set and other builds need a
            // license; otherwise the upgrade dialog is shown. The passphrase is cleared first so
            // the 101 result reads only the newly entered one.
            if (AppUtils.isPrivateVaultApp() ? DigestUtils.isPasswordSet(VaultSettingsActivity.this) : LicenseChecker.isLicensed()) {
                BigDApp.getInstance().clearPassphrase();
                Intent intent = new Intent(VaultSettingsActivity.this, PassphraseActivity.class);
                intent.putExtra("viewMode", 3);
                startActivityForResult(intent, 101);
            }else{
            	showUpgradeDialog();
            }
        });
        this.lastSyncView = this.findViewById(R.id.lastSyncView);
        this.avatarView = this.findViewById(R.id.avatarView);
        this.displayNameView = this.findViewById(R.id.displayNameView);
        this.mailView = this.findViewById(R.id.mailView);

        this.signInView = this.findViewById(R.id.signInView);

        this.cloudInfoLayout = this.findViewById(R.id.cloudInfoLayout);
        View logoutView = this.findViewById(R.id.logoutButton);
        // Signing out is refused while a sync runs; otherwise the account views swap and the
        // stored token is cleared.
        logoutView.setOnClickListener(view -> {
            if(BigDApp.getInstance().isSyncing()) {
                Toast.makeText(getApplicationContext(), R.string.syncing_warning, Toast.LENGTH_SHORT).show();
            } else {
                signOut();
                cloudInfoLayout.setVisibility(View.GONE);
                signInView.setVisibility(View.VISIBLE);
                SyncManager.setToken(null);
            }
        });

        this.signInView.setOnClickListener(view -> signIn());

        // The returned array is read as display name, email and avatar, the same order
        // showAccountInfo takes.
        String[] info = getAccountInfo(false);
        if (info != null) {
            this.showAccountInfo(info[0], info[1], info[2]);
		}

		long time = SyncManager.getCloudDbModifiedTime();
		// The last sync time is shown only when positive, with a GMT suffix added to the formatted
		// date.
		if (time > 0) {
			lastSyncView.setText(DateFormatUtils.formatDate(new Date(time)) + " GMT");
		}

        if (AppUtils.isPrivateVaultApp()) {
            findViewById(R.id.appSettings).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.appSettings).setVisibility(View.GONE);
        }

        // commit writes the choice synchronously before the language changes; unchecking switches
        // back to the system default language.
        final SharedPreferences rateAppPref = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
        CheckBox checkBox = findViewById(R.id.englishView);

        checkBox.setChecked(rateAppPref.getBoolean("useEnglishInterface", false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rateAppPref.edit().putBoolean("useEnglishInterface", isChecked).commit();
                if (isChecked) {
                    changeLanguage("en");
                } else {
                    changeLanguage(Locale.getDefault().getLanguage());
                }
            }
        });

        // The row is hidden below Android M or without fingerprint hardware. The initial state is
        // set before the listener is attached, so setChecked here does not start enrollment.
        this.fingerprintView = findViewById(R.id.fingerprintView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintHelper = new FingerprintHelper(this);
        }
        if (fingerprintHelper != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && FingerprintHelper.isHardwareDetected(this)) {
            this.fingerprintView.setChecked(fingerprintHelper.isEnabled());

            this.fingerprintView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Checking with enrolled fingerprints asks to verify the password; without any it
                // shows the guide to add one. Unchecking disables fingerprint login at once.
                if (isChecked) {
                    if(FingerprintHelper.hasEnrolledFingerprints(this)) {
                        Dialogs.showChoiceDialogByResId(this, R.string.private_vault, R.string.verify_password_fingerprint_msg, new FingerprintConfirmListener(this));
                    }else{
                        Dialogs.showChoiceDialogByResId(this, R.string.private_vault, R.string.add_fingerprint_guide, new FingerprintEnrollConfirmListener(this));
                    }

                } else {
                    fingerprintHelper.disable();
                }
            });
        } else {
            this.fingerprintView.setVisibility(View.GONE);
        }

        this.findViewById(R.id.browserShorcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference flag is written only when the shortcut was actually created.
                if (AppUtils.createBrowserShortcut(VaultSettingsActivity.this)) {
                    getSharedPreferences("private_vault_pref", MODE_PRIVATE).edit().putBoolean("createdBrowserShortcut", true).apply();

                    Toast.makeText(getApplicationContext(), R.string.msg_ret_success, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView imageView = this.findViewById(R.id.browserIcon);
        if (AppUtils.isPrivateVaultApp()) {
            imageView.setImageResource(R.drawable.home_browser_vault);
        } else {
            imageView.setImageResource(R.drawable.home_browser);
        }

        TextView versionView = this.findViewById(R.id.versionView);
        try {
            // If the package lookup fails, the version text stays as the layout set it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.helpLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = null;
                    if (AppUtils.isPrivateVaultApp()) {
                        url = "https://www.youtube.com/watch?v=1h03wWuPhUg";
                    } else {
                        url = "https://www.youtube.com/watch?v=mxneFc0s_gA";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        this.findViewById(R.id.feedbackLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = FeedbackUtils.buildFeedbackMessage(VaultSettingsActivity.this);
                AppUtils.sendFeedback(VaultSettingsActivity.this, feedback);
            }
        });

        final View versionLayout = this.findViewById(R.id.versionLayout);
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showUpgradeDialog();
            }
        });
        // The version and upgrade row is hidden once a password is set.
        if (DigestUtils.isPasswordSet(this)) {
            versionLayout.setVisibility(View.GONE);
        } else {
            versionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mLoginOtherAccount", loginOtherAccount);
    }

    @Override
    public void onTokenReceived(String accessToken, String displayName, String email, String avatarUrl) {
        String[] infos = SyncManager.getAccountInfo();
        if (infos[1] != null
                && !infos[1].equalsIgnoreCase(email)) {
            SyncManager.logout();
            VaultDatabaseManager.getInstance().setAccountEmail(email);
            PatternLockManager.resetLock();

            lastSyncView.setText(R.string.not_synced_yet);
            updatingData = false;
            loginOtherAccount = true;
        } else {
            if (TextUtils.isEmpty(infos[1])) {
                updatingData = true;
            }
        }
        super.onTokenReceived(accessToken, displayName, email, avatarUrl);
        this.showAccountInfo(displayName, email, avatarUrl);
    }

    private void showAccountInfo(String displayName, String mail, String avatar) {
        this.cloudInfoLayout.setVisibility(View.VISIBLE);
        this.signInView.setVisibility(View.GONE);

        this.displayNameView.setText(displayName);
        this.mailView.setText(mail);
        // The avatar is loaded only when a non-empty URL is given; otherwise the view keeps its
        // current image.
        if (avatar != null && avatar.length() > 0) {
            ImageLoader.loadImage(this, avatarView, avatar);
        }
    }
}
