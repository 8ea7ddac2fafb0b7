// Stand-in for the Firebase Auth SDK (not served): accounts kept in memory by the running app
// (anonymous, e-mail and password, provider credentials, custom tokens: JWTs whose "uid" claim
// names the user), the current user, and failures with the SDK's error codes. Every task completes
// on the main looper. A user's ID token is "idtoken-<uid>".
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static FirebaseAuth current;
    private static Object currentApp;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    final List<FirebaseUser> accounts = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * The current user lives only in memory, so a new process starts signed out, unlike Firebase,
     * which keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    /** The accounts of the running application: a new application (a fresh install) has none. */
    public static synchronized FirebaseAuth getInstance() {
        Object app = FirebaseApp.getInstance().getApplicationContext();
        if (current == null || currentApp != app) {
            current = new FirebaseAuth();
            currentApp = app;
        }
        return current;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        // A fresh anonymous account is made on every call, even when an anonymous user is already
        // signed in; Firebase returns that signed-in anonymous user instead.
        return run(() -> {
            FirebaseUser user = newAccount(randomUid());
            user.anonymous = true;
            return signIn(user);
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        return run(() -> {
            checkEmail(email);
            if (password.length() < 6) {
                throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]",
                        "Password should be at least 6 characters");
            }
            if (findByEmail(email) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            FirebaseUser user = newAccount(randomUid());
            user.email = email;
            user.password = password;
            user.providers.put("password", email);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        return run(() -> signIn(passwordAccount(email, password)));
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return run(() -> {
            // The token is not checked with the provider and is itself the account key, so a token
            // not seen before makes a new account; Firebase verifies the token and finds the
            // account by the provider's user id.
            FirebaseUser user = findByCredential(credential);
            if (user == null) {
                user = newAccount(randomUid());
                user.providers.put(credential.provider, credential.identity);
            }
            return signIn(user);
        });
    }

    /** Takes a token minted by the back end: a JWT (signature not checked) whose "uid" claim names the user. */
    public Task<AuthResult> signInWithCustomToken(final String token) {
        checkNotEmpty(token);
        return run(() -> {
            String uid = null;
            String[] parts = token.split("\\.");
            try {
                if (parts.length >= 2) {
                    String claims = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                    uid = new JSONObject(claims).optString("uid", null);
                }
            } catch (IllegalArgumentException | JSONException e) {
                uid = null;
            }
            if (uid == null || uid.isEmpty()) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN",
                        "The custom token format is incorrect. Please check the documentation.");
            }
            for (FirebaseUser user : accounts) {
                if (user.getUid().equals(uid)) return signIn(user);
            }
            return signIn(newAccount(uid));
        });
    }

    /** The stand-in sends no mail: it checks the address as the service would and logs the request. */
    public Task<Void> sendPasswordResetEmail(final String email) {
        checkNotEmpty(email);
        return run(() -> {
            checkEmail(email);
            if (findByEmail(email) == null) throw userNotFound();
            Log.i("FirebaseAuth", "Password reset e-mail requested for " + email);
            return null;
        });
    }

    // ---------------------------------------------------------------- used by FirebaseUser and here

    <T> Task<T> run(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        main.post(() -> {
            try {
                T result;
                synchronized (FirebaseAuth.this) {
                    result = work.call();
                }
                source.setResult(result);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    AuthResult signIn(final FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    synchronized void removeAccount(FirebaseUser user) {
        accounts.remove(user);
        if (currentUser == user) currentUser = null;
    }

    FirebaseUser passwordAccount(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = findByEmail(email);
        if (user == null || !user.providers.containsKey("password")) throw userNotFound();
        if (!password.equals(user.password)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password.");
        }
        return user;
    }

    FirebaseUser findByCredential(AuthCredential credential) {
        for (FirebaseUser user : accounts) {
            if (credential.identity != null && credential.identity.equals(user.providers.get(credential.provider))) return user;
        }
        return null;
    }

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private FirebaseUser newAccount(String uid) {
        FirebaseUser user = new FirebaseUser(this, uid);
        accounts.add(user);
        return user;
    }

    private String randomUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
