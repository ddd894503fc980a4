/*
 * Sends CameraX analysis frames from the back camera to a QR-code detector on its own background
 * thread, and ties this work to a lifecycle owner. Resume attaches the listener and marks the
 * analyzer as running. Pause detaches the listener. Destroy also quits the background looper.
 * While running, each frame is turned into a Firebase vision image and posted to the handler, but
 * a frame is dropped while an earlier detection is still marked as in progress.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import android.media.Image;
import android.os.HandlerThread;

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

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QrCodeAnalyzer implements ImageAnalysis.Analyzer, LifecycleObserver {

    private static final String DTAG = "QrCodeAnalyzer";

    @Nonnull private final ImageAnalysisConfig mConfig;
    private final QrCodeImageHandler mQrCodeHandler;
    private final QrCodeAnalyzerListener mListener;
    private final AtomicBoolean isRunning = new AtomicBoolean();

    public QrCodeAnalyzer(@Nullable final QrCodeAnalyzerListener listener) {

        mListener = listener;

        // This looper thread serves as the analysis callback handler and as the handler's message
        // queue, so analyze and the detection requests both run on it.
        HandlerThread analyzerThread = new HandlerThread("QrCodeAnalyzer- Task");
        analyzerThread.start();
        mQrCodeHandler = new QrCodeImageHandler(analyzerThread.getLooper());

        // ACQUIRE_LATEST_IMAGE lets the camera discard older frames, which fits the busy check in
        // analyze so the detector works on recent frames rather than a backlog.
        mConfig = new ImageAnalysisConfig.Builder()
                .setLensFacing(CameraX.LensFacing.BACK)
                .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                .setCallbackHandler(mQrCodeHandler)
                .build();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // ON_PAUSE has already cleared isRunning, so the looper is quit whatever its value.
        isRunning.set(false);
        Log.i(DTAG, "onDestroy()...");
        mQrCodeHandler.setListener(null);
        mQrCodeHandler.getLooper().quit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // compareAndSet turns repeated pause events into no-ops, so the listener is removed once
        // per running period.
        if (isRunning.compareAndSet(true, false)) {
            Log.i(DTAG, "onPause...");
            mQrCodeHandler.setListener(null);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Only the change from stopped to running attaches the listener, so a second resume in a
        // row does nothing.
        if (isRunning.compareAndSet(false, true)) {
            Log.i(DTAG, "onResume...");
            mQrCodeHandler.setListener(mListener);
        }
    }

    @Override
    public void analyze(final ImageProxy image, final int rotationDegrees) {
        // Skips the frame while a detection is pending or the owner is not resumed.
        if (mQrCodeHandler.isAnalyzing() || ! isRunning.get()) {
            return;
        }

        final Image frameImage = image.getImage();
        if (frameImage == null) {
            return;
        }

        // Firebase needs its own rotation constants, so the CameraX degree value is mapped; for
        // example, 90 becomes ROTATION_90.
        final FirebaseVisionImage visionImage = FirebaseVisionImage.fromMediaImage(frameImage, degreesToFirebaseRotation(rotationDegrees));

        mQrCodeHandler.postImageAvailable(visionImage);
    }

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
                // Any other value, such as 45, throws IllegalArgumentException out of analyze.
                throw new IllegalArgumentException("Rotation must be 0, 90, 180, or 270.");
        }
    }

    /**
     * The config carries the analyzer thread's handler, so an ImageAnalysis built from it delivers
     * frames on that thread.
     */
    @Nonnull public ImageAnalysisConfig getConfig() {
        return mConfig;
    }
}
