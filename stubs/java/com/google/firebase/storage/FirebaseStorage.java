// Stand-in for the Firebase Storage SDK (not served): a bucket kept as files in a folder of the
// app's cache; each object is copied there at first use from /firebase/storage/<path> on the class path.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private static final String BUCKET = "your-firebase-project-id.appspot.com";

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(BUCKET, "");
    }

    /** Takes "gs://bucket/path/to/object". */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "") : new StorageReference(rest.substring(0, slash), rest.substring(slash + 1));
    }
}
