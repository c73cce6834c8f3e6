/*
 * Adds sync behaviour to the Drive sign-in activity. A received token is stored with the account
 * details and starts a SyncTask, which reports back through the listener methods. When a sync
 * reports that the vault password changed, a dialog clears the passphrase and asks for it again.
 * The new passphrase's hash must open the cloud database and then re-keys the local one, after
 * which lock settings and fingerprint enrollment are refreshed and sync runs again. The
 * updatingData flag survives activity recreation through the saved-state bundle.
 */
package com.belnorex.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.belnorex.BigDApp;
import com.belnorex.PassphraseActivity;
import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.fingerprint.FingerprintHelper;
import com.belnorex.sync.drive.BaseGoogleDriveActivity;

import norvania.rarzip7ziptar.R;

public abstract class BaseSyncActivity  extends BaseGoogleDriveActivity implements SyncTask.SyncListener {

    private Dialog changedDialog;
    protected boolean updatingData = false;

    @Override
    public void onTokenReceived(String token, String displayName, String email, String photoUrl) {
        SyncManager.setToken(token);
        SyncManager.saveAccountInfo(displayName, email, photoUrl);
        syncData();
    }

    @Override
    public void onSyncResult(SyncResult[] results, boolean passwordChanged, boolean needRestartActivity) {
        if (passwordChanged) {
            // The dialog is built once and reused, so repeated password-changed results show one
            // dialog instead of stacking new ones.
            if (changedDialog == null) {
                changedDialog = Dialogs.showOkDialog(this, getString(R.string.private_vault),
                        getString(R.string.password_changed_msg), new Dialogs.OkListener() {
                            @Override
                            public void onOk() {
                                // The old passphrase is cleared before a new one is asked for;
                                // request code 100 ties this launch to the check in
                                // onActivityResult.
                                BigDApp.getInstance().clearPassphrase();
                                Intent intent = new Intent(BaseSyncActivity.this, PassphraseActivity.class);
                                intent.putExtra("viewMode", 4);
                                startActivityForResult(intent, 100);
                            }
                        });
            }
            // Shows the dialog again only when it is not already visible, for example after an
            // earlier OK dismissed it.
            if (changedDialog != null && !changedDialog.isShowing()) {
                changedDialog.show();
            }
        }
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                String password = BigDApp.getInstance().getPassphrase();
                // A cancelled or empty entry does nothing here, and the next password-changed
                // result shows the dialog again.
                if (password != null && password.length() > 0) {
                    String hash = DigestUtils.hash(password);

                    // The hash must open the cloud database before the local one is re-keyed with
                    // it; if opening fails, a wrong-key toast appears and nothing is changed.
                    if (VaultDatabaseManager.getInstance().openCloudDatabase(hash)) {
                        if (VaultDatabaseManager.getInstance().changeLocalPassword(hash)) {
                            // Copies the app's current passphrase and pattern flags into
                            // PatternLockManager only after the local re-key has succeeded.
                            PatternLockManager.setPassphraseEnabled(BigDApp.getInstance().isPassphraseEnabled(), this);
                            PatternLockManager.setPatternSet(BigDApp.getInstance().isPatternSet(), this);

                            // Fingerprint enrollment needs API 23. Anything it throws is only
                            // printed, so the sync below still runs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {
                                    final FingerprintHelper fh = new FingerprintHelper(this);
                                    if (fh.isSupported() && fh.isEnabled()) {
                                        fh.enroll(password, new FingerprintHelper.FingerprintCallback() {
                                            @Override
                                            public void onSuccess(String hash) {

                                            }

                                            @Override
                                            public void onHelp(int code, String message) {

                                            }

                                            @Override
                                            public void onError(int code, String message) {
                                                // these error codes are handled silently
                                                if (code == 10
                                                        || code == 5
                                                        || code == 7) {
                                                    fh.cancel();
                                                    return;
                                                }
                                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }catch (Throwable e){
                                    e.printStackTrace();
                                }
                            }

                            syncData();
                            // The flag is set only on this successful re-key path.
                            updatingData = true;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.wrong_keycode, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is restored only on recreation; a fresh start keeps false.
        if (savedInstanceState != null) {
            updatingData = savedInstanceState.getBoolean("mUpdatingData");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mUpdatingData", updatingData);
    }

    protected void syncData() {
        startSync(false);
    }

    protected void startSync(final boolean sameFiles) {
        if (SyncManager.isSignedIn()) {
            // The version check runs on the calling thread; when it is true, a toast replaces the
            // sync.
            final boolean exceedLimit = AppUtils.hasMinimumVersion();
            // The toast and the task start are both posted to the UI thread, so startSync can be
            // called from any thread; when not signed in, nothing happens.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (exceedLimit) {
                        Toast.makeText(getApplicationContext(), R.string.exceed_free_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        // sameFiles becomes the task's single parameter; syncData always passes
                        // false.
                        new SyncTask(BaseSyncActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sameFiles);
                    }
                }
            });
        }
    }
}
