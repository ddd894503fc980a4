/*
 * Wraps one BluetoothDevice together with the state kept about it: a rolling window of RSSI
 * readings that is averaged on demand, a connected flag that also switches its command queue on
 * and off, the advertised UUID, and an MTU shared among several observers. Equality and hashing
 * use only the wrapped device, so a set holds at most one wrapper per device. Mutators are
 * synchronized and return this so calls can be chained.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;

import com.google.common.base.MoreObjects;
import com.google.common.collect.EvictingQueue;
import com.google.common.math.Stats;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class BleDeviceWrapper {
    private static final String DTAG = BleDeviceWrapper.class.getSimpleName();

    /**
     * RSSI assumed for devices that are already connected and have not been reported by a scan
     */
    final static int connectedGuessedRssi = -75;
    /**
     * Sentinel for "no usable RSSI": only readings strictly above it are stored, and getRssi
     * returns it when the window is empty.
     */
    final static int invalidRssi = -999;

    private static final int maxRssiSamples = 10;
    // The least number of RSSI samples needed before the averaged RSSI is considered reliable
    // The samples kept can only be up to maxRssiSamples (above)
    private static final int minRssiSamples = 5;

    /**
     * -1 means no MTU is recorded; any other value comes from the latest non-negative setMtu call.
     */
    private final AtomicInteger mMtu = new AtomicInteger(-1);
    private final Set<UUID> mMtuObservers  = new HashSet<>();
    // Our version of connected
    private final AtomicBoolean mConnected = new AtomicBoolean();

    /**
     * Holds at most the last ten readings; adding an eleventh evicts the oldest, so the average
     * follows recent signal strength.
     */
    private final EvictingQueue<Integer> mRssiSamples = EvictingQueue.create(maxRssiSamples);

    private final BluetoothDevice mDevice;
    private final BleCmdQueue mCmdQueue;
    private String mAdvUUID;

    BleDeviceWrapper(final BluetoothDevice device,
                     final String advUUID,
                     final int rssi) {
        super();
        mDevice     = device;
        mAdvUUID    = advUUID;
        // The device must be non-null here because its address identifies the command queue.
        mCmdQueue   = new BleCmdQueue(mDevice.getAddress());

        // A reading at or below invalidRssi leaves the window empty, so getRssi reports
        // invalidRssi until a valid reading arrives.
        if (rssi > invalidRssi) {
            mRssiSamples.add(rssi);
        }
    }

    synchronized BleDeviceWrapper setConnected(boolean cnx) {
        mConnected.set(cnx);
        // The command queue is inactive while disconnected
        mCmdQueue.setInactive(!cnx);
        return this;
    }

    boolean isConnected() {
        return mConnected.get();
    }

    synchronized BleDeviceWrapper setRssi(final int rssi) {
        // An invalid reading clears the window instead of being ignored: with samples -60 and -70,
        // setRssi(-999) makes getRssi return -999.
        if (rssi > invalidRssi) {
            mRssiSamples.add(rssi);
        } else {
            mRssiSamples.clear();
        }
        return this;
    }

    synchronized BleDeviceWrapper clearRssi() {
        mRssiSamples.clear();
        return this;
    }

    int getRssi() {

        if (mRssiSamples.isEmpty()) {
            return invalidRssi;
        }

        // Mean of the window, rounded half up: samples -60 and -61 average to -60.5, which rounds
        // to -60.
        return Math.round((float) Stats.meanOf(mRssiSamples));
    }

    String getAddress() {
        return mDevice != null ? mDevice.getAddress() : null;
    }

    synchronized BleDeviceWrapper setAdvertisedUUID(String uuid) {
        mAdvUUID = uuid;
        return this;
    }

    /**
     * True once five valid readings have arrived since the window was last cleared.
     */
    boolean hasMinRssiSamples() {
        return mRssiSamples.size() >= minRssiSamples;
    }

    /**
     * A non-negative mtu registers uuid and overwrites the value; a negative one unregisters it,
     * and the value resets only when the last observer leaves. Example: A sets 185, B sets 247, A
     * leaves gives 247, B leaves gives -1.
     */
    synchronized BleDeviceWrapper setMtu(final UUID uuid, final int mtu) {
        if (mtu >= 0) {
            mMtuObservers.add(uuid);
            mMtu.set(mtu);
        } else {
            if (mMtuObservers.remove(uuid) && mMtuObservers.isEmpty()) {
                mMtu.set(-1);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", mDevice.getName())
                .add("mac", mDevice.getAddress())
                .add("rssi", getRssi())
                .add("samples", mRssiSamples.size())
                .add("connected", mConnected)
                .add("device", Integer.toHexString(mDevice.hashCode()))
                .add("mtu", mMtu)
                .add("adv", mAdvUUID)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDeviceWrapper)) return false;
        BleDeviceWrapper that = (BleDeviceWrapper) o;
        return this.mDevice.equals(that.mDevice);
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    String getAdvertisedUUID() {
        return mAdvUUID;
    }

    BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns the live counter, so callers see later updates; below zero means no MTU.
     */
    AtomicInteger getMtu() {
        return mMtu;
    }

    BleCmdQueue getQueue() {
        return mCmdQueue;
    }

}
