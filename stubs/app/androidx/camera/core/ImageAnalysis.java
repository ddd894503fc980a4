/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the analysis use case. The
 * stand-in camera hands each frame to the analyzer on the configured handler; while the analyzer
 * still works on one frame, newer frames are dropped.
 */
package androidx.camera.core;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    public enum ImageReaderMode {
        ACQUIRE_LATEST_IMAGE,
        ACQUIRE_NEXT_IMAGE
    }

    private final Handler mHandler;
    private final AtomicBoolean mBusy = new AtomicBoolean();
    private volatile Analyzer mAnalyzer = null;

    public ImageAnalysis(ImageAnalysisConfig config) {
        super(config.lensFacing);
        mHandler = config.callbackHandler;
    }

    public void setAnalyzer(Analyzer analyzer) {
        mAnalyzer = analyzer;
    }

    @Override
    void onCameraStarted(Frame frame) {
    }

    /** Called on the camera's thread for each frame. */
    void deliver(final Frame frame) {
        final Analyzer analyzer = mAnalyzer;
        if (analyzer == null || !mBusy.compareAndSet(false, true)) {
            return;
        }
        final Runnable analyze = () -> {
            try {
                analyzer.analyze(new ImageProxy() {
                    @Override
                    public android.media.Image getImage() {
                        return frame;
                    }

                    @Override
                    public void close() {
                    }
                }, 0);
            } finally {
                mBusy.set(false);
            }
        };
        if (mHandler == null) {
            analyze.run();
        } else {
            mHandler.post(analyze);
        }
    }
}
