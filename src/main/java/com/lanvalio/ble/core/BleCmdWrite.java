package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes a characteristic; the response comes through onCharacteristicWrite.
 */
final class BleCmdWrite extends BleCmd {

    private final BleGattCallbackWrapper mCallback;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    /** The characteristic object is shared by every write to it: the value is kept at push time. */
    private final byte[] mValue;

    BleCmdWrite(String origin, String address, BleGattCallbackWrapper callback, BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int priority) {
        super(origin, address, priority);
        mCallback = callback;
        mGatt = gatt;
        mCharacteristic = characteristic;
        mValue = characteristic.getValue();
    }

    @SuppressLint("MissingPermission")
    @Override
    void run() {
        mCharacteristic.setValue(mValue);
        if (!mGatt.writeCharacteristic(mCharacteristic)) {
            mCallback.onQueueWriteFailed(mGatt, mCharacteristic);
        }
    }

    @Override
    String getOwner() {
        return mCallback.getOwner();
    }
}
