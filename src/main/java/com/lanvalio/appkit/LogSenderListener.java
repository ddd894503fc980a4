package com.lanvalio.appkit;

/**
 * Listener that reports whether sending logs succeeded or failed.
 */
public interface LogSenderListener extends GenericEventListener {
    void onLogSendSuccess();
    void onLogSendError();
}
