/*
 * Observer type that ShavingSession's matching observe overload registers on the scanned QR code
 * content.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;

public interface QrCodeObserver extends Observer<QrCodeContent> {
}
