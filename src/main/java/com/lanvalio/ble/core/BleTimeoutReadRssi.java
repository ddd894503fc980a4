package com.lanvalio.ble.core;

/**
 * Periodic RSSI reading of a device, every interval milliseconds.
 */
class BleTimeoutReadRssi extends BleTimeoutOp {

    private final long interval;

    BleTimeoutReadRssi(BleDevice device, long interval) {
        super(device, null, null);
        this.interval = interval;
    }

    long getInterval() {
        return interval;
    }
}
