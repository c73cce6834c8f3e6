/*
 * Stand-in for Google Play services' GoogleSignIn (sign-in cannot be had here). There is one local
 * account, named by the system property drive.account (default vault.user@localhost); signing in
 * records the scopes the sign-in intent asked for, signing out forgets them.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    private static Context appContext;

    static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return context.getApplicationContext().getSharedPreferences("gms_signin_standin", Context.MODE_PRIVATE);
    }

    public static String localEmail() {
        return System.getProperty("drive.account", "vault.user@localhost");
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Set<String> uris = prefs(context).getStringSet("scopes", null);
        if (uris == null)
            return null;
        Set<Scope> scopes = new HashSet<>();
        for (String uri : uris)
            scopes.add(new Scope(uri));
        String email = localEmail();
        // The display name is cut from the email before its '@', not taken from a profile as in
        // the library.
        return new GoogleSignInAccount(email, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')), scopes);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Context context = appContext;
        // A null intent, or a context not yet recorded by prefs or getClient, gives a task with a
        // null result that is simply unsuccessful, not the library's failed task carrying an
        // ApiException.
        if (data == null || context == null)
            return new Task<>(null);
        ArrayList<String> scopes = data.getStringArrayListExtra("scopes");
        prefs(context).edit().putStringSet("scopes", new HashSet<>(scopes == null ? new ArrayList<>() : scopes)).apply();
        return new Task<>(getLastSignedInAccount(context));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }
}
