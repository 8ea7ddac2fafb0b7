// Stand-in for the Firebase Auth SDK (not served): an auth failure with its error code
// (ERROR_USER_NOT_FOUND, ERROR_WRONG_PASSWORD, ...).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
