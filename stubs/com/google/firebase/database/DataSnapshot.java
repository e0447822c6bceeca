/* Part of the realtime database stand-in (see FirebaseDatabase): a node's data at one moment. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final List<DataSnapshot> children;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
        this.children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
    }

    DataSnapshot(DatabaseReference ref, List<DataSnapshot> children) {
        this.ref = ref;
        this.value = null;
        this.children = children;
    }

    /** A stored string, number or boolean as it is; an object as a map of its fields. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(value, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
