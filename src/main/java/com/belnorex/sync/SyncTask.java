/*
 * Runs SyncManager.sync on a background thread and reports to a weakly held listener, passing the
 * forced flag from the first parameter. A PasswordChangedException gives a true result, which
 * reaches the listener as passwordChanged. A ProcessException, raised for auth errors, leads to
 * one retry: a new drive.file token is fetched for the stored email, the manager is reset and the
 * token stored, and sync runs again. If that retry throws, the error is kept and onPostExecute
 * clears the token and shows a session-expired dialog or toast. The task is added to the app's
 * running-task list before it runs and removed after it finishes.
 */
package com.belnorex.sync;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.belnorex.BigDApp;
import com.belnorex.crypto.Dialogs;
import com.belnorex.sync.error.DatabaseNotOpenedException;
import com.belnorex.sync.error.DriveFileNotFoundException;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.PasswordChangedException;
import com.belnorex.sync.error.ProcessException;

import norvania.rarzip7ziptar.R;

import java.lang.ref.WeakReference;

public class SyncTask extends AsyncTask<Boolean, Void, Boolean> {
    /**
     * Weak so a pending sync does not keep the listener, such as an activity, from being
     * collected.
     */
    private WeakReference<SyncListener> listenerRef;
    /**
     * Stays null when sync returned null or threw before assigning it.
     */
    private SyncResult[] results;

    public interface SyncListener {
        void onSyncStart();

        void onSyncResult(SyncResult[] results, boolean passwordChanged, boolean needRestartActivity);
    }

    public SyncTask(SyncListener listener) {
        listenerRef = new WeakReference<SyncListener>(listener);
    }

    /**
     * Replaces the listener that gets the start and result callbacks.
     */
    public void setManager(SyncListener listener) {
        listenerRef = new WeakReference<SyncListener>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BigDApp.getInstance().addRunningTask(this);

        SyncListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSyncStart();
        }
    }

    /**
     * Set only when the token refresh and retry themselves fail.
     */
    private ProcessException syncError;
    /**
     * Built once; later failures show the same dialog again when it is hidden.
     */
    private Dialog errorDialog;

    @Override
    protected Boolean doInBackground(Boolean... params) {
        boolean forced = false;
        try {

            if (params != null && params.length > 0) {
                forced = params[0];
            }

            results = SyncManager.getInstance().sync(forced);
        } catch (DriveFileNotFoundException e) {
            e.printStackTrace();
        } catch (PasswordChangedException e) {
            e.printStackTrace();
            return true;
        } catch (DatabaseNotOpenedException e) {
            e.printStackTrace();
        } catch (NullTokenException e) {
            e.printStackTrace();
        } catch (ProcessException e1) {
            e1.printStackTrace();
            try {

                //Try get new token
                String[] accountInfo = SyncManager.getAccountInfo();
                if (accountInfo[1] != null && accountInfo[1].length() > 0) {
                    // Fetches a fresh token for the stored email with the drive.file scope.
                    String token = GoogleAuthUtil.getToken(BigDApp.getInstance(), accountInfo[1], "oauth2:https://www.googleapis.com/auth/drive.file");
                    SyncManager manager = SyncManager.getInstance();
                    manager.reset();
                    SyncManager.setToken(token);
                    // A second ProcessException from this call is caught below and recorded as
                    // syncError.
                    results = SyncManager.getInstance().sync(forced);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                syncError = e1;
            }

        }
        // False covers success and every failure except a changed password; results tells the
        // listener whether data arrived.
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        BigDApp.getInstance().removeRunningTask(this);

        boolean needRestartActivity = false;
        // When a reset was asked for during the sync, the manager is reset and the listener is asked to restart
        // the activity.
        if (BigDApp.getInstance().takeRestartRequest()) {
            // The restart request is consumed here; resetting makes the next getInstance build a
            // new manager.
            SyncManager.getInstance().reset();
            needRestartActivity = true;
        }

        SyncListener listener = listenerRef.get();
        if (syncError != null) {
            // The rejected token is cleared so the following sign-in stores a fresh one.
            SyncManager.setToken(null);
            SyncManager.getInstance().reset();
            if (listener != null && listener instanceof BaseSyncActivity) {
                try {
                    if (errorDialog == null) {
                        final BaseSyncActivity activity = (BaseSyncActivity) listener;
                        errorDialog = Dialogs.showOkDialogByResId(activity, R.string.private_vault, R.string.session_expired, new Dialogs.OkListener() {
                            @Override
                            public void onOk() {
                                // Signing out and then back in obtains a new session.
                                activity.signOut();
                                activity.signIn();
                            }
                        });
                    } else if (!errorDialog.isShowing()){
                        errorDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BigDApp.getInstance(), R.string.session_expired, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(BigDApp.getInstance(), R.string.session_expired, Toast.LENGTH_SHORT).show();
            }
        }

        if (listener != null) {
            // Called whenever the listener still exists, even after an error; results may be null.
            listener.onSyncResult(results, result, needRestartActivity);
        }
    }
}
