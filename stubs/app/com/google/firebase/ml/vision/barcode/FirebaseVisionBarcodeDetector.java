/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): the barcode detector. zxing core
 * decodes the QR codes of an image; the result comes as a play-services Task, whose listeners run
 * on the main thread.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector {

    private final FirebaseVisionBarcodeDetectorOptions mOptions;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        mOptions = options;
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        final List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        // Only QR codes are decoded, with zxing; Firebase also detects the other barcode formats.
        if ((mOptions.formats & FirebaseVisionBarcode.FORMAT_QR_CODE) == 0) {
            return Tasks.forResult(barcodes);
        }
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.getLuminance(), image.getWidth(), image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), false)));
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap)) {
                barcodes.add(new FirebaseVisionBarcode(result.getText(), image.toUpright(bounds(result))));
            }
        } catch (NotFoundException none) {
            // no QR code in this image
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    /**
     * zxing's result points for a QR code are its finder pattern centres, so this box falls short
     * of the code's edges, which Firebase's box reaches.
     */
    private static Rect bounds(Result result) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint p : result.getResultPoints()) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
        }
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }
}
