package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanvalio.appkit.core.Log;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

/**
 * The BleDevice object is wrapping a BluetoothDevice and can have an associated BluetoothGatt (when
 * connected).
 * <p>
 * It aims to ease common actions like
 * <ul>
 * <li>connect/disconnect</li>
 * <li>requesting Mtu/priority</li>
 * <li>discover services</li>
 * <li>enable notifications for multiple services/characteristics</li>
 * <li>read/write characteristics</li>
 * </ul>
 * </p>
 */
public class BleDevice {

    private static final String DTAG = "BleDevice";

    /**
     * State codes kept in mConnectionState. UNKNOWN means no connect or disconnect was ever
     * requested on this instance, which is what isIdle() checks.
     */
    private static final int CONNECTION_STATE_UNKNOWN = -1;
    private static final int CONNECTION_STATE_CONNECTING = 0;
    private static final int CONNECTION_STATE_CONNECTED = 1;
    private static final int CONNECTION_STATE_DISCONNECTING = 2;
    private static final int CONNECTION_STATE_DISCONNECTED = 3;

    /**
     * Default Mtu: 180, or 495 when running on a model known to support a high Mtu.
     */
    static int MTU_DEFAULT;

    /** Max allowed Mtu value. */
    static final int MTU_MAX = 517;

    /**
     * List of {Manufacturer, Brand, Model} known to support high MTU.
     */
    private final static List<Triple<String, String, String>> HIGH_MTU_MODELS = CollectionsKt.listOf(
        new Triple<>("Xiaomi", "Xiaomi", "M2002J9G")
    );

    static {
        // Chosen once when the class loads, so it is the same for every device in the process.
        if (BleDeviceCompat.isOnHighMtuModel()) {
            MTU_DEFAULT = 495;
        } else {
            MTU_DEFAULT = 180;
        }
    }

    /**
     * Starts UNKNOWN and only leaves it through connect(), disconnect() or setConnected().
     */
    private final AtomicInteger mConnectionState = new AtomicInteger(CONNECTION_STATE_UNKNOWN);
    // Random id used to track this device instance
    private final UUID mId = UUID.randomUUID();
    private final BluetoothDevice mDevice;
    private final String mMacAddress;
    private final BleCmdQueue mCmdQueue;
    private final BleGattCallbackWrapper mGattCallback;
    @Nullable
    private final String mAdvUUID;

    private final Context mContext;
    /**
     * Supplied by the creator and only read here. The value is -1 for the default Mtu, 0 while
     * negotiating, and otherwise the negotiated Mtu.
     */
    private final AtomicInteger mMtu;

    private int mRssi;
    private BluetoothGatt mGatt = null;

    BleDevice(@NonNull Context context, @NonNull BleGattCallbackWrapper
        gattCallback, @NonNull BluetoothDevice device, @Nullable String advUUID, int rssi,
              AtomicInteger mtu, BleCmdQueue cmdQueue) {
        mDevice = device;
        mMtu = mtu;
        mRssi = rssi;
        mAdvUUID = advUUID;
        mContext = context;
        mCmdQueue = cmdQueue;
        // Captured once here, so the address stays available for queued commands and toString().
        mMacAddress = device.getAddress();
        mGattCallback = gattCallback;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return mDevice.getName();
    }

    @SuppressLint("MissingPermission")
    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * Update Rssi (usually from either Scan results or reading it on Gatt).
     * @param rssi Rssi value
     * @return BleDevice to allow chaining
     */
    @NonNull
    synchronized BleDevice setRssi(int rssi) {
        mRssi = rssi;
        return this;
    }

    /**
     * Check if device has the default Mtu value.
     * @return true if default Mtu, false otherwise
     */
    public boolean hasDefaultMtu() {
        return mMtu.get() == -1;
    }

    /**
     * Check whether mtu is still being negotiated.
     * @return true if mtu being negotiated, false otherwise
     */
    public boolean isNegotiatingMtu() {
        return mMtu.get() == 0;
    }

    /**
     * Get this device's mtu.
     * @return 0 if mtu negotiation still in progress <br> -1 for the default mtu
     * <br> Otherwise actual mtu value
     */
    public int getMtu() {
        return mMtu.get();
    }

