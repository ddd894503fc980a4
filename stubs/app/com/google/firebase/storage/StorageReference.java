/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): a path in the local bucket folder
 * (see FirebaseStorage).
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    static final String METADATA_SUFFIX = ".metadata";

    private final File mBucket;
    private final String mPath;

    StorageReference(File bucket, String path) {
        mBucket = bucket;
        mPath = path;
    }

    public StorageReference child(String path) {
        final String child = path.replaceAll("^/+|/+$", "");
        return new StorageReference(mBucket, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /** The files directly under this path (not the folders below it). */
    public Task<ListResult> listAll() {
        final List<StorageReference> items = new ArrayList<>();
        final File[] files = file().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().endsWith(METADATA_SUFFIX)) {
                    items.add(child(f.getName()));
                }
            }
        }
        // This ListResult has no prefixes or page token, unlike Firebase's.
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        final File file = file();
        if (!file.isFile() || !file.delete()) {
            // A missing object fails with FileNotFoundException here; Firebase fails with a
            // StorageException whose code is object-not-found.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + this));
        }
        new File(file.getPath() + METADATA_SUFFIX).delete();
        return Tasks.forResult(null);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(new File(uri.getPath()), file(), metadata);
    }

    private File file() {
        return mPath.isEmpty() ? mBucket : new File(mBucket, mPath);
    }

    @Override
    public String toString() {
        return "gs://" + mBucket.getName() + "/" + mPath;
    }
}
