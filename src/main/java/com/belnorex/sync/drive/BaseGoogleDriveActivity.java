/*
 * Signs the user in with a Google account limited to the per-file Drive scope, then hands that
 * account to a background token fetch. Both signIn and getAccountInfo check the last signed-in
 * account first. If it already holds the scope, they skip the sign-in screen and start
 * TokenFetchTask directly. Otherwise signIn launches the sign-in intent with request code 1, and
 * its result returns through onActivityResult. Token, name, email and photo reach the subclass
 * through its onTokenReceived callback.
 */
package com.belnorex.sync.drive;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.belnorex.AdsFragmentActivity;
import com.belnorex.license.Logger;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseGoogleDriveActivity extends AdsFragmentActivity implements TokenFetchTask.TokenCallback {

    private static final String TAG = BaseGoogleDriveActivity.class.getSimpleName();

    /**
     * This is the only scope checked or requested here, and TokenFetchTask builds its token
     * request from the same URI, so changing it changes both the grant and the token.
     */
    public static final Scope DRIVE_FILE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");

    static {
        new Scope("https://www.googleapis.com/auth/drive.appdata");
    }

    /**
     * Returns name, email and photo URL when the last signed-in account already holds
     * DRIVE_FILE_SCOPE, or null when there is no account or the scope is missing. The photo entry
     * stays null when the account has no photo. With fetchToken true it also starts a token fetch,
     * whose result arrives later through onTokenReceived.
     */
    protected String[] getAccountInfo(boolean fetchToken) {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(DRIVE_FILE_SCOPE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            String[] accountInfo = new String[3];
            accountInfo[0] = signInAccount.getDisplayName();
            accountInfo[1] = signInAccount.getEmail();
            if (signInAccount.getPhotoUrl() != null) {
                accountInfo[2] = signInAccount.getPhotoUrl().toString();
            }

            if (fetchToken)
                startTokenFetch(signInAccount);
            return accountInfo;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 must match the code passed to startActivityForResult in signIn; other
        // codes are handled only by the superclass.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                Logger.logDebug(TAG, "Sign-in failed.");
                return;
            }
            Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            // If the result was OK but the account cannot be read from the intent, only an error
            // is logged and the callback is never reached.
            if (signInTask.isSuccessful()) {
                startTokenFetch(signInTask.getResult());
            } else {
                Log.e(TAG, "Sign-in failed.");
            }
        }
    }

    public void signIn() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(DRIVE_FILE_SCOPE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // An account that signed in earlier without the Drive scope fails containsAll, so it goes
        // through the sign-in screen again, which requests the scope.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            startTokenFetch(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(DRIVE_FILE_SCOPE)
                            .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

            // The result of the sign-in Intent is handled in onActivityResult.
            startActivityForResult(client.getSignInIntent(), 1);
        }
    }

    /**
     * Uses the same options as signIn; the Task returned by signOut is not awaited, so sign-out
     * completes asynchronously.
     */
    public void signOut() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(DRIVE_FILE_SCOPE)
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        client.signOut();
    }

    private void startTokenFetch(GoogleSignInAccount googleAccountTask) {
        // Runs on the shared thread pool rather than the default serial executor, so the fetch
        // does not queue behind other AsyncTasks; the activity serves as both context and
        // callback.
        new TokenFetchTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, googleAccountTask);
    }
}
