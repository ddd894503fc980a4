/*
 * Accumulates update duration and transferred amount. Every access holds the instance lock, so
 * concurrent additions are not lost, and clear resets both to zero.
 */
package com.lanvalio.ble.upuzz;

final class UpdateStats {
    private long duration    = 0;
    private long transferred = 0;

    UpdateStats() {
        // empty
    }

    synchronized void plusDuration(long update) {
        duration += update;
    }

    synchronized void plusTransferred(long update) {
        transferred += update;
    }

    synchronized void clear() {
        duration    = 0;
        transferred = 0;
    }

    synchronized long getDuration() {
        return duration;
    }

    synchronized long getTransferred() {
        return transferred;
    }
}
