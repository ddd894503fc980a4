/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): the bucket of the default FirebaseApp
 * (google_storage_bucket) is a local folder, <app dir "firebase-storage">/<bucket>; each stored file
 * keeps its metadata beside it in "<name>.metadata" (java.util.Properties). Tasks are play-services
 * Tasks; listeners added without an executor run on the main thread.
 */
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private final File mRoot;

    private FirebaseStorage(File root) {
        mRoot = root;
    }

    public static FirebaseStorage getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        final File storage = app.getApplicationContext().getDir("firebase-storage", Context.MODE_PRIVATE);
        return new FirebaseStorage(new File(storage, app.getOptions().getStorageBucket()));
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot, "");
    }
}
