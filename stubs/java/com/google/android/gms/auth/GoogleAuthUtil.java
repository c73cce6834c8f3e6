/*
 * Stand-in for Google Play services' GoogleAuthUtil (sign-in cannot be had here). It issues the
 * local account's access token: "local." + the account name, which the Drive stand-in server
 * (stubs/server) accepts; any other account is refused.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return getToken(context, account.name, scope);
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || !accountName.equals(GoogleSignIn.localEmail()))
            throw new GoogleAuthException("Unknown account: " + accountName);
        if (scope == null || !scope.startsWith("oauth2:"))
            throw new GoogleAuthException("Bad scope: " + scope);
        return "local." + accountName;
    }
}
