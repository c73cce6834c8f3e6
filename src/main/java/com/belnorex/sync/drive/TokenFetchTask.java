/*
 * Fetches an OAuth access token for the Drive file scope on a background thread and delivers it on
 * the main thread, together with the account's name, email and photo URL. The context and the
 * callback are both held weakly so a running task does not keep a finished activity alive. If
 * either has been collected, the fetch or the delivery is skipped. Any failure yields null, and a
 * null result is not delivered.
 */
package com.belnorex.sync.drive;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.lang.ref.WeakReference;

class TokenFetchTask extends AsyncTask<GoogleSignInAccount, Void, String[]> {

    protected interface TokenCallback {
        void onTokenReceived(String accessToken, String displayName, String email, String photoUrl);
    }

    private WeakReference<TokenCallback> listenerRef;

    private WeakReference<Context> contextRef;

    TokenFetchTask(Context context, TokenCallback listener) {
        listenerRef = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String[] doInBackground(GoogleSignInAccount... accounts) {
        try {
            Context context = contextRef.get();
            if (context != null && accounts.length > 0) {
                GoogleSignInAccount account = accounts[0];
                if (account != null && account.getAccount() != null) {
                    // getToken blocks on the network, which is why it runs in the background; the
                    // scope string is the prefix "oauth2:" followed by the scope URI.
                    String token = GoogleAuthUtil.getToken(
                            context,
                            account.getAccount(),
                            "oauth2:" + BaseGoogleDriveActivity.DRIVE_FILE_SCOPE.getScopeUri()
                    );
                    // Unlike getAccountInfo, which leaves a null entry, a missing photo here
                    // becomes an empty string.
                    String photoUrl = "";
                    if (account.getPhotoUrl() != null)
                        photoUrl = account.getPhotoUrl().toString();
                    return new String[]{token, account.getDisplayName(), account.getEmail(), photoUrl};
                }
            }
        } catch (IOException transientEx) {
            transientEx.printStackTrace();
        } catch (GoogleAuthException authEx) {
            authEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, and also when the context is gone, no account was passed,
        // or the account has no Account object.
        return null;
    }

    @Override
    protected void onPostExecute(String[] tokenAndInfo) {
        super.onPostExecute(tokenAndInfo);
        TokenCallback listener = listenerRef.get();
        // Array order must match onTokenReceived's parameters: token, name, email, photo.
        if (listener != null && tokenAndInfo != null)
            listener.onTokenReceived(tokenAndInfo[0], tokenAndInfo[1], tokenAndInfo[2], tokenAndInfo[3]);
    }
}
