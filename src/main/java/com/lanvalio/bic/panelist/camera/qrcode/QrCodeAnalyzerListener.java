/*
 * Callbacks, delivered on the main thread, for a newly seen QR code, the same code moving, or no
 * code being visible.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import android.graphics.Rect;

public interface QrCodeAnalyzerListener {

    void onQrCodeDetected(final QrCodeContent qr, final Rect rect);
    void onQrCodeMoved(final QrCodeContent qr, final Rect rect);
    void onQrCodeOut();

}
