package com.lanvalio.ble.core;

import java.util.UUID;

/**
 * A pending characteristic write, timed out unless its response cancels it.
 */
class BleTimeoutWrite extends BleTimeoutOp {

    BleTimeoutWrite(BleDevice device, UUID service, UUID characteristic) {
        super(device, service, characteristic);
    }
}
