// Stand-in for the Firebase Realtime Database SDK (not served): a location in the in-memory tree
// that can be read and written. Writes change the tree at once; their tasks and completion
// callbacks finish on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference extends Query {

    private static final String URL = "https://your-firebase-project-id.firebaseio.com";

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Repo.join(path, Repo.parsePath(pathString)));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference push() {
        return child(Repo.get().pushKey());
    }

    public Task<Void> setValue(Object value) {
        Repo.get().set(path, ClassMapper.toTree(value));
        return completed();
    }

    public void setValue(Object value, final CompletionListener listener) {
        Repo.get().set(path, ClassMapper.toTree(value));
        Repo.get().post(() -> listener.onComplete(null, this));
    }

    /** Each key is a path relative to this location; a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(Repo.parsePath(entry.getKey()), ClassMapper.toTree(entry.getValue()));
        }
        Repo.get().update(path, values);
        return completed();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Runs the handler's function on the current value (on the main looper); the result is written
     * only if the value did not change meanwhile, else the function runs again on the new value.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final Repo repo = Repo.get();
        repo.post(() -> {
            for (int attempt = 0; attempt < 25; attempt++) {
                Object before = repo.get(path);
                Transaction.Result result;
                try {
                    result = handler.doTransaction(new MutableData(before));
                } catch (RuntimeException e) {
                    handler.onComplete(DatabaseError.fromException(e), false, null);
                    return;
                }
                if (!result.isSuccess()) {
                    handler.onComplete(null, false, new DataSnapshot(this, before, null));
                    return;
                }
                synchronized (repo) {
                    if (Objects.equals(repo.get(path), before)) {
                        repo.set(path, result.data.node);
                        handler.onComplete(null, true, new DataSnapshot(this, result.data.node, null));
                        return;
                    }
                }
            }
            handler.onComplete(new DatabaseError(DatabaseError.MAX_RETRIES, "The transaction had too many retries"), false, null);
        });
    }

    private Task<Void> completed() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Repo.get().post(() -> source.setResult(null));
        return source.getTask();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(URL);
        for (String key : path) url.append('/').append(key);
        return path.isEmpty() ? url + "/" : url.toString();
    }
}
