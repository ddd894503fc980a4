package com.lanvalio.ble.core;

/**
 * A pending service discovery, timed out unless the services are discovered.
 */
class BleTimeoutDiscoverServices extends BleTimeoutOp {

    BleTimeoutDiscoverServices(BleDevice device) {
        super(device, null, null);
    }
}
