package com.lanvalio.bic.panelist.cloud;

import com.lanvalio.appkit.core.GenericEventListener;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;

import java.io.File;

/**
 * Hears the cloud's answers; each call does nothing unless overridden. The caller given to the
 * server calls is what the request was made for: the QR code, the QR code id or the file.
 */
public abstract class CloudEventListener implements GenericEventListener {

    public void onCloudCredentialsFetched(QrCodeContent qrCode) {
    }

    public void onCloudSessionCreated(String id) {
    }

    public void onServerError(Object caller) {
    }

    public void onServerTimeout(Object caller) {
    }

    public void onServerAuthFailure(Object caller) {
    }

    public void onInvalidCredentials(Object caller) {
    }

    public void onAwsUploadSuccess(File file) {
    }

    public void onAppLogUploadProgress(float progress) {
    }

    public void onAppLogUploadSuccess() {
    }

    public void onAppLogUploadFailed() {
    }
}
