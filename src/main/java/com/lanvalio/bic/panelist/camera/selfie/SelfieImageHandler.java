/*
 * Runs Firebase face detection and JPEG saving on a background looper and reports detection
 * results on the main thread. Two message kinds arrive through handleMessage: a frame to analyze
 * and a bitmap to save. postImageAvailable sets isAnalyzing before it queues a frame. The flag is
 * cleared when detection succeeds, fails or is cancelled, or when the frame data is null, and the
 * analyzer drops new frames while it is set. On success the face list is classified on this
 * handler's thread, then handed to the main looper, where each callback checks mListener under
 * mLock, so a listener cleared by pause or destroy receives nothing afterwards.
 */
package com.lanvalio.bic.panelist.camera.selfie;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.camera.common.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.annotation.Nonnull;

final class SelfieImageHandler extends Handler {
    private final static String DTAG = "SelfieImageHandler";
    private final static int MSG_ANALYZE_IMAGE = 0;
    private final static int MSG_SAVE_IMAGE = 1;

    /**
     * Built with contours on, landmarks off and tracking enabled; the instance is reused for every
     * frame.
     */
    private final FirebaseVisionFaceDetector mDetector;
    /**
     * volatile so the analyzer thread sees the latest value without taking a lock.
     */
    private volatile boolean isAnalyzing = false;

    // Listener
    private final Object mLock = new Object();
    /**
     * Written by lifecycle callbacks and read by main-thread runnables; every access holds mLock.
     */
    private SelfieAnalyzerListener mListener = null;
    /**
     * Every listener callback is posted here, so listeners always run on the main thread.
     */
    private final Handler mListenerHandler = new Handler(Looper.getMainLooper());

    SelfieImageHandler(Looper looper) {
        super(looper);

        final FirebaseVisionFaceDetectorOptions options =
            new FirebaseVisionFaceDetectorOptions.Builder()
                .setLandmarkMode(FirebaseVisionFaceDetectorOptions.NO_LANDMARKS)
                .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                .enableTracking()
                .build();

        mDetector = FirebaseVision.getInstance().getVisionFaceDetector(options);
    }

