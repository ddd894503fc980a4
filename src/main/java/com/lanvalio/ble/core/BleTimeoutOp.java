/*
 * Value object that names a pending operation by device, service and characteristic, and stamps it
 * with a creation time. Equality and hashing ignore the timestamp, so a newer op on the same
 * characteristic equals an older one. Hash-based sets and maps therefore find an op by its target
 * whenever it was made.
 */
package com.lanvalio.ble.core;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.UUID;

/**
 * Simple class used to track ops for timeout
 */
class BleTimeoutOp {

    private final long ts;

    private final BleDevice device;

    private final UUID service;

    private final UUID characteristic;

    BleTimeoutOp(BleDevice device, UUID service, UUID characteristic) {
        this(device, System.currentTimeMillis(), service, characteristic);
    }

    /**
     * Lets the caller supply the timestamp; the shorter constructor uses the current wall-clock
     * time in milliseconds.
     */
    BleTimeoutOp(BleDevice device, long ts, UUID service, UUID characteristic) {
        this.ts = ts;
        this.device = device;
        this.service = service;
        this.characteristic = characteristic;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BleTimeoutOp)) {
            return false;
        }
        BleTimeoutOp op = (BleTimeoutOp) obj;
        return
            Objects.equal(device, op.device) &&
                Objects.equal(service, op.service) &&
                Objects.equal(characteristic, op.characteristic);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(device, service, characteristic);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("device", device)
            .add("service", service)
            .add("characteristic", characteristic)
            .toString();
    }

    UUID getCharacteristic() {
        return characteristic;
    }

    BleDevice getDevice() {
        return device;
    }

    UUID getService() {
        return service;
    }

    long getTimestamp() {
        return ts;
    }
}
