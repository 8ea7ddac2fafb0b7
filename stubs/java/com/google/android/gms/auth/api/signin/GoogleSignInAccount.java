/*
 * Stand-in for a Google sign-in account (Play services host not available): the local test
 * account handed back by the sign-in stand-in.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String idToken;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String id, String email, String idToken, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    /** Null unless the options asked for the e-mail. */
    public String getEmail() {
        return email;
    }

    /** Null unless the options asked for an ID token. */
    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return givenName + " " + familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
