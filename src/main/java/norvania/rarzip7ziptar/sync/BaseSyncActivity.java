/*
 * Links Google sign-in to a vault sync. When credentials arrive, the account data is stored, then
 * a free-use check runs, and a SyncTask starts on the thread pool if the check passes. If the sync
 * listener reports a changed password, a single reused OK dialog opens the pattern-confirmation
 * screen with request code 100. The key code returned from that screen is normalized, checked and
 * saved, and then the limit check and sync run again. Purchased users skip the limit, which counts
 * vault accesses over the last 30 days.
 */
package norvania.rarzip7ziptar.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import norvania.rarzip7ziptar.R;
import norvania.rarzip7ziptar.common.AdsManager;
import norvania.rarzip7ziptar.vault.PasswordStore;
import norvania.rarzip7ziptar.vault.db.VaultDatabase;
import norvania.rarzip7ziptar.model.SyncedFile;
import norvania.rarzip7ziptar.patternlock.ConfirmPatternActivity;
import norvania.rarzip7ziptar.sync.drive.BaseGoogleDriveActivity;
import norvania.rarzip7ziptar.utils.DialogUtils;
import norvania.rarzip7ziptar.utils.KeyCodeUtils;

import java.util.List;

public class BaseSyncActivity extends BaseGoogleDriveActivity implements SyncTask.Listener {
    private Dialog passwordChangedDialog;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the ConfirmPatternActivity launch below; a cancelled prompt
        // does nothing.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String keyCode = data.getStringExtra("keyCode");
            if (keyCode != null && keyCode.length() > 0) {
                // Normalizing first means the check and the save both see the same form of the key
                // code.
                keyCode = KeyCodeUtils.normalizeKeyCode(keyCode);
                if (PasswordStore.getInstance().checkKeyCode(keyCode)) {
                    // The sync restarts only when the save reports success; a failed save shows
                    // nothing.
                    if (PasswordStore.getInstance().saveKeyCode(keyCode)) {
                        checkFreeLimitOnUiThread();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.wrong_keycode, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void showPasswordChangedPrompt(List<SyncedFile> list, boolean hasPasswordChanged) {
        if (hasPasswordChanged) {
            // The dialog is built once and kept in the field, so repeated callbacks reuse it
            // instead of stacking new dialogs.
            if (passwordChangedDialog == null) {
                passwordChangedDialog = DialogUtils.createOkDialog(this,
                        getString(R.string.private_vault),
                        getString(R.string.password_changed_msg), new DialogUtils.OkButtonListener() {
                            @Override
                            public void onOKButtonOnClick() {
                                Intent intent1 = new Intent(BaseSyncActivity.this,
                                        ConfirmPatternActivity.class);
                                intent1.setAction("rarziptar7zip.GET_KEY_CODE_ACTION");
                                BaseSyncActivity.this.startActivityForResult(intent1,
                                        100);
                            }
                        });
            }
            if (passwordChangedDialog != null) {
                // The isShowing check keeps a second callback from calling show on a dialog that
                // is already visible.
                if (!passwordChangedDialog.isShowing()) {
                    passwordChangedDialog.show();
                }
            }
        }
    }

    @Override
    public void onCredentialsReceived(String accessToken, String email, String givenName, String familyName) {
        SyncPrefs.setAccessToken(accessToken);
        SyncPrefs.saveAccountInfo(email, givenName, familyName);
        checkFreeLimitOnUiThread();
    }

    /**
     * Nothing happens unless signed in. The limit query runs on the calling thread, and only its
     * boolean result is passed to the UI thread, which shows either a toast or a new SyncTask.
     */
    protected void checkFreeLimitOnUiThread() {
        if (SyncPrefs.isSignedIn()) {
            final boolean isFreeLimitExceeded = isFreeLimitExceeded();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFreeLimitExceeded) {
                        Toast.makeText(getApplicationContext(), R.string.exceed_free_limit,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        @SuppressLint("StaticFieldLeak") SyncTask syncTask = new SyncTask(
                                BaseSyncActivity.this);
                        // The thread-pool executor lets the sync run in parallel with other
                        // AsyncTasks instead of waiting on the default serial executor.
                        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                    }
                }
            });
        }
    }

    /**
     * Returns true only for unpurchased users with more than 30 accesses in the window: 30 passes
     * and 31 is blocked. Any exception returns false, so a database error never blocks syncing.
     */
    private boolean isFreeLimitExceeded() {
        int i = 0;
        if (AdsManager.isPurchased()) {
            return false;
        }

        try {
            long now = System.currentTimeMillis();
            // The int product 30*24*60*60 is 2,592,000. The L on the final factor makes the
            // multiply by 1000 long, giving 2,592,000,000 ms, which would overflow an int.
            long FREE_LIMIT = 30 * 24 * 60 * 60 * 1000L;//1 month

            VaultDatabase mVaultDatabase = new VaultDatabase(
                    PasswordStore.getInstance().getDatabaseName());
            long count = mVaultDatabase.countAccessesBetween(now - FREE_LIMIT, now);
            if (count > 30) {
                i = 1;
            }
            return i == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
