/*
 * Base class for receivers of BLE scan, connection, GATT and adapter-state callbacks from the
 * dispatcher; every callback is an empty default, and onDeviceDiscovered returns false. It holds
 * the current scan request set by the dispatcher, and that request's pending or running state is
 * what makes the listener count as scanning. It owns one GATT callback wrapper built around itself
 * and passes owner and context on to it, which the dispatcher uses for all notifications.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.lanvalio.appkit.core.GenericEventListener;

public abstract class BleEventListener implements GenericEventListener {

    private static final String                                 DTAG = "BleEventListener";

    /**
     * Used by the dispatcher to pick listeners for discovery and failure notifications; null
     * entries are excluded.
     */
    static final Predicate<BleEventListener>                    SCANNING_FILTER =
        listener -> listener != null && listener.isScanning();

    private BleScanRequest                                      mScanRequest = null;
    private String                                              mOwner = null;
    private Context                                             mContext = null;
    private final BleGattCallbackWrapper                        mGattCB =
        new BleGattCallbackWrapper(this);

    /**
     * The base version always returns absent and ignores the device.
     */
    Optional<BleDevice> getBleDevice(BluetoothDevice device) {
        return Optional.absent();
    }

    /**
     * A pending request counts, so between postStartScan and the actual scanner start the listener
     * already counts as scanning; null or idle requests do not.
     */
    boolean isScanning() {
        if (mScanRequest == null) return false;
        return mScanRequest.isPending() || mScanRequest.isRunning();
    }

    /**
     * Replaces any earlier request; the dispatcher calls this in postStartScan before posting the
     * start message.
     */
    synchronized BleEventListener setScanRequest(BleScanRequest scanRequest) {
        mScanRequest = scanRequest;
        return this;
    }

    /**
     * Also copies the owner into the GATT callback wrapper; the dispatcher reads getOwner when it
     * builds a scan request.
     */
    public synchronized BleEventListener setOwner(String owner) {
        mOwner = owner;
        mGattCB.setOwner(owner);
        return this;
    }

    /**
     * The context is passed to the callback wrapper as well, and getContext returns it.
     */
    synchronized BleEventListener setContext(Context context) {
        mContext = context;
        mGattCB.setContext(context);
        return this;
    }

    /**
     * Identifies the listener by hash code, and adds the owner only once one has been set.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper  helper = MoreObjects
            .toStringHelper("BleEventListener")
            .add("this", hashCode());
        if (mOwner != null) helper.add("owner", mOwner);
        return helper.toString();
    }
    // ************************************************************************
    // Getters
    // ************************************************************************
    protected Context getContext() {
        return mContext;
    }

    BleGattCallbackWrapper getGattCB() {
        return mGattCB;
    }

    public String getOwner() {
        return mOwner;
    }

    BleScanRequest getScanRequest() {
        return mScanRequest;
    }

    // ************************************************************************
    // Callback methods
    // ************************************************************************
    public boolean onDeviceDiscovered(BleDevice device) {
        return false;
    }

    public void onDeviceDiscoverStarted(BluetoothGattCallback gattCb) {

    }

    public void onDeviceDiscoverStopped() {

    }

    public void onDeviceDiscoverFailed() {

    }

    public void onMtuChanged(BleDevice device, int size) {

    }

    public void onMtuChangeFailed(BleDevice device, int mtu) {

    }

    public void onRssiChanged(BleDevice device) {

    }

    public void onDeviceConnected(BleDevice device, boolean mtuChangeOk) {

    }

    public void onDeviceDisconnected(BleDevice device) {

    }

    public void onDeviceServicesDiscovered(BleDevice device) {

    }

    public void onDeviceServicesDiscoverFailed(BleDevice device) {

    }

    public void onCharacteristicWrite(BleDevice device,
                                      BluetoothGattCharacteristic characteristic) {

    }

    public void onCharacteristicWriteFailed(BleDevice device,
                                            BluetoothGattCharacteristic characteristic,
                                            int status) {

    }

    public void onCharacteristicChanged(BleDevice device,
                                        BluetoothGattCharacteristic characteristic) {

    }

    public void onCharacteristicRead(BleDevice device,
                                     BluetoothGattCharacteristic characteristic) {

    }

    public void onCharacteristicReadFailed(BleDevice device,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {

    }

    /**
     * Called on the dispatcher's looper when the adapter is turning off or off, before the
     * dispatcher clears discovered devices and stops scans.
     */
    public void onBTDisabled() {

    }

    /**
     * Called when the adapter reaches STATE_ON; scans stopped by an earlier disable are not
     * restarted here.
     */
    public void onBTEnabled() {

    }
}
