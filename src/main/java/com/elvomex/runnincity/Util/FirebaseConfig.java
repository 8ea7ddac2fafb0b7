/*
 * Bundles the default Firebase Storage and Remote Config instances and the storage root reference
 * behind getters and setters. All three are fetched when an instance is constructed;
 * mPathReference stays null until a caller sets it.
 */
package com.elvomex.runnincity.Util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class FirebaseConfig {

    FirebaseStorage mFirebaseStorage = FirebaseStorage.getInstance();
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Taken from the initial storage instance, so replacing mFirebaseStorage through its setter
     * does not update this reference.
     */
    StorageReference storageRef = mFirebaseStorage.getReference();
    StorageReference mPathReference ;

    public FirebaseStorage getmFirebaseStorage() {
        return mFirebaseStorage;
    }

    public void setmFirebaseStorage(FirebaseStorage mFirebaseStorage) {
        this.mFirebaseStorage = mFirebaseStorage;
    }

    public FirebaseRemoteConfig getmFirebaseRemoteConfig() {
        return mFirebaseRemoteConfig;
    }

    public void setmFirebaseRemoteConfig(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        this.mFirebaseRemoteConfig = mFirebaseRemoteConfig;
    }

    public StorageReference getStorageRef() {
        return storageRef;
    }

    public void setStorageRef(StorageReference storageRef) {
        this.storageRef = storageRef;
    }

    public StorageReference getmPathReference() {
        return mPathReference;
    }

    public void setmPathReference(StorageReference mPathReference) {
        this.mPathReference = mPathReference;
    }
}
