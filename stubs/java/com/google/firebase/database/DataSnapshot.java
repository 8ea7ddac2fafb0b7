// Stand-in for the Firebase Realtime Database SDK (not served): an unchanging copy of the data at a
// location, with its children in key order (or in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final List<String> orderByChild;

    DataSnapshot(DatabaseReference ref, Object node, List<String> orderByChild) {
        this.ref = ref;
        this.node = node;
        this.orderByChild = orderByChild;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return ClassMapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(ClassMapper.toPlain(node), valueType);
    }

    public DataSnapshot child(String path) {
        List<String> segments = Repo.parsePath(path);
        return new DataSnapshot(new DatabaseReference(Repo.join(ref.path, segments)), Repo.at(node, segments), null);
    }

    public boolean hasChild(String path) {
        return Repo.at(node, Repo.parsePath(path)) != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Repo.children(node, orderByChild)) {
            children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue(), null));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
