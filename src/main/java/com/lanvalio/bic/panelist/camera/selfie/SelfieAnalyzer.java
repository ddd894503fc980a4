/*
 * Feeds front-camera frames to face detection one frame at a time, keeping the heavy work off the
 * camera callback path. The constructor starts a background looper thread and a SelfieImageHandler
 * on it, and the analysis config names that handler as its callback handler, so analyze() runs on
 * the same thread that later processes the frame. Frames are dropped while an earlier frame is
 * still being analyzed or while the observer is not running. Lifecycle events control delivery:
 * resume attaches the listener, pause detaches it and destroy quits the looper. Callers must read
 * getConfig() after any setTargetSize() call, because that call replaces the stored config.
 */
package com.lanvalio.bic.panelist.camera.selfie;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.camera.common.Constants;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SelfieAnalyzer implements ImageAnalysis.Analyzer, LifecycleObserver {
    private final static String DTAG = "SelfieAnalyzer";
    // Listener
    private final SelfieImageHandler mSelfieHandler;
    /**
     * Kept so onResume can reattach the same listener after every pause.
     */
    private final SelfieAnalyzerListener mListener;

    // Configuration
    private ImageAnalysisConfig mConfig;

    // State
    private final AtomicBoolean isRunning = new AtomicBoolean();

    public SelfieAnalyzer(final SelfieAnalyzerListener listener) {
        mListener = listener;

        // This thread lives until onDestroy quits its looper, and no other code stops it.
        final HandlerThread handlerThread = new HandlerThread(DTAG + "-Task");
        handlerThread.start();
        mSelfieHandler = new SelfieImageHandler(handlerThread.getLooper());

        // Must come after mSelfieHandler is assigned, because getConfigBuilder passes that handler
        // as the callback handler and would otherwise pass null.
        mConfig = getConfigBuilder().build();
    }

    /**
     * Rebuilds the whole config from the fixed defaults plus the resolution, so only the latest
     * size is kept. A use case built from an earlier getConfig() result keeps the old config.
     */
    public synchronized SelfieAnalyzer setTargetSize(final Size size) {
        mConfig = getConfigBuilder().setTargetResolution(size).build();
        return this;
    }

    /**
     * Returns at once; the write runs on the handler thread, after any analysis message already
     * queued there.
     */
    public SelfieAnalyzer saveImage(final Bitmap bitmap, final File saveTo) {
        mSelfieHandler.postSaveImage(bitmap, saveTo);
        return this;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // ON_PAUSE always precedes ON_DESTROY, so the looper is quit whatever the running state
        isRunning.set(false);
        Log.i(DTAG, "onDestroy()...");
        // Cleared before the looper quits, so any result runnable still waiting on the main thread
        // finds no listener.
        mSelfieHandler.setListener(null);
        // Looper.quit drops messages not yet delivered, so pending frames and saves are discarded
        // and later posts are not processed.
        mSelfieHandler.getLooper().quit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // compareAndSet makes a repeated pause a no-op, so the listener is cleared and logged only
        // once.
        if (isRunning.compareAndSet(true, false)) {
            Log.i(DTAG, "onPause...");
            mSelfieHandler.setListener(null);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // isRunning starts false, so analysis begins only after the first ON_RESUME. A second
        // resume without a pause changes nothing.
        if (isRunning.compareAndSet(false, true)) {
            Log.i(DTAG, "onResume...");
            mSelfieHandler.setListener(mListener);
        }
    }

    @Override
    public final void analyze(final ImageProxy image, final int rotationDegrees) {
        // If we are already analyzing a previous image => do nothing
        if (!mSelfieHandler.isAnalyzing() && isRunning.get()) {
            // A frame without a backing Image is skipped, and isAnalyzing stays unchanged.
            final Image src = image.getImage();
            if (src == null) {
                return;
            }

            // Start the analysis (delegate it to the handler)
            final FirebaseVisionImage firebaseImage =
                FirebaseVisionImage.fromMediaImage(src, degreesToFirebaseRotation(rotationDegrees));
            // These are the raw buffer sizes before rotation. The rotation goes along separately
            // so the result handler can map the frame bounds into display orientation.
            final int width = src.getWidth();
            final int height = src.getHeight();

            mSelfieHandler.postImageAvailable(firebaseImage, width, height, rotationDegrees);
        }
    }

    /**
     * Maps CameraX degrees to the Firebase constant, for example 270 to ROTATION_270. Any other
     * value throws IllegalArgumentException out of analyze().
     */
    @FirebaseVisionImageMetadata.Rotation
    private int degreesToFirebaseRotation(int degrees) {
        switch (degrees) {
            case 0:
                return FirebaseVisionImageMetadata.ROTATION_0;
            case 90:
                return FirebaseVisionImageMetadata.ROTATION_90;
            case 180:
                return FirebaseVisionImageMetadata.ROTATION_180;
            case 270:
                return FirebaseVisionImageMetadata.ROTATION_270;
            default:
                throw new IllegalArgumentException("Rotation must be 0, 90, 180, or 270.");
        }
    }

    /**
     * ACQUIRE_LATEST_IMAGE keeps only the newest frame, so frames skipped while busy are not
     * queued up for later.
     */
    private ImageAnalysisConfig.Builder getConfigBuilder() {
        return new ImageAnalysisConfig.Builder()
            .setLensFacing(CameraX.LensFacing.FRONT)
            .setTargetAspectRatio(Constants.TARGET_ASPECT_RATIO_43)
            .setTargetRotation(Surface.ROTATION_0)
            .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
            .setCallbackHandler(mSelfieHandler);
    }

    public ImageAnalysisConfig getConfig() {
        return mConfig;
    }
}
