/*
 * Extends the CameraX Preview use case so that one listener can be set, swapped or cleared and
 * told about preview output updates, and so that an output size can be stored and read back.
 * Replacing the listener, storing the size and calling the listener all lock mListenerLock, so a
 * notification never overlaps a listener change.
 */
package com.lanvalio.bic.panelist.camera.common;

import android.util.Size;

import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AutoFitPreview extends Preview {

    private final Object mListenerLock = new Object();
    private OnPreviewOutputUpdateListener mListener = null;
    /**
     * Reads as 0x0 until setOutputSize is called; a null passed there is stored as is.
     */
    private Size mOutputSize = new Size(0, 0);

    public AutoFitPreview(@Nonnull final PreviewConfig config) {
        super(config);
    }

    /**
     * Returns this for chaining; passing null makes later notifications do nothing.
     */
    public final synchronized AutoFitPreview setOutputUpdateListener(@Nullable final OnPreviewOutputUpdateListener listener) {
        synchronized (mListenerLock) {
            mListener = listener;
        }
        return this;
    }

    /**
     * The callback runs on the caller's thread while the lock is held, so a concurrent setter
     * waits until it returns.
     */
    protected final void notifyOutputListener(@Nullable final PreviewOutput output) {
        synchronized (mListenerLock) {
            if (mListener != null) {
                mListener.onUpdated(output);
            }
        }
    }

    protected final synchronized AutoFitPreview setOutputSize(@Nullable final Size outputSize) {
        synchronized (mListenerLock) {
            mOutputSize = outputSize;
        }
        return this;
    }

    public final Size getOutputSize() {
        return mOutputSize;
    }
}
