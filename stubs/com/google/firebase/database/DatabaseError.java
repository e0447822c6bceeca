/* Part of the realtime database stand-in (see FirebaseDatabase): the in-memory tree never cancels
 * a listener, so nothing makes one of these; the listeners' signatures name it. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
