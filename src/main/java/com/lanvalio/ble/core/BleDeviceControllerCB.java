package com.lanvalio.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * BleDeviceController callback class whose sole purpose is to simplify the BleDeviceController
 * derived classes declaration (no need to implement all functions).
 */
@SuppressWarnings("unused")
public abstract class BleDeviceControllerCB {

    /**
     * Device has been notified as connected by Android.
     * @param device The connected device
     */
    public void onConnected(BleDevice device) {

    }

    /**
     * Device has been notified as connection failed.
     * @param device The device which failed to connect
     */
    public void onConnectionFailed(BleDevice device) {

    }

    /**
     * Device has been notified as disconnected by Android.
     * @param device The disconnected device
     */
    public void onDisconnected(BleDevice device) {

    }

    /**
     * Signal that connection timed out, meaning there was no disconnected or connected event
     * @param device The device which failed to connect
     */
    public void onConnectTimeout(BleDevice device) {

    }

    /**
     * Signal that Discover Services timed out.
     * @param device The device which failed to initialized
     */
    public void onDiscoverServicesTimeout(BleDevice device) {

    }

    /**
     * Signal that device matching initial specs failed to be found.
     */
    public void onDiscoverFailed() {

    }

    /**
     * Signal that device has not been found but an advertising device has been seen.
     * @param bleDevice The advertising device
     */
    public void onDiscoverAdvertiseOnly(BleDevice bleDevice) {

    }

    /**
     * Signal that device started scanning (and is currently looking for scan results matching the
     * initial specs).
     */
    public void onDiscoverStarted() {

    }

    /**
     * Signal that Bluetooth is active and ready to use.
     */
    public void onBTEnabled() {

    }

    /**
     * Signal that Bluetooth has been deactivated.
     */
    public void onBTDisabled() {

    }

    /**
     * Signal that Rssi has been updated.
     * @param device The device whose Rssi has been updated
     */
    public void onRssiChanged(BleDevice device) {

    }

    /**
     * Send back the read result.
     * @param device The device from where the data comes
     * @param characteristic The characteristic of this data
     */
    public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Read characteristic failed.
     * @param device The device
     * @param characteristic The characteristic
     * @param status The failure status, see {@link android.bluetooth.BluetoothGatt} for values
     */
    public void onReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic,
                             int status) {
        // Empty default
    }

    /**
     * Write characteristic response.
     * @param device The device
     * @param characteristic The characteristic
     */
    public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Write characteristic failed.
     * @param device The device
     * @param characteristic The characteristic
     * @param status The failure status, see {@link android.bluetooth.BluetoothGatt} for values
     */
    public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic,
                              int status) {
        // Empty default
    }

    /**
     * Write characteristic timed-out.
     * @param device The device
     * @param characteristic The characteristic
     */
    public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Characteristic value has changed.
     * @param device The device
     * @param characteristic The characteristic
     */
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic
        characteristic) {

    }
}
