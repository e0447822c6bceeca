/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is not
 * served here). One in-memory tree per process, with the members the app calls. Listeners get
 * their events on the main thread after the call that caused them has returned, carrying the data
 * as it stood when the event arose.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Models are stored by their fields, as the real client stores them by their properties. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    final TreeMap<String, Object> root = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    private long lastKey = 0;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized String nextKey() {
        return String.format("-K%018d", ++lastKey);
    }

    void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** The node at path, or null. */
    synchronized Object get(String path) {
        Object node = root;
        for (String part : split(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** Writes (or, with null, deletes) the node at path and tells the parent's listeners. */
    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        String[] parts = split(path);
        TreeMap<String, Object> parent = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = parent.get(parts[i]);
            if (!(next instanceof TreeMap)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>();
                parent.put(parts[i], next);
            }
            parent = (TreeMap<String, Object>) next;
        }
        String key = parts[parts.length - 1];
        Object old = value == null ? parent.remove(key) : parent.put(key, value);
        String parentPath = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.query.path.equals(parentPath)) {
                registration.childWritten(key, old, value);
            }
        }
    }

    static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Strings, numbers and booleans stay as they are; maps are copied; objects become maps. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : MAPPER.convertValue(value, Map.class);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                copy.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
        }
        return copy.isEmpty() ? null : copy;
    }
}
