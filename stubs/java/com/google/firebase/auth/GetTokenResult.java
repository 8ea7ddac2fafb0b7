// Stand-in for the Firebase Auth SDK (not served): an ID token, "idtoken-<uid>" in this stand-in.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