    /**
     * Get maximum payload size based on current {@link #getMtu()}.
     * @return Current mtu value minus 3 (ATT header)
     */
    public int getMaxPayloadSize() {
        // Only meaningful when getMtu() is positive. For example, an Mtu of 185 leaves 182 bytes
        // after the 3-byte ATT header.
        return mMtu.get() - 3;
    }

    /**
     * Check if this Gatt is the one actually associated to this device.
     * @param gatt Gatt associated to the remote connected device
     * @return true if gatt matches, false otherwise
     */
    boolean isCurrent(@Nullable BluetoothGatt gatt) {
        // A null argument never matches. After disconnect() clears mGatt, callbacks from any
        // earlier Gatt are no longer current.
        return gatt != null && gatt.equals(mGatt);
    }

    @SuppressLint("MissingPermission")
    public boolean discoverServices() {
        // Needs the Gatt created by connect(). mGatt is null before connect() and after
        // disconnect().
        return mGatt.discoverServices();
    }

    /**
     * Current connection request.
     * @param autoConnect True for auto re-connection
     */
    @SuppressLint("MissingPermission")
    public synchronized void connect(final boolean autoConnect) {
        // The state is set before the Gatt exists. Because setConnected() is also synchronized, a
        // state it applies later is not overwritten by this line.
        mConnectionState.set(CONNECTION_STATE_CONNECTING);
        mGatt = mDevice.connectGatt(mContext, autoConnect, mGattCallback,
            BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Cancel pending commands, disconnect and close the current Gatt.
     * <p>
     * The Gatt is closed 100ms after the disconnect request, on the default looper.
     */
    @SuppressLint("MissingPermission")
    public synchronized void disconnect() {

        // Cancel ongoing commands
        mCmdQueue.cancel(mId.toString());

        // Commands are queued under mId, so the cancel above drops only this instance's commands.
        // It runs even when there is no Gatt.
        if (mGatt == null) {
            // Already disconnected
            mConnectionState.set(CONNECTION_STATE_DISCONNECTED);
            return;
        }

        try {
            mConnectionState.set(CONNECTION_STATE_DISCONNECTING);
            mGatt.disconnect();
            if (mConnectionState.get() != CONNECTION_STATE_CONNECTED) {
                // The Gatt is captured in CloseRunnable because mGatt is cleared below, before the
                // 100 ms elapse. The no-argument Handler binds to the calling thread's Looper, so
                // the close runs on that thread.
                mConnectionState.set(CONNECTION_STATE_DISCONNECTED);
                // post on default looper
                new Handler().postDelayed(new CloseRunnable(mGatt), 100);
            }
        } catch (Throwable e) {
            // Any failure still ends in DISCONNECTED, and execution falls through to clear the
            // RSSI and the Gatt.
            mConnectionState.set(CONNECTION_STATE_DISCONNECTED);
            try {
                mGatt.close();
            } catch (Throwable ignored) {
            }
        }

        // -999 is the "no RSSI" sentinel that hasValidRssi() tests.
        mRssi = BleDeviceWrapper.invalidRssi;
        // Once cleared, isConnected() and hasGatt() return false, and isCurrent() rejects the old
        // Gatt.
        mGatt = null;
    }

    /**
     * Tells the device is now connected or not.
     *
     * @param connected true if connected or false if disconnected.
     * @return BleDevice to allow chaining
     */
    @NonNull
    synchronized BleDevice setConnected(boolean connected) {
        mConnectionState.set(connected ? CONNECTION_STATE_CONNECTED :
            CONNECTION_STATE_DISCONNECTED);
        return this;
    }

    /**
     * Check if device is connected.
     * @return True if connected
     */
    public boolean isConnected() {
        // Both conditions are needed: a Gatt exists from connect() before the connected state is
        // reported.
        return mGatt != null && mConnectionState.get() == CONNECTION_STATE_CONNECTED;
    }

    /**
     * Check if a disconnection is in progress
     * @return True if currently disconnecting
     */
    boolean isDisconnecting() {
        return mConnectionState.get() == CONNECTION_STATE_DISCONNECTING;
    }

    /**
     * Check if device is idle. It is for a newly created device  never
     * issues a connection request before.
     *
     * @return true if there is no connection request issued
     */
    boolean isIdle() {
        return mConnectionState.get() == CONNECTION_STATE_UNKNOWN;
    }

    @SuppressLint("MissingPermission")
    public void requestMtu(int mtu) {
        // Like the priority and RSSI requests below, this needs a Gatt from connect() and
        // dereferences mGatt directly.
        mGatt.requestMtu(mtu);
    }

    @SuppressLint("MissingPermission")
    public void requestDefaultPriorityConnection() {
        mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    @SuppressLint("MissingPermission")
    public void requestLowPowerPriorityConnection() {
        mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    @SuppressLint("MissingPermission")
    public void requestHighPriorityConnection() {
        mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @SuppressLint("MissingPermission")
    public void readRssi() {
        mGatt.readRemoteRssi();
    }

    /**
     * Enable characteristic notifications or indications for this device.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param enable Whether this should be enabled or disabled. If set to false, both notifications
     * and indications will be disabled
     * @return True if the command was queued
     */
    public synchronized boolean enableNotification(@NonNull UUID serviceUuid, @NonNull UUID cUuid,
                                                   boolean enable) {
        return enableNotification(serviceUuid, cUuid, enable, 0);
    }

    /**
     * Enable characteristic notifications or indications for this device at the provided sending
     * priority.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param enable Whether this should be enabled or disabled. If set to false, both notifications
     * and indications will be disabled
     * @param sendingPriority The priority of this command
     * @return True if the command was queued
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean enableNotification(@NonNull UUID serviceUuid, @NonNull UUID cUuid,
                                                   boolean enable, int sendingPriority) {
        // Returns false before connect() or after disconnect(). The write method below has no such
        // check.
        if (mGatt == null) return false;


        final BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) {
            Log.e(DTAG, "NO SERVICE: " + serviceUuid);
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(cUuid);
        if (characteristic == null) {
            Log.e(DTAG, "NO CHARACTERISTIC: " + cUuid);
            // Lists what the service does offer, to show which UUID was expected but absent.
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                Log.e(DTAG, "Only C: " + c.getUuid());
            }
        } else {
            // The command is tagged with mId so disconnect() can cancel it, and it holds the Gatt
            // current at queue time.
            final BleCmdNotification cmd = new BleCmdNotification(mId.toString(), mMacAddress,
                mGattCallback, mGatt,
                characteristic, enable,
                sendingPriority);
            mCmdQueue.push(cmd);
        }

        // True means the command was queued, not that it completed. Callers learn the outcome
        // through the callback wrapper.
        return true && characteristic != null;
    }

    /**
     * Read characteristic with priority.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param priority The priority of this command
     * @return True if the command was queued
     */
    public boolean readCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid, int priority) {
        // Returns false before connect() or after disconnect().
        if (mGatt == null) return false;
        final BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) {
            Log.e(DTAG, "NO SERVICE: " + serviceUuid);
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(cUuid);
        if (characteristic == null) {
            Log.e(DTAG, "NO CHARACTERISTIC: " + cUuid);

            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                Log.e(DTAG, "Only C: " + c.getUuid());
            }
        } else {
            final BleCmdRead cmd = new BleCmdRead(mId.toString(), mMacAddress, mGattCallback,
                mGatt, characteristic, priority);
            mCmdQueue.push(cmd);
        }

        return true && characteristic != null;
    }

    /**
     * Read characteristic with default priority.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @return True if the command was queued
     */
    public boolean readCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid) {
        return readCharacteristic(serviceUuid, cUuid, 0);
    }

    /**
     * Write characteristic with provided priority and writeType.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param value The bytes to write, must not be null
     * @param writeType The characteristic write type. -1 means "do not change"
     * @param priority The priority of this command.
     * @return True if the command was queued
     */
    @SuppressLint("MissingPermission")
    public boolean writeCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid, byte[] value,
                                       int writeType, int priority) {
        final BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) {
            Log.e(DTAG, "NO SERVICE: " + serviceUuid);
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(cUuid);

        if (characteristic == null) {
            Log.e(DTAG, "NO CHARACTERISTIC: " + cUuid);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                Log.e(DTAG, "Only C: " + c.getUuid());
            }
        } else {
            // -1 keeps whatever write type the characteristic already has. Any type set here stays
            // on this characteristic object for later writes that pass -1.
            if (writeType != -1) {
                if (characteristic.getWriteType() != writeType) {
                    characteristic.setWriteType(writeType);
                }
            }

            // The command takes the value at queue time; the characteristic keeps the value of
            // the write in flight, which its response reads.
            final byte[] inFlight = characteristic.getValue();
            characteristic.setValue(value);

            final BleCmdWrite cmd = new BleCmdWrite(mId.toString(), mMacAddress, mGattCallback,
                mGatt, characteristic, priority);
            characteristic.setValue(inFlight);
            mCmdQueue.push(cmd);
        }

        return true && characteristic != null;
    }

