/* Part of the file-store stand-in (see FirebaseStorage): a path in the store. */
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }
}
