// Stand-in for the Firebase Auth SDK (not served): a provider credential. The stand-in knows a
// provider account by the provider id and the credential's token.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String identity;

    AuthCredential(String provider, String identity) {
        this.provider = provider;
        this.identity = identity;
    }
}
