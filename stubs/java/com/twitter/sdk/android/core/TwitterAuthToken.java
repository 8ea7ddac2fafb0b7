/*
 * Stand-in for Twitter Kit's OAuth 1.0a token (not served): the token and secret that
 * TwitterAuthProvider.getCredential takes.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
