/*
 * Carries download results from OkHttp callback threads to listeners through the Looper given at
 * construction. The post methods pass a message code and an object to postEvent; handleMessage
 * switches on msg.what, casts msg.obj and fans out to each registered listener that is a
 * PUPStreamListener, holding the mListeners lock while it iterates. All errors share one message
 * code, and the flags in CloudErrorData choose the timeout, auth or server callback.
 */
package com.lanvalio.puzzle.pupstream;

import android.os.Looper;
import android.os.Message;

import com.lanvalio.appkit.core.GenericEventDispatcher;
import com.lanvalio.appkit.core.GenericEventListener;

class PUPStreamEventDispatcher extends GenericEventDispatcher<GenericEventListener> {
    private static final int MSG_PUPSTREAM_DOWNLOADED = 0;
    private static final int MSG_PUPSTREAM_DOWNLOAD_ERROR = 1;

    PUPStreamEventDispatcher(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // Unknown message codes match no case and are dropped.
        switch (msg.what) {
            case MSG_PUPSTREAM_DOWNLOADED:
                // The cast holds because only postPUPStreamDownloaded sends this code.
                onPUPStreamDownloaded((PUPStream) msg.obj);
                break;
            case MSG_PUPSTREAM_DOWNLOAD_ERROR:
                onPUPStreamDownloadError((CloudErrorData) msg.obj);
                break;
        }
    }

    void postPUPStreamDownloaded(PUPStream stream) {
        postEvent(MSG_PUPSTREAM_DOWNLOADED, stream);
    }

    /**
     * PUPStreamFetchReq calls this from onFailure, so any IOException during a fetch reaches
     * listeners as a timeout.
     */
    void postDownloadTimeoutError(PUPStream stream) {
        postEvent(MSG_PUPSTREAM_DOWNLOAD_ERROR, CloudErrorData.timeout(stream));
    }

    void postDownloadServerError(PUPStream stream) {
        postEvent(MSG_PUPSTREAM_DOWNLOAD_ERROR, CloudErrorData.server(stream));
    }

    void postDownloadAuthError(PUPStream stream) {
        postEvent(MSG_PUPSTREAM_DOWNLOAD_ERROR, CloudErrorData.auth(stream));
    }

    private void onPUPStreamDownloaded(PUPStream stream) {
        synchronized (mListeners) {
            for (final GenericEventListener listener : mListeners) {
                // Listeners of other types on the same dispatcher are skipped.
                if (listener instanceof PUPStreamListener)
                    ((PUPStreamListener) listener).onPUPStreamDownloaded(stream);
            }
        }
    }

    private void onPUPStreamDownloadError(CloudErrorData data) {
        // The cast holds because each post method wraps a PUPStream.
        final PUPStream stream = (PUPStream) data.object;
        // Auth is tested first, then timeout, and any other record goes to the server-error path.
        if (data.isAuthError) {
            onPUPStreamDownloadAuthFailure(stream);
        } else if (data.isTimeoutError) {
            onPUPStreamDownloadTimeout(stream);
        } else {
            onPUPStreamDownloadServerError(stream);
        }
    }

    /**
     * These three are also callable directly within the package, in which case listeners run on
     * the caller's thread instead of going through the message queue.
     */
    void onPUPStreamDownloadAuthFailure(PUPStream stream) {
        synchronized (mListeners) {
            for (final GenericEventListener listener : mListeners) {
                if (listener instanceof PUPStreamListener) {
                    ((PUPStreamListener) listener).onServerAuthFailure(stream);
                }
            }
        }
    }

    void onPUPStreamDownloadTimeout(PUPStream stream) {
        synchronized (mListeners) {
            for (final GenericEventListener listener : mListeners) {
                if (listener instanceof PUPStreamListener) {
                    ((PUPStreamListener) listener).onServerTimeout(stream);
                }
            }
        }
    }

    void onPUPStreamDownloadServerError(PUPStream stream) {
        synchronized (mListeners) {
            for (final GenericEventListener listener : mListeners) {
                if (listener instanceof PUPStreamListener) {
                    ((PUPStreamListener) listener).onServerError(stream);
                }
            }
        }
    }

    /**
     * Error payload for MSG_PUPSTREAM_DOWNLOAD_ERROR; each factory method sets exactly one flag.
     */
    private static class CloudErrorData {
        final Object object;
        final boolean isAuthError;
        final boolean isServerError;
        final boolean isTimeoutError;

        /**
         * Timeout comes before server in this parameter order, unlike the field order.
         */
        private CloudErrorData(final Object object, final boolean isAuthError,
                               final boolean isTimeoutError, boolean isServerError) {
            this.object = object;
            this.isAuthError = isAuthError;
            this.isServerError = isServerError;
            this.isTimeoutError = isTimeoutError;
        }

        static CloudErrorData auth(final Object object) {
            return new CloudErrorData(object, true, false, false);
        }

        static CloudErrorData timeout(final Object object) {
            return new CloudErrorData(object, false, true, false);
        }

        static CloudErrorData server(final Object object) {
            return new CloudErrorData(object, false, false, true);
        }
    }
}
