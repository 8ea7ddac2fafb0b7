// Stand-in for the Firebase Functions SDK (not served): callable functions are POSTed to the HTTP
// back end whose base URL is the app's string resource cloud_functions_base_url.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
