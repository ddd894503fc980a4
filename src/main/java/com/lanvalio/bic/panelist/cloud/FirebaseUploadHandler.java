/*
 * Collects the app's log files into one zip archive and uploads it to Firebase Storage under the
 * user's uid, reporting the outcome through CloudEventDispatcher. postUploadLogs checks Firebase
 * login and queues a message; handleMessage then runs onUploadLogs on this handler's Looper.
 * onUploadLogs writes the archive into the app files directory, lists and deletes the user's old
 * remote files, and only then calls startUploadTask. Storage listeners added without an executor
 * run on the main thread, so startUploadTask and UploadObserver's callbacks run there.
 * UploadObserver forwards progress, success and failure, and deletes the local archive in the last
 * two cases.
 */
package com.lanvalio.bic.panelist.cloud;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class FirebaseUploadHandler extends Handler {
    private static final String DTAG = "FirebaseUploadHandler";

    private static final int MSG_UPLOAD_LOGS            = 0;

    private static final String REMOTE_LOGS_PATH_FMT    = "app/com.lanvalio.bic.panelist/logs/%s/%s";
    private static final String REMOTE_LOGS_PREFIX      = "panelist";
    private static final String REMOTE_USER_LOGS_PATH_FMT    = "app/com.lanvalio.bic.panelist/logs/%s";
    /**
     * Second-precision local timestamp for the archive name, giving names of the form
     * "panelist-yyyyMMdd-HHmmss-logs.zip".
     */
    private static final DateTimeFormatter REMOTE_LOGS_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");


    private final File mFilesDir;

    private final CloudSettings mSettings;

    private final CloudEventDispatcher mDispatcher;

    private final StorageReference mFirebaseStorage;

    /**
     * Built once in the constructor, so the root check, locale and OS values reflect the moment
     * the handler was created and are attached unchanged to every upload.
     */
    private final StorageMetadata mStorageMeta;

    FirebaseUploadHandler(Looper looper,
                          CloudEventDispatcher dispatcher,
                          CloudSettings settings,
                          File appFilesDir) {
        super(looper);

        //
        // Store general information
        //
        mFilesDir = appFilesDir;
        mSettings = settings;
        mDispatcher = dispatcher;

        //
        // Create firebase upload reference
        //
        mFirebaseStorage = FirebaseStorage.getInstance()
                                          .getReference();

        //
        // Create static metadata
        //
        mStorageMeta = new StorageMetadata.Builder()
                .setCustomMetadata("Device", "Android")
                .setCustomMetadata("DeviceModel", Build.MODEL)
                .setCustomMetadata("DeviceRooted", String.valueOf(isRooted()))
                .setCustomMetadata("Country", Locale.getDefault().getCountry())
                .setCustomMetadata("Language", Locale.getDefault().getLanguage())
                .setCustomMetadata("OsApi", String.valueOf(Build.VERSION.SDK_INT))
                .setCustomMetadata("OsVersion", Build.VERSION.RELEASE)
                .build();
    }

    /**
     * Message codes other than MSG_UPLOAD_LOGS are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPLOAD_LOGS:
                onUploadLogs();
                break;
            default:
                break;
        }
    }

    //
    //
    // Public interface
    //
    //

    boolean postUploadLogs() {
        // Login is checked only at posting time; the uid itself is read later, when the message is
        // handled and again when the upload starts.
        if (!mSettings.isFirebaseAuthenticated()) {
            Log.e(DTAG, "Request to upload App log while not firebase authenticated...");
            return false;
        }

        // Returns before any work is done. The outcome arrives later through the dispatcher; an
        // archive that cannot be written is a failure, and no event is posted when there is
        // nothing to send.
        sendEmptyMessage(MSG_UPLOAD_LOGS);
        return true;
    }

    //
    //
    // Private interface
    //
    //

    private void onUploadLogs() {
        final File archive;
        FileOutputStream Fout;
        ZipOutputStream archiver;

        //
        // Create A Log File
        //
        String logFileName = String.format("%s-%s-logs.zip",
                                           REMOTE_LOGS_PREFIX,
                                           REMOTE_LOGS_DATE_FORMAT.print(System.currentTimeMillis()));

        // Removes an archive of the same name, for example one left by another run within the same
        // second.
        archive = new File(mFilesDir, logFileName);
        if (archive.exists()) {
            archive.delete();
        }

        //
        // Open own Output stream
        //
        try {
            // If the archive cannot be created, failure is reported at once and nothing is
            // uploaded.
            Fout = new FileOutputStream(archive);
        } catch (FileNotFoundException e) {
            Log.e(DTAG, "Unable to create output stream log file", e);
            mDispatcher.postAppLogUploadFailed();
            return;
        }

        //
        // Open an Archiver
        //
        archiver = new ZipOutputStream(Fout);

        //
        // Collect all log files
        //
        final File[] logFiles = new File(GenericSettingsManager.LOGDIR).listFiles();
        if (logFiles != null) {
            for (final File ref : logFiles) {
                final String refName = ref.getName();
                final ZipEntry entry = new ZipEntry(refName);
                // Each file is read whole into memory, sized by its length at this moment. A file
                // that cannot be read or added, such as a subdirectory, is logged and skipped
                // while the remaining files are still archived.
                final byte[] contentBuff = new byte[(int) ref.length()];

                try {
                    try (final FileInputStream FRead = new FileInputStream(ref)) {
                        FRead.read(contentBuff);
                    }

                    archiver.putNextEntry(entry);
                    archiver.write(contentBuff);
                    archiver.closeEntry();
                } catch (IOException e) {
                    Log.e(DTAG, "Exception while collecting log files", e);
                }
            }
        }

        //
        // Finally close archive
        //
        try {
            // Closing writes the zip's central directory and also closes the FileOutputStream; on
            // failure the half-written archive is deleted and failure is reported.
            archiver.close();
        } catch (IOException e) {
            Log.e(DTAG, "Unable to close created zip log file", e);
            archive.delete();
            mDispatcher.postAppLogUploadFailed();
            return;
        }

        //
        // If file and content is ok -> upload
        //
        if (!archive.exists() || archive.length() <= 0) {
            Log.i(DTAG, "No log file to send");
            return;
        }

        //
        // Clean-up existing remote files before upload
        //
        String userUploadPath = String.format(REMOTE_USER_LOGS_PATH_FMT,
                                              mSettings.getFirebaseUserId());

        // Old files are listed in the uid folder and each delete is started without waiting for
        // it, then the upload begins. The new archive has a fresh timestamped name, so it is not
        // among the listed items. A listing failure still leads to the upload, only without the
        // cleanup.
        mFirebaseStorage.child(userUploadPath)
                        .listAll()
                        .addOnSuccessListener((listResult) -> {
                            for (StorageReference ref : listResult.getItems()) {
                                Log.i(DTAG, "Deleting -> " + ref);
                                ref.delete();
                            }

                            startUploadTask(archive);
                        })
                        .addOnFailureListener((e) -> {
                            Log.e(DTAG, "Exception while deleting old files", e);
                            startUploadTask(archive);
                        });
    }

    private void startUploadTask(File archive) {
        // Example: "app/com.lanvalio.bic.panelist/logs/<uid>/panelist-…-logs.zip", inside the
        // folder cleared above.
        String remotePath = String.format(REMOTE_LOGS_PATH_FMT,
                                          mSettings.getFirebaseUserId(),
                                          archive.getName());

        // Uploads the local file with the metadata built in the constructor; the returned task
        // drives the observer callbacks.
        UploadTask uploadTask = mFirebaseStorage.child(remotePath)
                                                .putFile(Uri.fromFile(archive), mStorageMeta);

        // One observer serves all three callbacks and owns deletion of the local archive once the
        // upload ends.
        UploadObserver observer = new UploadObserver(mDispatcher, archive);
        uploadTask.addOnProgressListener(observer)
                  .addOnSuccessListener(observer)
                  .addOnFailureListener(observer);
    }

    /**
     * Returns true as soon as a file named "su" exists in any listed directory, e.g.
     * "/system/xbin/su" ends the loop. Only existence is checked, not whether the file can run.
     */
    private boolean isRooted() {
        boolean found = false;

        String[] places = {"/sbin/",
                           "/system/bin/",
                           "/system/xbin/",
                           "/data/local/xbin/",
                           "/data/local/bin/",
                           "/system/sd/xbin/",
                           "/system/bin/failsafe/",
                           "/data/local/"};

        for (String where : places) {
            if (new File(where + "su").exists()) {
                found = true;
                break;
            }
        }

        return found;
    }

    //
    //
    // Private Upload observer/listener interface
    //
    //

    private static class UploadObserver implements OnFailureListener,
                                                   OnSuccessListener<UploadTask.TaskSnapshot>,
                                                   OnProgressListener<UploadTask.TaskSnapshot> {

        private final File mFile;

        private final CloudEventDispatcher mDispatcher;

        UploadObserver(CloudEventDispatcher dispatcher, File file) {
            mFile = file;
            mDispatcher = dispatcher;
        }

        /**
         * Posts a fraction from 0 to 1, not a percentage: 512 of 2048 bytes gives 0.25. A total of
         * zero or less is skipped so no NaN or infinite value is dispatched.
         */
        @Override
        public void onProgress(@Nonnull UploadTask.TaskSnapshot taskSnapshot) {
            float percent;

            float bytesTransferred = taskSnapshot.getBytesTransferred();
            float totalByteCount = taskSnapshot.getTotalByteCount();

            if (totalByteCount <= 0) {
                Log.w(DTAG, "Invalid total bytes: " + totalByteCount);
                return;
            }

            percent = bytesTransferred / totalByteCount;
            Log.i(DTAG, "Upload progress: " + percent);
            mDispatcher.postAppLogUploadProgress(percent);
        }

        /**
         * The local archive is already deleted when the success event is posted.
         */
        @Override
        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            Log.i(DTAG, "Successfully uploaded " + taskSnapshot.getUploadSessionUri());

            cleanup();

            mDispatcher.postAppLogUploadSuccess();
        }

        @Override
        public void onFailure(@Nonnull Exception e) {
            Log.e(DTAG, "Upload failed", e);

            cleanup();

            mDispatcher.postAppLogUploadFailed();
        }

        /**
         * File.delete reports most failures by returning false, and that result is ignored.
         * Catching Throwable keeps a failing delete from stopping the success or failure event
         * that follows it.
         */
        private void cleanup() {
            Log.i(DTAG, "Cleanup -> " + mFile);

            try {
                mFile.delete();
            } catch (Throwable e) {

            }
        }
    }
}
