/*
 * Keeps the per-device state the BLE core tracks for one peripheral, which is identified by its
 * MAC address. That state covers the connection state, connect attempts, MTU values, MTU probing
 * parameters, connection priority and the time of the last vibration. Most setters are
 * synchronized and return this so calls can be chained; the plain getters and state checks read
 * fields without the lock. Equality and hashing use only the MAC address, so two instances for the
 * same address match in sets and maps whatever their other state.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;

import java.util.UUID;

import static com.lanvalio.ble.core.IBleDeviceConnState.BLE_CONN_STATE_CONNECTED;
import static com.lanvalio.ble.core.IBleDeviceConnState.BLE_CONN_STATE_CONNECTING;
import static com.lanvalio.ble.core.IBleDeviceConnState.BLE_CONN_STATE_DISCONNECTED;
import static com.lanvalio.ble.core.IBleDeviceConnState.BLE_CONN_STATE_DISCOVERING;

/**
 * Handles internal BLE device data
 */
class IBleDevice {

    /**
     * Minimum gap in milliseconds between vibrations, compared by shouldVibrate against
     * differences of System.currentTimeMillis.
     */
    private static final long SHOULD_VIBRATE_DELAY = 10_000;

    private final String           mMacAddress;
    private BleDevice              mBleDevice            = null;
    /**
     * Stays -1 until setMtu is called; shouldNegotiateMtu looks only for the value 0.
     */
    private int                    mMtu                  = -1;
    /**
     * Defaults to an empty built parameter set, so the MTU probing getters below can delegate
     * without a null check.
     */
    private BleDeviceMtuProbeParams mMtuProbing          = BleDeviceMtuProbeParams.builder().build();
    private int                    mMtuRequested         = -1;
    private int                    mConnectAttempts      = 0;
    /**
     * Starts disconnected; each state setter below replaces it outright, with no check of the
     * previous state.
     */
    private IBleDeviceConnState    mConnState            = BLE_CONN_STATE_DISCONNECTED;
    private int                    mConnectionPriority   = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
    /**
     * Zero means no vibration has been registered yet, so the first shouldVibrate call returns
     * true.
     */
    private long                   mLastVibrateTime      = 0;

