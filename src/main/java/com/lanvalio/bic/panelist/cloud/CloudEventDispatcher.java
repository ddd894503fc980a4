/*
 * Carries cloud outcomes from any thread to the main thread. Each post method turns its event into
 * a private message code with a payload through the base class's postEvent, and handleMessage then
 * calls the matching method on every registered CloudEventListener. Volley errors are sorted by
 * their class into timeout, authentication failure or generic server error. Upload errors reuse
 * the same sorting, with the file as the caller.
 */
package com.lanvalio.bic.panelist.cloud;

import android.os.Looper;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.core.GenericEventDispatcher;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;

import java.io.File;

/**
 * Hands the cloud's events to the registered listeners on the main thread.
 */
final class CloudEventDispatcher extends GenericEventDispatcher<CloudEventListener> {

    /**
     * Private message codes. Each one needs both a post method and a case in handleMessage; a code
     * with no case is silently ignored.
     */
    private static final int CREDENTIALS_FETCHED = 0;
    private static final int SESSION_CREATED = 1;
    private static final int SERVER_ERROR = 2;
    private static final int SERVER_TIMEOUT = 3;
    private static final int SERVER_AUTH_FAILURE = 4;
    private static final int INVALID_CREDENTIALS = 5;
    private static final int AWS_UPLOAD_SUCCESS = 6;
    private static final int APP_LOG_UPLOAD_PROGRESS = 7;
    private static final int APP_LOG_UPLOAD_SUCCESS = 8;
    private static final int APP_LOG_UPLOAD_FAILED = 9;

    CloudEventDispatcher() {
        // The main looper makes every listener callback run on the UI thread, whether the event
        // came from a Volley callback or from the log-upload thread.
        super(Looper.getMainLooper());
    }

    void postCredentialsFetched(QrCodeContent qrCode) {
        postEvent(CREDENTIALS_FETCHED, qrCode);
    }

    void postSessionCreated(String id) {
        postEvent(SESSION_CREATED, id);
    }

    void postInvalidCredentials(Object caller) {
        postEvent(INVALID_CREDENTIALS, caller);
    }

    /**
     * No answer is a timeout, 401 and 403 an authentication failure, any other an error.
     */
    void postServerError(Object caller, VolleyError error) {
        // A connection failure is reported as a timeout too, so listeners see one "server
        // unreachable" event for both.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            postEvent(SERVER_TIMEOUT, caller);
        } else if (error instanceof AuthFailureError) {
            // Volley raises AuthFailureError for 401 and 403 answers.
            postEvent(SERVER_AUTH_FAILURE, caller);
        } else {
            postEvent(SERVER_ERROR, caller);
        }
    }

    void postAwsUploadSuccess(File file) {
        postEvent(AWS_UPLOAD_SUCCESS, file);
    }

    void postAwsUploadError(File file, VolleyError error) {
        // There is no separate upload-error event: listeners get onServerError, onServerTimeout or
        // onServerAuthFailure with the File as the caller.
        postServerError(file, error);
    }

    void postAppLogUploadProgress(float progress) {
        // The float is boxed into msg.obj and unboxed by the cast in handleMessage; it can't be
        // null, because it comes from a primitive.
        postEvent(APP_LOG_UPLOAD_PROGRESS, progress);
    }

    void postAppLogUploadSuccess() {
        postEvent(APP_LOG_UPLOAD_SUCCESS, null);
    }

    void postAppLogUploadFailed() {
        postEvent(APP_LOG_UPLOAD_FAILED, null);
    }

    @Override
    public void handleMessage(Message msg) {
        // Each message is delivered to every listener in turn, and the switch runs once per
        // listener. Payloads are cast back to the types their post methods accepted.
        for (CloudEventListener listener : filter(CloudEventListener.class)) {
            switch (msg.what) {
                case CREDENTIALS_FETCHED: listener.onCloudCredentialsFetched((QrCodeContent) msg.obj); break;
                case SESSION_CREATED: listener.onCloudSessionCreated((String) msg.obj); break;
                case SERVER_ERROR: listener.onServerError(msg.obj); break;
                case SERVER_TIMEOUT: listener.onServerTimeout(msg.obj); break;
                case SERVER_AUTH_FAILURE: listener.onServerAuthFailure(msg.obj); break;
                case INVALID_CREDENTIALS: listener.onInvalidCredentials(msg.obj); break;
                case AWS_UPLOAD_SUCCESS: listener.onAwsUploadSuccess((File) msg.obj); break;
                case APP_LOG_UPLOAD_PROGRESS: listener.onAppLogUploadProgress((Float) msg.obj); break;
                case APP_LOG_UPLOAD_SUCCESS: listener.onAppLogUploadSuccess(); break;
                case APP_LOG_UPLOAD_FAILED: listener.onAppLogUploadFailed(); break;
                default: break;
            }
        }
    }
}
