// Stand-in for the Firebase core SDK (not served): the network failure type the app checks for.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
