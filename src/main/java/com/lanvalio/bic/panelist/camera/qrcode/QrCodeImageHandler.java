/*
 * Runs Firebase barcode detection, limited to the QR format, on images posted by the analyzer, and
 * turns the results into detected, moved and out events. Each posted image becomes a message
 * handled on this handler's looper, which starts an asynchronous detection task. The task's
 * success, failure and cancel callbacks each clear the isAnalyzing flag that the analyzer checks
 * to drop frames. The last accepted code and its bounding box are kept so that only changes are
 * reported, and events are posted to the main thread, where the listener is read under mLock so
 * setListener can swap or clear it between events.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.core.Log;

import java.util.List;

import javax.annotation.Nonnull;

class QrCodeImageHandler extends Handler {

    private static final String DTAG = "QrCodeImageHandler";

    private final FirebaseVisionBarcodeDetector mDetector;
    /**
     * volatile because it is set on the analyzer thread and cleared in task callbacks, which the
     * Tasks API runs on the main thread by default.
     */
    private volatile boolean isAnalyzing = false;
    private final Object mLock = new Object();
    /**
     * null means no code is being tracked, so the next valid code counts as newly detected.
     */
    private QrCodeContent mLastQr = null;
    private Rect mLastRect = null;
    /**
     * Delivers every listener callback on the main thread.
     */
    private final Handler mListenerHandler = new Handler(Looper.getMainLooper());
    private QrCodeAnalyzerListener mListener = null;

    QrCodeImageHandler(Looper looper) {
        super(looper);

        final FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                .build();
        mDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    @Override
    public void handleMessage(Message msg) {
        onImageAvailable((FirebaseVisionImage) msg.obj);
    }

    /**
     * Sets the busy flag before queuing, so frames that arrive while this message waits or is
     * being detected are dropped; the flag stays set until a task callback clears it.
     */
    synchronized void postImageAvailable(final FirebaseVisionImage image) {
        isAnalyzing = true;

        sendMessage(obtainMessage(0, image));
    }

    synchronized void setListener(QrCodeAnalyzerListener listener) {

        synchronized (mLock) {
            mListener = listener;
        }
    }

    /**
     * Returns at once; the busy flag, not the message queue, limits the work to one image at a
     * time.
     */
    private void onImageAvailable(final FirebaseVisionImage image) {

        final Task<List<FirebaseVisionBarcode>> task = mDetector.detectInImage(image);
        task
                .addOnSuccessListener(mDecodeSuccessListener)
                .addOnFailureListener(mDecodeFailureListener)
                .addOnCanceledListener(mDecodeCanceledListener);
    }

    private final OnSuccessListener<List<FirebaseVisionBarcode>> mDecodeSuccessListener = new OnSuccessListener<List<FirebaseVisionBarcode>>() {
        @Override
        public void onSuccess(final List<FirebaseVisionBarcode> barcodes) {

            // An empty result reports out only when a code was being tracked, so a run of empty
            // frames sends a single onQrCodeOut.
            if (barcodes.isEmpty()) {
                if (mLastQr != null) {
                    notifyQrCodeOut();
                }
                isAnalyzing = false;
                return;
            }

            // Each valid barcode is compared with the last one reported, so two different codes in
            // one frame both count as detected, and the second becomes mLastQr.
            for (final FirebaseVisionBarcode barcode : barcodes) {
                QrCodeContent qrCode = null;
                try {
                    // The raw value is parsed as JSON; text that is not valid JSON gives null or
                    // an exception, and both are treated as invalid.
                    qrCode = GsonUtils.mGson.fromJson(barcode.getRawValue(), QrCodeContent.class);
                }
                catch (Throwable throwable) {
                    // Don't do anything, no need to dump the exception
                }
                if (qrCode == null || qrCode.isInvalid()) {
                    Log.i(DTAG, System.currentTimeMillis() + ": Received invalid QrCode: " + barcode.getRawValue());
                    continue;
                }

                final Rect barcodeRect = barcode.getBoundingBox();

                // equals compares ids only: a new id, or no previous code, is a detection; the
                // same id with a different box is a move; the same id and box sends nothing.
                if ( ! qrCode.equals(mLastQr)) {
                    notifyQrCodeDetected(qrCode, barcodeRect);
                }
                else if ( ! barcodeRect.equals(mLastRect)) {
                    notifyQrCodeMoved(barcodeRect);
                }
            }

            // If every barcode was invalid, no event is sent and the tracked code stays as it was.
            isAnalyzing = false;
        }
    };

    /**
     * The tracked state is updated at once on the result thread, while the runnable later passes
     * the captured qr and rect to the listener.
     */
    private void notifyQrCodeDetected(@Nonnull final QrCodeContent qr, @Nonnull final Rect rect) {

        mLastRect = rect;
        mLastQr = qr;

        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        Log.i(DTAG, "QrCode detected " + mLastQr);
                        mListener.onQrCodeDetected(qr, rect);
                    }
                }
            }
        });
    }

    private void notifyQrCodeMoved(@Nonnull final Rect rect) {

        mLastRect = rect;

        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        Log.i(DTAG, System.currentTimeMillis() + ": QrCode moved : " + String.valueOf(rect));
                        // Only the rect is captured, so this passes mLastQr as it stands when the
                        // runnable runs.
                        mListener.onQrCodeMoved(mLastQr, rect);
                    }
                }
            }
        });
    }

    private void notifyQrCodeOut() {

        mLastQr = null;
        mLastRect = null;

        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        mListener.onQrCodeOut();
                    }
                }
            }
        });
    }

    /**
     * A failed or cancelled detection only clears the busy flag; the tracked code is left alone
     * and no event is sent.
     */
    private final OnFailureListener mDecodeFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@Nonnull final Exception e) {
            Log.e(DTAG, "Analyze failure", e);
            isAnalyzing = false;
        }
    };

    private final OnCanceledListener mDecodeCanceledListener = new OnCanceledListener() {
        @Override
        public void onCanceled() {
            Log.i(DTAG, "Cancelled");
            isAnalyzing = false;
        }
    };

    boolean isAnalyzing() {
        return isAnalyzing;
    }
}
