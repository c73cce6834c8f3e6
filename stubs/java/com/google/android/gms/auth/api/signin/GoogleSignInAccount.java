/*
 * Stand-in for Google Play services' GoogleSignInAccount (sign-in cannot be had here): the one
 * local account of this machine.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Set<Scope> scopes;

    GoogleSignInAccount(String email, String displayName, Set<Scope> scopes) {
        this.email = email;
        this.displayName = displayName;
        this.scopes = scopes;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return scopes;
    }
}
