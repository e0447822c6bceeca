/* Part of the realtime database stand-in (see FirebaseDatabase): a node's children, filtered. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    private boolean matches(Object child) {
        if (orderBy == null || equalTo == null) {
            return true;
        }
        return child instanceof Map && Objects.equals(((Map<?, ?>) child).get(orderBy), equalTo);
    }

    /** The children as they stand now, in key order, that this query keeps. */
    private List<DataSnapshot> children() {
        // Children come in key order even after orderByChild, unlike the real client, which sorts
        // them by that child's value.
        List<DataSnapshot> children = new ArrayList<>();
        synchronized (database) {
            Object node = database.get(path);
            if (node instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                    if (matches(entry.getValue())) {
                        children.add(snapshot((String) entry.getKey(), entry.getValue()));
                    }
                }
            }
        }
        return children;
    }

    private DataSnapshot snapshot(String key, Object value) {
        return new DataSnapshot(new DatabaseReference(database, path + "/" + key), value);
    }

    public void addChildEventListener(final ChildEventListener listener) {
        synchronized (database) {
            Registration registration = new Registration(this, listener);
            for (final DataSnapshot child : children()) {
                registration.post(() -> listener.onChildAdded(child, null));
            }
            database.registrations.add(registration);
        }
    }

    /**
     * Detaches a listener that addChildEventListener attached at this path. Its events that are
     * still pending are dropped.
     */
    public void removeEventListener(ChildEventListener listener) {
        synchronized (database) {
            for (Registration registration : new ArrayList<>(database.registrations)) {
                if (registration.listener == listener && registration.query.path.equals(path)) {
                    registration.removed = true;
                    database.registrations.remove(registration);
                }
            }
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // This snapshot's getValue() gives null, since only its children are filled, unlike the
        // real client, which gives the node's whole value.
        final DataSnapshot node = new DataSnapshot(new DatabaseReference(database, path), children());
        database.post(() -> listener.onDataChange(node));
    }

    static class Registration {
        final Query query;
        private final ChildEventListener listener;
        private volatile boolean removed = false;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void childWritten(String key, Object old, Object value) {
            final boolean was = old != null && query.matches(old);
            final boolean is = value != null && query.matches(value);
            // previousChildName is always null and onChildMoved never fires, unlike the real
            // client, which names the preceding sibling and reports moves.
            final DataSnapshot child = query.snapshot(key, is ? value : old);
            if (is) {
                post(() -> {
                    if (was) {
                        listener.onChildChanged(child, null);
                    } else {
                        listener.onChildAdded(child, null);
                    }
                });
            } else if (was) {
                post(() -> listener.onChildRemoved(child));
            }
        }

        /** Posts an event, which a listener removed before it is delivered does not get. */
        void post(Runnable event) {
            query.database.post(() -> {
                if (!removed) {
                    event.run();
                }
            });
        }
    }
}
