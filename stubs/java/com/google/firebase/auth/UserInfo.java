// Stand-in for the Firebase Auth SDK (not served): one identity of a user (the Firebase account
// itself, "firebase", or a linked provider such as "password" or "facebook.com").
package com.google.firebase.auth;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getEmail();
}
