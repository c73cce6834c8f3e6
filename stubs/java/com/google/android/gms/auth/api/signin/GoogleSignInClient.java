/*
 * Stand-in for Google Play services' GoogleSignInClient (sign-in cannot be had here). The sign-in
 * intent names no screen of this machine: whoever stands for the user answers it with RESULT_OK.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : options.scopes)
            scopes.add(s.getScopeUri());
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra("scopes", scopes);
    }

    public void signOut() {
        GoogleSignIn.prefs(context).edit().clear().apply();
    }
}
