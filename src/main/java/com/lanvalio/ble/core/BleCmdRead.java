/*
 * A queued command that starts one characteristic read on the device's GATT connection; the owner
 * comes from the callback wrapper.
 */
package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Reads a characteristic; the response comes through onCharacteristicRead.
 */
final class BleCmdRead extends BleCmd {

    private final BleGattCallbackWrapper mCallback;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;

    BleCmdRead(String origin, String address, BleGattCallbackWrapper callback, BluetoothGatt gatt,
               BluetoothGattCharacteristic characteristic, int priority) {
        super(origin, address, priority);
        mCallback = callback;
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    @SuppressLint("MissingPermission")
    @Override
    void run() {
        // Only a refused start is reported here, at once, as a failed read. An accepted read is
        // answered later through the GATT callback.
        if (!mGatt.readCharacteristic(mCharacteristic)) {
            mCallback.onQueueReadFailed(mGatt, mCharacteristic);
        }
    }

    @Override
    String getOwner() {
        return mCallback.getOwner();
    }
}
