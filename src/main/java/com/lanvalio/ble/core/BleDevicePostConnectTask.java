/*
 * Base for work run after a connection: a Runnable whose subclass supplies run(), tracks its own
 * progress through pending, started and done states, and declares the characteristic UUIDs it
 * handles. State changes go through synchronized setters, while the isDone, isPending and
 * isStarted checks read the volatile field directly. setPending can return a started or done task
 * to its initial state.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.UUID;

/**
 * BleDevicePostConnectTask is a state/exec object and its management.
 * <p>
 * The Task/State logic is:
 * <ul>
 * <li>A task is in 'pending state' on creation.</li>
 * <li>In the task {@link #run()} you then must set yourself done:</li>
 * <pre>
 * public void run() {
 *     setStarted();
 *     // Do some stuff..
 *     setDone();
 * }
 * </pre>
 * <li>If you want to keep your task pending, just not call setDone();</li>
 * </ul>
 * </p>
 */

public abstract class BleDevicePostConnectTask implements Runnable {

    /**
     * Source-only annotation that lets lint flag state values outside the three constants; it has
     * no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @IntDef({TASK_STATE_PENDING, TASK_STATE_STARTED, TASK_STATE_DONE})
    @interface TaskState {}

    private static final int TASK_STATE_PENDING = 0;
    private static final int TASK_STATE_STARTED = 1;
    private static final int TASK_STATE_DONE = 2;

    private final String mAddress;
    /**
     * Stored as the caller's list, not a copy, so later changes to that list change what
     * isOnCharacteristic matches.
     */
    private final List<UUID> mCharacteristics;

    private final String mName;
    /**
     * Volatile so that the unsynchronized isDone, isPending and isStarted see the latest value
     * written by another thread.
     */
    @TaskState
    private volatile int mState;

    BleDevicePostConnectTask(String name, String address, List<UUID> characteristics) {
        mState = TASK_STATE_PENDING;
        mName = name;
        mAddress = address;
        mCharacteristics = characteristics;
    }

    public final boolean isOnCharacteristic(@Nullable BluetoothGattCharacteristic characteristic) {
        // A null characteristic yields false; otherwise the match is by UUID alone, not by service
        // or instance.
        return null != characteristic && mCharacteristics.contains
            (characteristic.getUuid());
    }

    public final boolean isOnCharacteristic(UUID characteristic) {
        return mCharacteristics.contains(characteristic);
    }

    /**
     * Empty default; subclasses override it only when they need it.
     */
    public void onSuccess(@Nullable BluetoothGattCharacteristic characteristic) {

    }

    synchronized void setPending() {
        mState = TASK_STATE_PENDING;
    }

    synchronized void setStarted() {
        mState = TASK_STATE_STARTED;
    }

    synchronized void setDone() {
        mState = TASK_STATE_DONE;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", mName)
            .add("mac", mAddress)
            .add("state", toStringState())
            .toString();
    }

    private String toStringState() {
        switch (mState) {
            case TASK_STATE_DONE:
                return "Done";
            case TASK_STATE_STARTED:
                return "Started";
            case TASK_STATE_PENDING:
                return "Pending";
            // Reached only if mState holds a value outside the three constants.
            default:
                return "unknown";
        }
    }

    public boolean isDone() {
        return TASK_STATE_DONE == mState;
    }

    public boolean isPending() {
        return TASK_STATE_PENDING == mState;
    }

    public boolean isStarted() {
        return TASK_STATE_STARTED == mState;
    }
}
