// Stand-in for the Firebase Realtime Database SDK (not served): a location of the in-memory tree,
// optionally ordered by a child, that value listeners can watch until they are removed.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;
    final List<String> orderByChild;

    Query(List<String> path, List<String> orderByChild) {
        this.path = path;
        this.orderByChild = orderByChild;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, Repo.parsePath(childPath));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Accepted: the whole tree is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.get().listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.get().listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.get().unlisten(listener);
    }
}
