/*
 * Stand-in for the Firebase Storage client (com.google.firebase:firebase-storage is not served
 * here), with the members the app calls: an upload copies the file into a folder on this machine
 * (under the uploading app's files, at the reference's path), and the copy's Uri is its download
 * address.
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
