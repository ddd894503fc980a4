package com.lanvalio.ble.core;

import java.util.UUID;

/**
 * Told by BleControllerHandler when a timed operation ran out before it was cancelled.
 */
interface BleTimeoutOpListener {

    void onBleWriteTimeout(BleDevice device, UUID service, UUID characteristic);

    void onBleDiscoverServicesTimeout(BleDevice device);

    void onBleConnectTimeout(BleDevice device);
}