    public void setListener(final SelfieAnalyzerListener listener) {
        synchronized (mLock) {
            mListener = listener;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other what value is ignored.
        switch (msg.what) {
            case MSG_ANALYZE_IMAGE:
                onImageAvailable((ImageData) msg.obj);
                break;

            case MSG_SAVE_IMAGE:
                onSaveImage((SaveImageData) msg.obj);
                break;
        }
    }

    /**
     * The failure and cancel listeners write the field directly, without this lock.
     */
    private synchronized void setAnalyzing(final boolean analyzing) {
        isAnalyzing = analyzing;
    }

    synchronized void postSaveImage(final Bitmap bitmap, final File saveTo) {
        sendMessage(obtainMessage(MSG_SAVE_IMAGE, new SaveImageData(bitmap, saveTo)));
    }

    /**
     * A null bitmap or file does nothing. The old file is deleted, then the bitmap is written as
     * JPEG at quality 100. Failures are only logged and are not reported to callers.
     */
    private void onSaveImage(final SaveImageData data) {
        final Bitmap bitmap = data.mBitmap;
        final File file = data.mFile;

        if (bitmap != null && file != null) {
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (Throwable t) {
                Log.e(DTAG, "Failed to save image", t);
            } finally {
                // Closed in finally, so the stream is released even when compress or flush throws.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable t) {
                        Log.e(DTAG, "Failed to close image file", t);
                    }
                }
            }
        }
    }

    /**
     * The flag is set before the message is queued, so a frame arriving before this one is handled
     * already sees the handler as busy.
     */
    synchronized void postImageAvailable(final FirebaseVisionImage image, final int width,
                                         final int height, final int rotation) {
        // Indicate we are currently analyzing the given image. This is required to drop the
        // following images during the analysis.
        setAnalyzing(true);
        sendMessage(
            obtainMessage(MSG_ANALYZE_IMAGE, new ImageData(image, width, height, rotation)));
    }

    /**
     * Task listeners added without an executor run on the main thread, which is why the success
     * listener posts its work back onto this handler.
     */
    private void onImageAvailable(final ImageData data) {
        // Clearing the flag here keeps a null message from blocking all later frames.
        if (data == null) {
            setAnalyzing(false);
            return;
        }

        final FirebaseVisionImage image = data.vision;
        final int width = data.width;
        final int height = data.height;
        final int rotation = data.rotation;
        // A new listener per frame carries that frame's size and rotation, because the detector's
        // result does not include them.
        final DecodeSuccessListener successListener =
            new DecodeSuccessListener(this, width, height, rotation);

        mDetector.detectInImage(image).addOnSuccessListener(successListener)
            .addOnFailureListener(mDecodeFailureListener)
            .addOnCanceledListener(mDecodeCanceledListener);
    }

    /**
     * Clears the flag so the next frame can be analyzed; the UI listener gets no callback for this
     * frame.
     */
    private final OnFailureListener mDecodeFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@Nonnull Exception e) {
            Log.e(DTAG, "Analyze failure", e);
            isAnalyzing = false;
        }
    };

    /**
     * Like a failure, a cancelled detection clears the flag and produces no listener callback.
     */
    private final OnCanceledListener mDecodeCanceledListener = new OnCanceledListener() {
        @Override
        public void onCanceled() {
            Log.i(DTAG, "Cancelled");
            isAnalyzing = false;
        }
    };

    /**
     * The face box is turned into a RectF on the main thread, inside the lock, just before the
     * callback.
     */
    private void notifyFaceDetected(final FirebaseVisionFace face, final RectF imageRect) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        final RectF faceRect = new RectF(face.getBoundingBox());
                        mListener.onSelfieFaceDetected(imageRect, faceRect);
                    }
                }
            }
        };

        mListenerHandler.post(task);
    }

    private void notifyMultipleFaces() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        mListener.onSelfieMultipleFaces();
                    }
                }
            }
        };

        mListenerHandler.post(task);
    }

    private void notifyNoFace() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        mListener.onSelfieNoFace();
                    }
                }
            }
        };

        mListenerHandler.post(task);
    }

    /**
     * Read by the analyzer thread without a lock; it relies on the volatile field.
     */
    boolean isAnalyzing() {
        return isAnalyzing;
    }

    private static class SaveImageData {
        private final File mFile;
        private final Bitmap mBitmap;

        SaveImageData(final Bitmap bitmap, final File file) {
            mFile = file;
            mBitmap = bitmap;
        }
    }

    /**
     * Carries one frame with its unrotated width and height and its rotation in degrees, as passed
     * to analyze().
     */
    private static class ImageData {
        private final FirebaseVisionImage vision;
        private final int width;
        private final int height;
        private final int rotation;

        private ImageData(FirebaseVisionImage vision, int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.vision = vision;
        }
    }

    /**
     * Static, so it holds only the handler and the frame values it is given.
     */
    private static class DecodeSuccessListener
        implements OnSuccessListener<List<FirebaseVisionFace>> {
        private final SelfieImageHandler mHandler;
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;

        DecodeSuccessListener(final SelfieImageHandler handler, final int width, final int height,
                              final int rotation) {
            mHandler = handler;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
        }

        @Override
        public void onSuccess(final List<FirebaseVisionFace> faces) {
            // Moves classification off the main thread onto the handler's background looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (faces.isEmpty()) {
                        mHandler.notifyNoFace();
                    } else if (faces.size() > 1) {
                        mHandler.notifyMultipleFaces();
                    } else {
                        final FirebaseVisionFace firstFace = faces.get(0);
                        // Starts as the raw frame bounds, for example 0,0 to 640,480, and is
                        // mapped through the orientation matrix for mRotation.
                        final RectF imageRect = new RectF(0, 0, mWidth, mHeight);
                        final Matrix matrix = ImageUtils.Companion.getOrientationMatrix(mRotation);
                        matrix.mapRect(imageRect);
                        mHandler.notifyFaceDetected(firstFace, imageRect);
                    }

                    // Cleared only after the notification is posted, so the next frame starts
                    // after this result has been handed to the main thread.
                    mHandler.setAnalyzing(false);
                }
            });
        }
    }
}
