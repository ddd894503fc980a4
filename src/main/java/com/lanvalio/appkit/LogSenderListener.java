/*
 * Event listener with two no-argument callbacks, one for a successful log send and one for a
 * failed one.
 */
package com.lanvalio.appkit;

import com.lanvalio.appkit.core.GenericEventListener;

public interface LogSenderListener extends GenericEventListener {
    void onLogSendSuccess();
    void onLogSendError();
}
