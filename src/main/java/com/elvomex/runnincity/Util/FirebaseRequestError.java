/*
 * Collapses Firebase Realtime Database error codes into two categories. INVALID_TOKEN,
 * PERMISSION_DENIED and EXPIRED_TOKEN map to tokenError. Every other listed code, and any unlisted
 * one through default, maps to internetError.
 */
package com.elvomex.runnincity.Util;

import com.google.firebase.database.DatabaseError;

/**
 * Détermine le code d'erreur à renvoyer selon la request firebase
 */

public class FirebaseRequestError {

    public static Error checkDatabaseError(DatabaseError databaseError){
        // A new token-related code needs its own case here; otherwise default sends it to
        // internetError.
        switch (databaseError.getCode()){
            case DatabaseError.UNKNOWN_ERROR:
                return Error.internetError;
            case DatabaseError.UNAVAILABLE:
                return Error.internetError;
            case  DatabaseError.USER_CODE_EXCEPTION:
                return Error.internetError;
            case DatabaseError.NETWORK_ERROR:
                return Error.internetError;
            case DatabaseError.OVERRIDDEN_BY_SET:
                return Error.internetError;
            case DatabaseError.MAX_RETRIES:
                return Error.internetError;
            case DatabaseError.INVALID_TOKEN:
                return Error.tokenError;
            case DatabaseError.PERMISSION_DENIED:
                return Error.tokenError;
            case DatabaseError.WRITE_CANCELED:
                return Error.internetError;
            case DatabaseError.DATA_STALE:
                return Error.internetError;
            case DatabaseError.OPERATION_FAILED:
                return Error.internetError;
            case DatabaseError.DISCONNECTED:
                return Error.internetError;
            case DatabaseError.EXPIRED_TOKEN:
                return Error.tokenError;
            default:
                return Error.internetError;
        }
    }

    public enum Error {
        internetError,
        tokenError
    }

}
