package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each discovered device, tagged with its scan request ID, and scan failures.
 */
interface BleScanResultDispatcher {

    void postDeviceDiscovered(BluetoothDevice device, String pRequestID, int rssi);

    void postScanFailed();
}
