// Stand-in for the Firebase Realtime Database SDK (not served): the value a transaction works on.
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return ClassMapper.toPlain(node);
    }

    public void setValue(Object value) {
        node = ClassMapper.toTree(value);
    }
}
