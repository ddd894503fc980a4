/*
 * For the stand-in camera (stubs/app androidx.camera.core.CameraX.setImage): the printed QR code of
 * a panel kit, drawn by zxing core as a black-on-white bitmap with a quiet zone.
 */
package com.lanvalio.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrCodes {

    private QrCodes() {
    }

    public static Bitmap image(String text) {
        try {
            final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
            final int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The QR code JSON that QrCodeContent reads. */
    public static String json(String id, String userId, String userType, String dataset, String productName) {
        return "{\"Id\":\"" + id + "\",\"User\":{\"Id\":\"" + userId + "\",\"UserType\":\"" + userType
                + "\",\"Dataset\":\"" + dataset + "\"},\"ProductName\":\"" + productName + "\"}";
    }
}
