/*
 * Base for activities that need a Google account with full Drive scope. signIn reuses the last
 * signed-in account when it already grants that scope; otherwise it launches the sign-in screen
 * with request code 1, and onActivityResult picks up the returned account. Both paths end in
 * handleSignedInAccount, which runs a DriveTask with this activity as its listener.
 * getSignedInAccountInfo reads the stored account without prompting.
 */
package norvania.rarzip7ziptar.sync.drive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import norvania.rarzip7ziptar.AdsFragmentActivity;
import norvania.rarzip7ziptar.common.AppLog;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseGoogleDriveActivity extends AdsFragmentActivity implements DriveTask.Listener {
    private static final String LOG_TAG = "BaseGoogleDriveActivity";
    public static final Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive");

    @Override
    protected void onActivityResult(int which, int resultCode, Intent data) {
        super.onActivityResult(which, resultCode, data);
        switch (which) {
            // Code 1 matches the sign-in launch in signIn; other request codes are left to the
            // superclass and subclasses.
            case 1:
                if (resultCode != RESULT_OK) {
                    AppLog.error(LOG_TAG, "Sign-in failed.");
                    return;
                }

                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Only a successful task yields an account to hand on; a failure is only logged.
                if (getAccountTask.isSuccessful()) {
                    handleSignedInAccount(getAccountTask.getResult());
                } else {
                    Log.e(LOG_TAG, "Sign-in failed.");
                }
                break;
        }
    }

    public void signIn() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(DRIVE_SCOPE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // The scope check sends an account that lacks Drive access through the consent screen
        // instead of reusing it.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            handleSignedInAccount(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(DRIVE_SCOPE)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

            startActivityForResult(googleSignInClient.getSignInIntent(), 1);
        }
    }

    /**
     * Returns display name, email and photo URL (null if there is no photo), or null when no
     * stored account has Drive scope. When forceRefresh is set, it also reruns the DriveTask.
     */
    protected String[] getSignedInAccountInfo(boolean forceRefresh)
    {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(DRIVE_SCOPE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            String[] info = new String[3];
            info[0] = signInAccount.getDisplayName();
            info[1] = signInAccount.getEmail();
            if(signInAccount.getPhotoUrl() != null)
            {
                info[2] = signInAccount.getPhotoUrl().toString();
            }

            if(forceRefresh)
            {
                handleSignedInAccount(signInAccount);
            }
            return info;
        }

        return null;
    }

    public void signOut()
    {
        // Builds the same options as signIn so the client signs out the same configuration.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(DRIVE_SCOPE)
                        .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        googleSignInClient.signOut();
    }

    private void handleSignedInAccount(GoogleSignInAccount account) {
        // Runs on the thread pool so Drive work is not serialized behind other AsyncTasks.
        @SuppressLint("StaticFieldLeak") DriveTask driveTask = new DriveTask(this, this);
        driveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
    }
}
