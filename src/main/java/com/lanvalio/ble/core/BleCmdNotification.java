/*
 * A queued command that turns a characteristic's notifications on or off. It first asks the local
 * GATT stack, then writes the matching value to the standard client characteristic configuration
 * descriptor (0x2902). run() reports success or failure to the callback wrapper as soon as the
 * requests are issued.
 */
package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Enables or disables the notifications (or indications) of a characteristic: locally, then on
 * the device through its client characteristic configuration descriptor. The outcome is reported
 * once both requests are issued.
 */
final class BleCmdNotification extends BleCmd {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleGattCallbackWrapper mCallback;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final boolean mEnable;

    BleCmdNotification(String origin, String address, BleGattCallbackWrapper callback,
                       BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                       boolean enable, int priority) {
        super(origin, address, priority);
        mCallback = callback;
        mGatt = gatt;
        mCharacteristic = characteristic;
        mEnable = enable;
    }

    @SuppressLint("MissingPermission")
    @Override
    void run() {
        boolean ok = mGatt.setCharacteristicNotification(mCharacteristic, mEnable);
        BluetoothGattDescriptor cccd = mCharacteristic.getDescriptor(CCCD);
        // If the descriptor is absent or the local request fails, no write is made and the outcome
        // is the local request's result.
        if (ok && cccd != null) {
            int properties = mCharacteristic.getProperties();
            // Indication is chosen only when the characteristic has INDICATE but not NOTIFY. A
            // characteristic with both gets notifications.
            boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            // Disabling writes the disable value whatever the properties are.
            cccd.setValue(!mEnable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ok = mGatt.writeDescriptor(cccd);
        }
        if (ok) {
            mCallback.onQueueNotificationSuccess(mGatt, mCharacteristic);
        } else {
            mCallback.onQueueNotificationFailed(mGatt, mCharacteristic);
        }
    }

    @Override
    String getOwner() {
        return mCallback.getOwner();
    }
}
