/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): an upload of a local file into the
 * bucket folder. It starts on the main thread once the caller's code there has added its listeners,
 * copies in chunks telling the progress listeners, then writes the metadata file; a file that cannot
 * be written fails the task.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    private static final int CHUNK = 16 * 1024;

    private final TaskCompletionSource<TaskSnapshot> mResult = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> mProgressListeners = new ArrayList<>();

    UploadTask(File source, File target, StorageMetadata metadata) {
        // The whole copy runs later in one main-thread message, so progress listeners added after
        // it ran are never called; Firebase uploads on its own background threads.
        new Handler(Looper.getMainLooper()).post(() -> upload(source, target, metadata));
    }

    private void upload(File source, File target, StorageMetadata metadata) {
        final long total = source.length();
        long sent = 0;
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[CHUNK];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    for (OnProgressListener<? super TaskSnapshot> listener : mProgressListeners) {
                        listener.onProgress(new TaskSnapshot(sent, total, target));
                    }
                }
            }
            metadata.store(new File(target.getPath() + StorageReference.METADATA_SUFFIX));
            mResult.setResult(new TaskSnapshot(sent, total, target));
        } catch (IOException e) {
            target.delete();
            mResult.setException(e);
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return mResult.getTask().addOnSuccessListener(listener);
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return mResult.getTask().addOnFailureListener(listener);
    }

    public static class TaskSnapshot {

        private final long mBytesTransferred;
        private final long mTotalByteCount;
        private final File mTarget;

        TaskSnapshot(long bytesTransferred, long totalByteCount, File target) {
            mBytesTransferred = bytesTransferred;
            mTotalByteCount = totalByteCount;
            mTarget = target;
        }

        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }

        /**
         * A file URI of the stored copy, not a resumable upload session URI as from Firebase.
         */
        public Uri getUploadSessionUri() {
            return Uri.fromFile(mTarget);
        }
    }
}
