// Stand-in for the Firebase Auth SDK (not served): an account of the in-memory auth stand-in,
// with its linked providers. Its ID token is "idtoken-<uid>".
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {

    private final FirebaseAuth auth;
    private final String uid;
    String email;
    String password;
    boolean anonymous;
    /** Linked providers: provider id -> the identity it knows the user by (e-mail or token). */
    final Map<String, String> providers = new LinkedHashMap<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** The Firebase identity first, then one entry per linked provider. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (final String provider : providers.keySet()) {
            data.add(new UserInfo() {
                public String getUid() {
                    return providers.get(provider);
                }

                public String getProviderId() {
                    return provider;
                }

                public String getEmail() {
                    return email;
                }
            });
        }
        return data;
    }

    /**
     * In this stub forceRefresh is ignored and the token is always "idtoken-" followed by the uid.
     * Firebase instead returns a signed JWT, and fetches a fresh one when forceRefresh is true.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.run(() -> {
            checkExists();
            return new GetTokenResult("idtoken-" + uid);
        });
    }

    public Task<AuthResult> linkWithCredential(@NonNull final AuthCredential credential) {
        return auth.run(() -> {
            checkExists();
            if (auth.findByCredential(credential) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.");
            }
            if (providers.containsKey(credential.provider)) {
                throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
            }
            providers.put(credential.provider, credential.identity);
            anonymous = false;
            return () -> this;
        });
    }

    /**
     * No recent-login check is made here. Firebase can refuse an e-mail change with
     * ERROR_REQUIRES_RECENT_LOGIN when the user last signed in too long ago.
     */
    public Task<Void> updateEmail(@NonNull final String newEmail) {
        return auth.run(() -> {
            checkExists();
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser owner = auth.findByEmail(newEmail);
            if (owner != null && owner != this) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            email = newEmail;
            if (providers.containsKey("password")) providers.put("password", newEmail);
            return null;
        });
    }

    public Task<Void> reauthenticate(@NonNull final AuthCredential credential) {
        return auth.run(() -> {
            checkExists();
            if (auth.findByCredential(credential) != this) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                        "The supplied credentials do not correspond to the previously signed in user.");
            }
            return null;
        });
    }

    public Task<AuthResult> unlink(@NonNull final String provider) {
        return auth.run(() -> {
            checkExists();
            if (providers.remove(provider) == null) {
                throw new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.");
            }
            if (provider.equals("password")) password = null;
            return () -> this;
        });
    }

    public Task<Void> delete() {
        return auth.run(() -> {
            checkExists();
            auth.removeAccount(this);
            return null;
        });
    }

    private void checkExists() throws FirebaseAuthException {
        if (!auth.accounts.contains(this)) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
    }
}
