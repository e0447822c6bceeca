/* Part of the file-store stand-in (see FirebaseStorage): copies the bytes a Uri points at into the
 * store when a listener is added, then hands it the copy's address on the main thread. */
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask {
    private final StorageReference reference;
    private final Uri source;

    UploadTask(StorageReference reference, Uri source) {
        this.reference = reference;
        this.source = source;
    }

    public UploadTask addOnSuccessListener(Activity activity, final OnSuccessListener<TaskSnapshot> listener) {
        File copy = new File(new File(activity.getFilesDir(), "firebase-storage"), reference.path);
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            copy.getParentFile().mkdirs();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return this;
        }
        final TaskSnapshot snapshot = new TaskSnapshot(Uri.fromFile(copy));
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(snapshot));
        return this;
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
