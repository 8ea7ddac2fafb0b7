// Stand-in for the Firebase Auth SDK (not served): the result of a sign-in or link.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