    /**
     * Write characteristic with provided write type and default priority.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param value The bytes to write, must not be null
     * @param writeType The characteristic write type. -1 means "do not change"
     * @return True if the command was queued
     */
    public boolean writeCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid, byte[] value,
                                       int writeType) {
        return writeCharacteristic(serviceUuid, cUuid, value, writeType, 0);
    }

    /**
     * Write characteristic with default write type/priority.
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param value The bytes to write, must not be null
     * @return True if the command was queued
     */
    public boolean writeCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid, byte[]
        value) {
        return writeCharacteristic(serviceUuid, cUuid, value, -1, 0);
    }

    /**
     * Write characteristic with default write type/priority.
     * <p>The buffer's backing array is written as is, see {@link ByteBuffer#array()}.</p>
     * @param serviceUuid The service uuid.
     * @param cUuid The characteristic uuid.
     * @param value The byte buffer to write, must not be null
     * @return True if the command was queued
     */
    public boolean writeCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID cUuid, ByteBuffer
        value) {
        // array() returns the whole backing array, ignoring position and limit. A 20-byte buffer
        // holding 8 written bytes still sends all 20. Buffers without an accessible array make
        // array() throw.
        final byte[] bytes = value.array();
        return writeCharacteristic(serviceUuid, cUuid, bytes, -1, 0);
    }

    @SuppressLint("MissingPermission")
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("owner", mGattCallback.getOwner())
            .add("name", mDevice.getName())
            .add("mac", mMacAddress)
            .add("rssi", mRssi)
            .add("mtu", mMtu)
            .add("state", toStringState())
            .add("gatt", mGatt != null ? Integer.toHexString(mGatt.hashCode()) : "0x0")
            .add("device", Integer.toHexString(mDevice.hashCode()))
            .add("hashCode", Integer.toHexString(hashCode()))
            .toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;

        BleDevice that = (BleDevice) o;
        // Equality depends only on the wrapped BluetoothDevice. mId, Gatt, state and RSSI are
        // ignored.
        return Objects.equal(mDevice, that.mDevice);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDevice);
    }

    private String toStringState() {
        switch (mConnectionState.get()) {
            case CONNECTION_STATE_CONNECTED:
                return "connected";
            case CONNECTION_STATE_CONNECTING:
                return "connecting";
            case CONNECTION_STATE_DISCONNECTING:
                return "disconnecting";
            case CONNECTION_STATE_DISCONNECTED:
                return "disconnected";
            default:
                return "unknown";
        }
    }

    UUID getId() {
        return mId;
    }

    BleCmdQueue getQueue() {
        return mCmdQueue;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * -999 is set by disconnect().
     */
    public boolean hasValidRssi() {
        return mRssi != BleDeviceWrapper.invalidRssi;
    }

    public boolean hasGatt() {
        return mGatt != null;
    }

    @Nullable
    public String getAdvertisedUuid() {
        return mAdvUUID;
    }

    /**
     * Holds the Gatt that was current at disconnect time, so it closes that one even if connect()
     * has since assigned a new mGatt.
     */
    private static class CloseRunnable implements Runnable {
        @Nullable
        private final BluetoothGatt mGatt;

        CloseRunnable(@Nullable BluetoothGatt gatt) {
            mGatt = gatt;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            if(null != mGatt) {
                mGatt.close();
            }
        }
    }
}
