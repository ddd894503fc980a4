package com.lanvalio.ble.core;

/**
 * A pending connection, timed out unless the device connects.
 */
class BleTimeoutConnect extends BleTimeoutOp {

    BleTimeoutConnect(BleDevice device) {
        super(device, null, null);
    }
}
