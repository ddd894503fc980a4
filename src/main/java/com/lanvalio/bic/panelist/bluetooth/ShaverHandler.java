/*
 * Android Handler that posts a runnable with a cancellation token at current uptime plus a delay,
 * and keeps a synchronized string-keyed tag map in which a repeated key replaces the earlier
 * value.
 */
package com.lanvalio.bic.panelist.bluetooth;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

final class ShaverHandler extends Handler {
    private final Map<String, Object> mTags = new HashMap<>();

    boolean postTaskDelayed(Runnable r, Object token, long delay) {
        return postAtTime(r, token, SystemClock.uptimeMillis() + delay);
    }

    synchronized ShaverHandler setTag(String key, Object value) {
        mTags.put(key, value);
        return this;
    }

    synchronized Object getTag(String key) {
        return mTags.get(key);
    }
}
