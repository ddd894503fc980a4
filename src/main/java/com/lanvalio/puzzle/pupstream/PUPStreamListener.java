/*
 * Download result callbacks; the error callbacks receive the PUPStream, typed as Object.
 */
package com.lanvalio.puzzle.pupstream;

import com.lanvalio.appkit.core.GenericEventListener;

public interface PUPStreamListener extends GenericEventListener {
    void onPUPStreamDownloaded(PUPStream stream);
    void onServerTimeout(Object o);
    void onServerAuthFailure(Object o);
    void onServerError(Object o);
}
