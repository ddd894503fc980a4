package com.lanvalio.ble.core;

/**
 * Connection states that IBleDevice goes through: discovering (scanning for the device),
 * connecting, connected (services discovered and MTU settled) and disconnected.
 */
enum IBleDeviceConnState {
    BLE_CONN_STATE_DISCONNECTED,
    BLE_CONN_STATE_DISCOVERING,
    BLE_CONN_STATE_CONNECTING,
    BLE_CONN_STATE_CONNECTED
}
