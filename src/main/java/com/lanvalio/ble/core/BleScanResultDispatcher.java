package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each discovered device, tagged with its advertised service UUID, and scan failures.
 */
interface BleScanResultDispatcher {

    void postDeviceDiscovered(BluetoothDevice device, String serviceUuid, int rssi);

    void postScanFailed();
}
