/* Part of the realtime database stand-in (see FirebaseDatabase): a path in the tree. */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /** A child under a new unique key that sorts after every key made before it. */
    public DatabaseReference push() {
        return child(database.nextKey());
    }

    public void setValue(Object value) {
        database.set(path, FirebaseDatabase.toStored(value));
    }

    public void removeValue() {
        database.set(path, null);
    }
}
