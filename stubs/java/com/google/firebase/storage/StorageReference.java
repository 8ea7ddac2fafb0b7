// Stand-in for the Firebase Storage SDK (not served): an object path in the bucket folder. Its
// download URL is a file: Uri of the local copy; tasks complete on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Each task runs file() inside a main-looper post, so the seed copy and the file read happen on
 * the main thread. A missing seed fails the task with ERROR_OBJECT_NOT_FOUND.
 */
public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path + "/" + pathString);
    }

    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(Uri.fromFile(file()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                File file = file();
                if (file.length() > maxDownloadSizeBytes) {
                    throw new StorageException(StorageException.ERROR_UNKNOWN, "the maximum allowed size was exceeded.");
                }
                source.setResult(Files.readAllBytes(file.toPath()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** The local file of the object, copied from the seed files on first use. */
    private File file() throws StorageException, IOException {
        File folder = new File(FirebaseApp.getInstance().getApplicationContext().getCacheDir(), "firebase-storage/" + bucket);
        File file = new File(folder, path);
        if (!file.isFile()) {
            InputStream in = path.isEmpty() ? null : StorageReference.class.getResourceAsStream("/firebase/storage/" + path);
            if (in == null) throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.");
            try (InputStream seed = in) {
                file.getParentFile().mkdirs();
                Files.copy(seed, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return file;
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