    /**
     * Constructor
     *
     * @param macAddress    MAC address
     */
    IBleDevice(@NonNull String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Sets the BLE device
     *
     * @param bleDevice BLE device
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice setDevice(final BleDevice bleDevice) {
        mBleDevice = bleDevice;
        return this;
    }

    /**
     * Adds a connection attempt
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice addConnectionAttempt() {
        // Counts calls since the last clearConnectionAttempts; no upper limit is applied here.
        mConnectAttempts++;
        return this;
    }

    /**
     * Clears all connection attempts
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice clearConnectionAttempts() {
        mConnectAttempts = 0;
        return this;
    }

    /**
     * Registers RSSI level
     *
     * @param rssi RSSI level
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice setRssi(final int rssi) {
        // Needs an earlier setDevice with a non-null device; otherwise this dereference throws
        // NullPointerException.
        mBleDevice.setRssi(rssi);
        return this;
    }

    /**
     * Registers requested MTU value
     *
     * @param mtuRequested requested MTU size
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice setMtuRequested(final int mtuRequested) {
        mMtuRequested = mtuRequested;
        return this;
    }

    /**
     * Registers MTU value
     *
     * @param mtu accepted MTU size
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice setMtu(final int mtu) {
        mMtu = mtu;
        return this;
    }

    int getMtuVerified() {
        return mMtuProbing.getMtuVerified();
    }

    boolean hasMtuProbingSupported() {
        return mMtuProbing.hasProbingSupported();
    }

    int getMtuProbingEchoCmd() {
        return mMtuProbing.getEchoCmd();
    }

    int getMtuReadTlvType() {
        return mMtuProbing.getMtuReadTlvType();
    }

    int getMtuReadCmd() {
        return mMtuProbing.getMtuReadCmd();
    }

    int getMtuProbingEchoTlvType() {
        return mMtuProbing.getEchoTlvType();
    }

    UUID getMtuProbingService() {
        return mMtuProbing.getService();
    }

    UUID getMtuProbingCmdCharacteristic() {
        return mMtuProbing.getCmdCharacteristic();
    }

    UUID getMtuProbingStatusCharacteristic() {
        return mMtuProbing.getStatusCharacteristic();
    }

    /**
     * Replaces the parameters that every getMtu*Probing delegate above reads; the annotation rules
     * out null.
     */
    synchronized IBleDevice setMtuProbing(@NonNull final BleDeviceMtuProbeParams mtuProbing) {
        mMtuProbing = mtuProbing;
        return this;
    }

    /**
     * Set connection priority
     *
     * @param connectionPriority    new connection priority
     *
     * @return current IBleDevice
     */
    synchronized IBleDevice setConnectionPriority(int connectionPriority) {
        mConnectionPriority = connectionPriority;
        return this;
    }

    synchronized IBleDevice setDiscovering() {
        mConnState = BLE_CONN_STATE_DISCOVERING;
        return this;
    }

    boolean isDiscovering() {
        return mConnState == BLE_CONN_STATE_DISCOVERING;
    }

    synchronized IBleDevice setConnecting() {
        mConnState = BLE_CONN_STATE_CONNECTING;
        return this;
    }

    boolean isConnecting() {
        return mConnState == BLE_CONN_STATE_CONNECTING;
    }

    synchronized IBleDevice setConnected() {
        mConnState = BLE_CONN_STATE_CONNECTED;
        return this;
    }

    boolean isConnected() {
        return mConnState == BLE_CONN_STATE_CONNECTED;
    }

    synchronized IBleDevice setDisconnected() {
        mConnState = BLE_CONN_STATE_DISCONNECTED;
        return this;
    }

    boolean isDisconnected() {
        return mConnState == BLE_CONN_STATE_DISCONNECTED;
    }

    boolean isNotDisconnected() {
        return mConnState != BLE_CONN_STATE_DISCONNECTED;
    }

    /**
     * A null address gives false, since String.equals rejects null.
     */
    boolean isCurrent(String macAddress) {
        return mMacAddress.equals(macAddress);
    }

    /**
     * Compares the other device's address to ours; a null bleDevice throws NullPointerException.
     */
    boolean isCurrent(BleDevice bleDevice) {
        return bleDevice.getAddress().equals(mMacAddress);
    }

    /**
     * Registers a vibration
     *
     * @return current IBleDevice
     */
    IBleDevice setVibrated() {
        mLastVibrateTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Decides if it is time to settle a new vibration
     *
     * @return true if yes
     */
    boolean shouldVibrate() {
        // Example: last vibration at 1,000 ms and now 11,000 ms gives a 10,000 ms gap, which meets
        // the delay and returns true; at 10,999 ms it returns false.
        return System.currentTimeMillis() - mLastVibrateTime >= SHOULD_VIBRATE_DELAY;
    }

    private String toStringConnectionState() {
        // Only three states have labels here; any other value, such as discovering, prints as
        // unknown.
        switch (mConnState) {
            case BLE_CONN_STATE_DISCONNECTED:
                return "disconnected";
            case BLE_CONN_STATE_CONNECTING:
                return "connecting";
            case BLE_CONN_STATE_CONNECTED:
                return "connected";
        }
        return "unknown";
    }

    @Override
    public String toString() {
        ToStringHelper toStringHelper = MoreObjects
                .toStringHelper(this)
                .add("mac", mMacAddress)
                .add("state", toStringConnectionState())
                .add("mtu", mMtu)
                .add("mtu_requested", mMtuRequested)
                .add("this", hashCode())
                ;
        // The platform device's hash, in hex, is added only when both the wrapper and its inner
        // device are non-null.
        if (mBleDevice != null && mBleDevice.getDevice() != null) {
            toStringHelper
                    .add("device", Integer.toHexString(mBleDevice.getDevice().hashCode()))
            ;
        }
        return toStringHelper.toString();

    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IBleDevice)) {
            return false;
        }

        IBleDevice that = (IBleDevice) object;

        // Only the MAC address is compared, matching hashCode below; null or an object of another
        // type fails the instanceof check and gives false.
        return Objects.equal(this.mMacAddress, that.mMacAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mMacAddress);
    }

    String getAddress() {
        return mMacAddress;
    }

    int getConnectAttempts() {
        return mConnectAttempts;
    }

    int getConnectionPriority() {
        return mConnectionPriority;
    }

    BleDevice getDevice() {
        return mBleDevice;
    }

    int getMtu() {
        return mMtu;
    }

    BleDeviceMtuProbeParams getMtuProbing() {
        return mMtuProbing;
    }

    int getMtuRequested() {
        return mMtuRequested;
    }

    /**
     * True only after setMtu(0); the initial -1 and any positive MTU both give false.
     */
    boolean shouldNegotiateMtu() {
        return mMtu == 0;
    }
}
