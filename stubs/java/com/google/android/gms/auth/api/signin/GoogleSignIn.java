/*
 * Stand-in for Google sign-in (Play services host not available): a sign-in intent handed back
 * as the activity result yields a fixed local test account (ID token: an unsigned JWT naming it);
 * anything else fails with SIGN_IN_CANCELLED (12501). The last account is kept in memory.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;

public class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String TEST_ID = "google-test-1001";
    private static final String TEST_EMAIL = "runner.google@example.com";

    static volatile GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !GoogleSignInClient.ACTION_SIGN_IN.equals(data.getAction())) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        }
        String serverClientId = data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID);
        boolean emailRequested = data.getBooleanExtra(GoogleSignInClient.EXTRA_EMAIL_REQUESTED, false);
        String idToken = serverClientId == null ? null : idToken(serverClientId);
        GoogleSignInAccount account = new GoogleSignInAccount(TEST_ID, emailRequested ? TEST_EMAIL : null,
                idToken, "Test", "Runner");
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }

    private static String idToken(String audience) {
        // The claims hold only iss, aud, sub and email. Google's ID tokens also carry exp and iat,
        // so code that reads the token's expiry or issue time finds neither here.
        String claims = "{\"iss\":\"accounts.google.com\",\"aud\":\"" + audience + "\",\"sub\":\"" + TEST_ID
                + "\",\"email\":\"" + TEST_EMAIL + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        Charset utf8 = Charset.forName("UTF-8");
        return Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(utf8), flags) + "."
                + Base64.encodeToString(claims.getBytes(utf8), flags) + ".";
    }
}
