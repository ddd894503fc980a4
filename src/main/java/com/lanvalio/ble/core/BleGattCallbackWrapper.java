/*
 * Receives Android GATT callbacks on the Bluetooth stack's threads, resolves the BleDevice behind
 * each BluetoothGatt, and reposts each outcome as a Message to a Handler on the main looper, so
 * that most BleEventListener calls run on the main thread. The wrapper turns each callback's
 * status into either a success or a failure message code. The GattHandler then checks
 * device.isCurrent(gatt) before forwarding to the listener, and disconnects a gatt that is no
 * longer current. Read, write and notification outcomes also acknowledge the device's BleCmdQueue.
 * Connection changes update the device's connected flag and the BleManager MTU state, and
 * disconnects are delivered after a delay. Device discovery is the exception: it calls the
 * listener directly so the listener's keep-going answer can be returned to the caller.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.lanvalio.appkit.core.Log;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTING;
import static com.google.common.base.MoreObjects.toStringHelper;
import static com.google.common.base.Objects.equal;
import static com.google.common.base.Optional.absent;
import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;
import static java.util.Arrays.copyOf;

/**
 * Wrapper for Ble GATT callback related with a {@link BleEventListener}
 */
class BleGattCallbackWrapper extends BluetoothGattCallback {
    /**
     * Log tag shared by the outer wrapper and the nested handler.
     */
    private static final String DTAG = "BleGattCallbackWrapper";

    /* Listener for Gatt events */
    private final BleEventListener mListener;

    /* handler used to process Gatt events */
    private final GattHandler mGattHandle;

    /**
     * Stays null until setContext is called; it is only passed to BleManager.getInstance, whose
     * result every caller here checks for null before use.
     */
    private Context mContext = null;

    /**
     * For debug purposes, an identifier for which operation owns this wrapper
     */
    private String mOwner = null;

    /**
     * Wrapper for Gatt event data.
     */
    private static class GattHandlerData {

        /**
         * Timestamp of Gatt event
         */
        final long ts = currentTimeMillis();

        /**
         * {@link BluetoothGatt}
         */
        private final BluetoothGatt gatt;

        /**
         * Int value associated with Gatt event
         */
        private final int value;

        /**
         * {@link BleDevice}
         */
        private final BleDevice device;

        /**
         * Object value associated with Gatt event
         */
        private final Object object;

        /**
         * Constructs a {@link GattHandlerData}.
         *
         * @param gatt   {@link BluetoothGatt}
         * @param device {@link BleDevice}
         * @param object {@link Object}
         * @param value  int value
         */
        private GattHandlerData(BluetoothGatt gatt,
                                BleDevice device,
                                Object object,
                                int value) {
            // Fields are final and set once, so an instance can be handed from the callback thread
            // to the handler's looper thread without being changed in between.
            this.gatt = gatt;
            this.value = value;
            this.device = device;
            this.object = object;
        }

        /**
         * Constructs a {@link GattHandlerData}.
         *
         * @param gatt   {@link BluetoothGatt}
         * @param device {@link BleDevice}
         * @param object {@link Object}
         */
        private GattHandlerData(BluetoothGatt gatt,
                                BleDevice device,
                                Object object) {
            // The value defaults to -1 for events that carry only an object; for example,
            // postConnected boxes its mtuChangeOk boolean into object and leaves value at -1.
            this(gatt, device, object, -1);
        }

        /**
         * Constructs a {@link GattHandlerData}.
         *
         * @param gatt   {@link BluetoothGatt}
         * @param device {@link BleDevice}
         */
        private GattHandlerData(BluetoothGatt gatt,
                                BleDevice device) {
            // With no object and value -1, this form is used for services-discovered,
            // services-discover-failed and disconnected events, which need only the gatt and the
            // device.
            this(gatt, device, null);
        }

        @Override
        public String toString() {
            // Only the timestamp is printed, so when data dump is on, the "postCharacteristic
            // changed" and "onCharacteristic changed" log lines for one notification can be
            // matched by equal ts.
            return toStringHelper("GattData")
                    .add("ts", ts)
                    .toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GattHandlerData)) return false;
            GattHandlerData gattHandlerData = (GattHandlerData) o;
            // Two instances are equal when their timestamp, gatt and device all match; object and
            // value take no part in the comparison.
            return equal(ts, gattHandlerData.ts) &&
                    equal(gatt, gattHandlerData.gatt) &&
                    equal(device, gattHandlerData.device);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(gatt, device, object, value, ts);
        }

        /**
         * The associated {@link BleDevice}
         *
         * @return {@link BleDevice}
         */
        BleDevice getDevice() {
            return device;
        }

        /**
         * The associated {@link BluetoothGatt}
         *
         * @return {@link BluetoothGatt}
         */
        BluetoothGatt getGatt() {
            return gatt;
        }

        /**
         * The associated {@link Object}
         *
         * @return {@link Object}
         */
        Object getObject() {
            return object;
        }

        /**
         * The associated int value
         *
         * @return int value
         */
        int getValue() {
            return value;
        }
    }

    /**
     * Handler to process Gatt events
     */
    private static class GattHandler extends Handler {

        /**
         * Each post method below sends exactly one of these codes, and handleMessage maps the code
         * back to its on method; the values only need to be distinct within this handler.
         */
        private static final int MSG_DISCOVER_STARTED = 0;
        private static final int MSG_DISCOVER_STOPPED = 1;
        private static final int MSG_DISCOVER_FAILED = 2;
        private static final int MSG_CONNECTED = 3;
        private static final int MSG_DISCONNECTED = 4;
        private static final int MSG_MTU_CHANGED = 5;
        private static final int MSG_MTU_FAILED = 6;
        private static final int MSG_CHARACTERISTIC_READ = 7;
        private static final int MSG_CHARACTERISTIC_READ_FAILED = 8;
        private static final int MSG_CHARACTERISTIC_WRITE = 9;
        private static final int MSG_CHARACTERISTIC_WRITE_FAILED = 10;
        private static final int MSG_CHARACTERISTIC_CHANGED = 11;
        private static final int MSG_SERVICES_DISCOVERED = 12;
        private static final int MSG_SERVICES_DISCOVER_FAILED = 13;
        private static final int MSG_RSSI_CHANGED = 14;
        private static final int MSG_CHARACTERISTIC_NOTIFICATION_SUCCESS = 15;
        private static final int MSG_CHARACTERISTIC_NOTIFICATION_FAILED = 16;

        /**
         * Listener for Gatt events
         */
        private final BleEventListener mListener;

        /**
         * How many data columns to display on data dump (during onCharacteristicChanged
         * event)
         */
        private final int mDataDumpColumns = 16;

        /**
         * Message buffer used to display data dump during onCharacteristic
         */
        private final StringBuilder sb = new StringBuilder();

        /**
         * Bytes count used to calculate when to display a new data dump line
         */
        private long mDataCount = 0;

        /**
         * Continue device discovery or not
         */
        private boolean continueDeviceDiscover = true;

        /**
         * Allow Gatt data dump or not
         */
        private boolean hasDataDump = false;

        /**
         * Identification of which operation registered this Gatt callback
         */
        private String mOwner = null;


        /**
         * The looper decides which thread handleMessage and every listener call made from it run
         * on; the wrapper always passes the main looper.
         */
        GattHandler(Looper looper,
                    BleEventListener listener) {
            super(looper);
            mListener = listener;
        }

        /**
         * Process Gatt event messages
         */
        @Override
        public void handleMessage(Message message) {
            // What message.obj holds depends on the code: the wrapper for MSG_DISCOVER_STARTED, a
            // bare BleDevice for MSG_RSSI_CHANGED, nothing for MSG_DISCOVER_STOPPED and
            // MSG_DISCOVER_FAILED, and a GattHandlerData for every other code; a code not listed
            // is ignored.
            switch (message.what) {
                case MSG_DISCOVER_STARTED:
                    onDiscoverStarted((BleGattCallbackWrapper) message.obj);
                    break;

                case MSG_DISCOVER_STOPPED:
                    onDiscoverStopped();
                    break;

                case MSG_DISCOVER_FAILED:
                    onDiscoverFailed();
                    break;

                case MSG_CONNECTED:
                    onConnected((GattHandlerData) message.obj);
                    break;

                case MSG_DISCONNECTED:
                    onDisconnected((GattHandlerData) message.obj);
                    break;

                case MSG_MTU_CHANGED:
                    onMtuChanged((GattHandlerData) message.obj);
                    break;

                case MSG_MTU_FAILED:
                    onMtuChangeFailed((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_READ:
                    onCharacteristicRead((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_READ_FAILED:
                    onCharacteristicReadFailed((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_WRITE:
                    onCharacteristicWrite((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_WRITE_FAILED:
                    onCharacteristicWriteFailed((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_CHANGED:
                    onCharacteristicChanged((GattHandlerData) message.obj);
                    break;

                case MSG_SERVICES_DISCOVERED:
                    onServicesDiscovered((GattHandlerData) message.obj);
                    break;

                case MSG_SERVICES_DISCOVER_FAILED:
                    onServicesDiscoverFailed((GattHandlerData) message.obj);
                    break;

                case MSG_RSSI_CHANGED:
                    onRssiChanged((BleDevice) message.obj);
                    break;

                case MSG_CHARACTERISTIC_NOTIFICATION_SUCCESS:
                    onCharacteristicNotificationSuccess((GattHandlerData) message.obj);
                    break;

                case MSG_CHARACTERISTIC_NOTIFICATION_FAILED:
                    onCharacteristicNotificationFailed((GattHandlerData) message.obj);
                    break;
            }
        }

        void postDiscoverStopped() {
            // The listener is told later, on the looper thread, not during this call.
            sendEmptyMessage(MSG_DISCOVER_STOPPED);
        }

        void onDiscoverStopped() {
            mListener.onDeviceDiscoverStopped();
        }

        void postDiscoverFailed() {
            sendEmptyMessage(MSG_DISCOVER_FAILED);
        }

        void onDiscoverFailed() {
            mListener.onDeviceDiscoverFailed();
        }

        void postDiscoverStarted(final BleGattCallbackWrapper wrapper) {
            // The flag is reset before posting, so a new discovery round forwards devices again
            // even if the listener stopped the previous round by returning false.
            continueDeviceDiscover = true;
            sendMessage(obtainMessage(MSG_DISCOVER_STARTED, wrapper));
        }

        private void onDiscoverStarted(BleGattCallbackWrapper wrapper) {
            mListener.onDeviceDiscoverStarted(wrapper);
        }

        /**
         * Runs on the caller's thread, not through the handler, because its boolean must reach the
         * caller right away. Once the listener returns false, no further device reaches it until
         * postDiscoverStarted resets the flag; for example, answers true, true, false give returns
         * true, true, false, and a fourth device returns false without calling the listener.
         */
        boolean onDiscovered(BleDevice device) {
            if (continueDeviceDiscover) {
                continueDeviceDiscover = mListener.onDeviceDiscovered(device);
            }

            return continueDeviceDiscover;
        }

        void postConnected(BluetoothGatt gatt,
                           BleDevice device,
                           boolean mtuChangeOk) {
            // The boolean is autoboxed into the object slot; onConnected casts it back, which
            // works because this is the only sender of MSG_CONNECTED.
            sendMessage(obtainMessage(MSG_CONNECTED,
                    new GattHandlerData(gatt, device, mtuChangeOk)));
        }

        private void onConnected(GattHandlerData data) {
            boolean mtuChangeOk = (boolean) data.getObject();
            BleDevice device = data.getDevice();
            BluetoothGatt gatt = data.getGatt();
            // The gatt was captured when the callback fired, and by the time this message runs the
            // device may have moved on to another gatt. If so, the event is only logged and that
            // stale gatt is disconnected, so the listener never hears about it. Every
            // GattHandlerData handler except onDisconnected repeats this check.
            if (device.isCurrent(gatt)) {
                mListener.onDeviceConnected(device, mtuChangeOk);
            } else {
                Log.w(DTAG, "Orphan connected state for " + device);
                gatt.disconnect();
            }
        }

        void postServicesDiscovered(BluetoothGatt gatt, BleDevice device) {
            sendMessage(obtainMessage(MSG_SERVICES_DISCOVERED,
                    new GattHandlerData(gatt, device)));
        }

        private void onServicesDiscovered(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                mListener.onDeviceServicesDiscovered(device);
            } else {
                Log.w(DTAG, "Orphan services discovered for " + device);
                gatt.disconnect();
            }
        }

        void postServicesDiscoverFailed(BluetoothGatt gatt, BleDevice device) {
            sendMessage(obtainMessage(MSG_SERVICES_DISCOVER_FAILED,
                    new GattHandlerData(gatt, device)));
        }

        private void onServicesDiscoverFailed(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                mListener.onDeviceServicesDiscoverFailed(device);
            } else {
                Log.w(DTAG, "Orphan services discover failed for " + device);
                gatt.disconnect();
            }
        }

        /**
         * Because of the 500 ms delay, any message posted in that window, such as a late read
         * failure, is handled before the disconnect is reported.
         */
        void postDisconnected(BluetoothGatt gatt, BleDevice device) {
            // Disconnection is reported after a short delay
            sendMessageDelayed(obtainMessage(MSG_DISCONNECTED,
                    new GattHandlerData(gatt, device)),
                    500);
        }

        private void onDisconnected(GattHandlerData data) {
            BleDevice device = data.getDevice();
            // A stale disconnect is only logged here, without calling gatt.disconnect, since
            // onDisconnectedUnexpectedly has already closed that gatt before posting.
            if (device.isCurrent(data.getGatt())) {
                mListener.onDeviceDisconnected(device);
            } else {
                Log.w(DTAG, "Orphan disconnected state for " + device);
            }
        }

        void postMtuChanged(BluetoothGatt gatt, BleDevice device, int mtu) {
            // The MTU travels in the int value slot and the object slot is null; the failure
            // variant below does the same with the requested MTU.
            sendMessage(obtainMessage(MSG_MTU_CHANGED,
                    new GattHandlerData(gatt, device, null, mtu)));
        }

        private void onMtuChanged(GattHandlerData data) {
            int mtu = data.getValue();
            BleDevice device = data.getDevice();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                mListener.onMtuChanged(device, mtu);
            } else {
                Log.w(DTAG, "Orphan MTU changed for " + device);
                gatt.disconnect();
            }
        }

        void postMtuChangeFailed(BluetoothGatt gatt, BleDevice device, int mtu) {
            sendMessage(obtainMessage(MSG_MTU_FAILED,
                    new GattHandlerData(gatt, device, null, mtu)));
        }

        private void onMtuChangeFailed(GattHandlerData data) {
            int mtu = data.getValue();
            BleDevice device = data.getDevice();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                mListener.onMtuChangeFailed(device, mtu);
            } else {
                Log.w(DTAG, "Orphan MTU change failed for " + device);
                gatt.disconnect();
            }
        }

        void postCharacteristicRead(BluetoothGatt gatt,
                                    BleDevice device,
                                    BluetoothGattCharacteristic characteristic) {
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_READ,
                    new GattHandlerData(gatt, device, characteristic)));
        }

        private void onCharacteristicRead(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) data.getObject();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                // The queue is acknowledged before the listener runs, and only for a current gatt;
                // a stale event leaves the queue untouched and just disconnects.
                queue.receivedResp();
                mListener.onCharacteristicRead(device, c);
            } else {
                Log.w(DTAG, "Orphan characteristic read for " + device);
                gatt.disconnect();
            }
        }

        void postCharacteristicReadFailed(BluetoothGatt gatt,
                                          BleDevice device,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // The raw GATT status is kept in the value slot, so the listener receives the stack's
            // own error code, or GATT_FAILURE when the failure was created by onQueueReadFailed.
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_READ_FAILED,
                    new GattHandlerData(gatt, device, characteristic, status)));
        }

        private void onCharacteristicReadFailed(GattHandlerData data) {
            int status = data.getValue();
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) data.getObject();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                // A failed read still counts as a response, so the queue is released on both
                // success and failure.
                queue.receivedResp();
                mListener.onCharacteristicReadFailed(device, c, status);
            } else {
                Log.w(DTAG, "Orphan characteristic read failed for " + device);
                gatt.disconnect();
            }
        }

        void postCharacteristicWrite(BluetoothGatt gatt,
                                     BleDevice device,
                                     BluetoothGattCharacteristic characteristic) {
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_WRITE,
                    new GattHandlerData(gatt, device, characteristic)));
        }

        private void onCharacteristicWrite(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) data.getObject();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                queue.receivedResp();
                mListener.onCharacteristicWrite(device, c);
            } else {
                Log.w(DTAG, "Orphan characteristic write for " + device);
                gatt.disconnect();
            }
        }

        void postCharacteristicWriteFailed(BluetoothGatt gatt,
                                           BleDevice device,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_WRITE_FAILED,
                    new GattHandlerData(gatt, device, characteristic, status)));
        }

        private void onCharacteristicWriteFailed(GattHandlerData data) {
            int status = data.getValue();
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) data.getObject();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                // As with reads, both successful and failed writes acknowledge the queue before
                // the listener is told.
                queue.receivedResp();
                mListener.onCharacteristicWriteFailed(device, c, status);
            } else {
                Log.w(DTAG, "Orphan characteristic write failed for " + device);
                gatt.disconnect();
            }
        }

        /**
         * Synchronized on the handler; the outer onCharacteristicChanged already holds this same
         * monitor through synchronized (mGattHandle), so the lock is simply re-entered there.
         */
        synchronized void postCharacteristicChanged(BluetoothGatt gatt,
                                                    BleDevice device,
                                                    BluetoothGattCharacteristic characteristic) {
            // The timestamp is fixed here at post time, so the dump shows when the notification
            // arrived rather than when the main thread handled it.
            GattHandlerData data = new GattHandlerData(gatt, device, characteristic);
            if (hasDataDump) {
                Log.i(DTAG, "postCharacteristic changed " + data);
            }
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_CHANGED, data));
        }

        private void onCharacteristicChanged(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) data.getObject();
            BluetoothGatt gatt = data.getGatt();
            // Logging and dumping happen before the isCurrent check, so data from a stale gatt is
            // dumped too; this only applies when hasDataDump is on, and the constructor turns it
            // off.
            if (hasDataDump) {
                Log.i(DTAG, "onCharacteristic changed " + data);
                dump(data.ts, c.getValue());
            }
            if (device.isCurrent(gatt)) {
                mListener.onCharacteristicChanged(device, c);
            } else {
                Log.w(DTAG, "Orphan characteristic changed for " + device);
                gatt.disconnect();
            }
        }

        synchronized void postCharacteristicNotificationFailed(BluetoothGatt gatt,
                                                               BleDevice device,
                                                               BluetoothGattCharacteristic characteristic) {
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_NOTIFICATION_FAILED,
                    new GattHandlerData(gatt, device, characteristic)));
        }

        private void onCharacteristicNotificationFailed(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGatt gatt = data.getGatt();
            // Notification outcomes are never forwarded to the listener; they are only logged and,
            // for a current gatt, acknowledged to the command queue.
            if (device.isCurrent(gatt)) {
                Log.w(DTAG, "Characteristic notification failed for " + device);
                queue.receivedResp();
            } else {
                Log.w(DTAG, "Orphan characteristic notification failed for " + device);
                gatt.disconnect();
            }
        }

        synchronized void postCharacteristicNotificationSuccess(BluetoothGatt gatt,
                                                                BleDevice device,
                                                                BluetoothGattCharacteristic characteristic) {
            sendMessage(obtainMessage(MSG_CHARACTERISTIC_NOTIFICATION_SUCCESS,
                    new GattHandlerData(gatt, device, characteristic)));
        }

        private void onCharacteristicNotificationSuccess(GattHandlerData data) {
            BleDevice device = data.getDevice();
            BleCmdQueue queue = device.getQueue();
            BluetoothGatt gatt = data.getGatt();
            if (device.isCurrent(gatt)) {
                Log.i(DTAG, "Characteristic notification success for " + device);
                queue.receivedResp();
            } else {
                Log.w(DTAG, "Orphan characteristic notification success for " + device);
                gatt.disconnect();
            }
        }

        void postRssiChanged(final BleDevice device) {
            // The device itself is the message object, with no gatt, so onRssiChanged forwards it
            // without any isCurrent check.
            sendMessage(obtainMessage(MSG_RSSI_CHANGED, device));
        }

        private void onRssiChanged(BleDevice device) {
            mListener.onRssiChanged(device);
        }

        /**
         * Writes bytes as two-digit hex, 16 per log line, and starts each line with the timestamp
         * and a six-digit hex running offset. Because mDataCount and sb persist across calls,
         * offsets continue from one notification to the next. For example, a 20-byte notification
         * logs offsets 000000 to 00000f as one line and leaves 4 bytes in sb; a following 12-byte
         * one completes that line at count 32 and logs it.
         */
        private void dump(long ts, byte b[]) {
            for (byte i : b) {
                // The header is written only when a byte starts a new line, so a line begun by one
                // notification keeps that notification's timestamp even if a later notification
                // finishes it.
                if (mDataCount % mDataDumpColumns == 0) {
                    sb.append(format("[%s] %06x %02x", String.valueOf(ts), mDataCount, i));
                } else {
                    sb.append(format(" %02x", i));
                }
                mDataCount++;

                // The check comes after the increment, so the line is logged as soon as its 16th
                // byte has been appended, and the buffer is then cleared for the next header.
                if (mDataCount % mDataDumpColumns == 0) {
                    Log.i(DTAG, sb.toString());
                    sb.setLength(0);
                }
            }
        }

        @Override
        public String toString() {
            // The decimal hashCode tells handler instances apart in logs, and the owner shows
            // "unknown" until setOwner is called.
            return toStringHelper(this)
                    .add("owner", (mOwner != null ? mOwner : "unknown"))
                    .add("this", hashCode())
                    .toString();
        }

        GattHandler setDataDump(boolean dump) {
            // Returns this so the constructor can configure the handler in the same expression
            // that creates it.
            hasDataDump = dump;
            return this;
        }

        void setOwner(String owner) {
            mOwner = owner;
        }
    }

    /**
     * Constructs a {@link BleGattCallbackWrapper}
     *
     * @param listener {@link BleEventListener} listener to be registered
     */
    BleGattCallbackWrapper(BleEventListener listener) {
        mListener = listener;
        // The main looper makes the handler-dispatched listener calls run on the main thread. Data
        // dump is turned off here, and this is the only call to setDataDump.
        mGattHandle = new GattHandler(Looper.getMainLooper(), listener)
                .setDataDump(false);
    }

    void postDiscoverStarted() {
        // Passes this wrapper so the listener learns which callback instance started the
        // discovery.
        mGattHandle.postDiscoverStarted(this);
    }

    void postDiscoverStopped() {
        mGattHandle.postDiscoverStopped();
    }

    void postDiscoverFailed() {
        mGattHandle.postDiscoverFailed();
    }

    boolean postDiscovered(BleDevice device) {
        // Answers synchronously on the caller's thread; see GattHandler.onDiscovered for how a
        // false answer sticks until the next discovery start.
        return mGattHandle.onDiscovered(device);
    }

    void postRssiChanged(final BleDevice device) {
        mGattHandle.postRssiChanged(device);
    }

    void setOwner(String owner) {
        mOwner = owner;
        // The owner is stored in both objects so that the wrapper's and the handler's toString
        // output each show it.
        mGattHandle.setOwner(owner);
    }

    @Override
    public String toString() {
        // The hex hashCode identifies this instance in logs; the owner is added only once it has
        // been set.
        ToStringHelper helper = toStringHelper("BleGattCallbackWrapper")
                .add("this", Integer.toHexString(hashCode()));
        if (mOwner != null) {
            helper.add("owner", mOwner);
        }
        return helper.toString();
    }

    /**
     * Called when device connection state has changed.
     * This{@link BluetoothGattCallback#onConnectionStateChange} override entry point
     */
    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A null manager is treated as permissive below: the MTU negotiation counts as acquired
        // and the connection is accepted without the system check.
        BleManager mgr = BleManager.getInstance(mContext);
        BleDevice device = getBleDevice(gatt);
        // Any status other than GATT_SUCCESS takes the unexpected-disconnect path, whatever
        // newState reports.
        if (status == GATT_SUCCESS) {
            if (newState == STATE_CONNECTED) {
                device.setConnected(true);
                // The result of acquiring MTU negotiation from the manager is passed on to the
                // listener as mtuChangeOk through postConnected.
                boolean mtuChangeOk = (mgr == null || mgr.acquireDeviceMtuNegotiation(device));
                // If the manager does not see the device as connected at system level, the gatt is
                // closed and no connected event is posted.
                if (mgr == null || mgr.isSystemConnected(device)) {
                    Log.i(DTAG, "Successfully connected to " + device);
                    mGattHandle.postConnected(gatt, device, mtuChangeOk);
                } else {
                    Log.e(DTAG, "Junk connected status: " + status + " state: " + newState + " - " + device);
                    gatt.close();
                }
            } else if (newState == STATE_DISCONNECTED) {
                // When the device is idle or already disconnecting, the disconnect is expected:
                // the gatt is closed, no listener event is posted and the MTU is not reset. Any
                // other disconnect goes to onDisconnectedUnexpectedly, which does notify the
                // listener.
                if (device.isIdle() || device.isDisconnecting()) {
                    gatt.close();
                    Log.i(DTAG, "Successfully disconnected from " + device);
                } else {
                    onDisconnectedUnexpectedly(mgr, device, gatt, status, newState);
                }
            } else if (newState == STATE_CONNECTING) {
                Log.i(DTAG, "New connecting state from " + device);
            } else if (newState == STATE_DISCONNECTING) {
                Log.i(DTAG, "New disconnecting state from " + device);
            } else {
                Log.i(DTAG, "New connection status: " + status + " state: " + newState + " - " + device);
            }
        } else {
            onDisconnectedUnexpectedly(mgr, device, gatt, status, newState);
        }
    }

    /**
     * Called on Gatt services discovered.
     * This{@link BluetoothGattCallback#onServicesDiscovered} override entry point
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The device lookup runs here on the callback thread, and only the success or failure of
        // the status is kept for the handler.
        BleDevice device = getBleDevice(gatt);
        if (status == GATT_SUCCESS) {
            mGattHandle.postServicesDiscovered(gatt, device);
        } else {
            mGattHandle.postServicesDiscoverFailed(gatt, device);
        }
    }

    /**
     * Called on MTU is changed.
     * This{@link BluetoothGattCallback#onMtuChanged} override entry point
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BleDevice device = getBleDevice(gatt);
        if (status == GATT_SUCCESS) {
            // The MTU value is forwarded on both paths, so the listener can see which MTU failed.
            mGattHandle.postMtuChanged(gatt, device, mtu);
        } else {
            mGattHandle.postMtuChangeFailed(gatt, device, mtu);
        }
    }

    /**
     * Called on characteristic is read.
     * This{@link BluetoothGattCallback#onCharacteristicRead} override entry point
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        BleDevice device = getBleDevice(gatt);
        if (status == GATT_SUCCESS) {
            mGattHandle.postCharacteristicRead(gatt, device, characteristic);
        } else {
            mGattHandle.postCharacteristicReadFailed(gatt, device, characteristic, status);
        }
    }

    /**
     * Used when a queued read fails without a stack callback. It reports GATT_FAILURE as the
     * status and goes through the same message as a real read failure, so the command queue is
     * still acknowledged.
     */
    synchronized void onQueueReadFailed(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        BleDevice device = getBleDevice(gatt);
        int commonErrorCode = BluetoothGatt.GATT_FAILURE;
        mGattHandle.postCharacteristicReadFailed(gatt, device, characteristic, commonErrorCode);
    }

    /**
     * Called on characteristic is written.
     * This{@link BluetoothGattCallback#onCharacteristicWrite} override entry point
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        BleDevice device = getBleDevice(gatt);
        if (status == GATT_SUCCESS) {
            mGattHandle.postCharacteristicWrite(gatt, device, characteristic);
        } else {
            mGattHandle.postCharacteristicWriteFailed(gatt, device, characteristic, status);
        }
    }

    synchronized void onQueueWriteFailed(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic) {
        // Mirrors onQueueReadFailed for writes, sending the failure through the same handler path
        // as a real write failure.
        BleDevice device = getBleDevice(gatt);
        int commonErrorCode = BluetoothGatt.GATT_FAILURE; // Notify with something
        mGattHandle.postCharacteristicWriteFailed(gatt, device, characteristic, commonErrorCode);
    }

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic) {
        // Both this wrapper's monitor and the handler's monitor are held, so a notification's
        // device lookup, copy and post finish before another notification on this wrapper starts.
        // The copy gives the handler this notification's bytes even if the original
        // characteristic's value is set again before the message runs.
        synchronized (mGattHandle) {
            BleDevice device = getBleDevice(gatt);
            mGattHandle.postCharacteristicChanged(gatt, device, copy(characteristic));
        }
    }

    synchronized void onQueueNotificationSuccess(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic) {
        BleDevice device = getBleDevice(gatt);
        // Created by queue code rather than the stack, with no status; the handler only logs it
        // and acknowledges the queue.
        mGattHandle.postCharacteristicNotificationSuccess(gatt, device, characteristic);
    }

    synchronized void onQueueNotificationFailed(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
        BleDevice device = getBleDevice(gatt);
        mGattHandle.postCharacteristicNotificationFailed(gatt, device, characteristic);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed RSSI read is dropped without any event, and the previous RSSI on the device is
        // left as it was.
        if (status == GATT_SUCCESS) {
            // setRssi returns the device, so the updated device is the one posted to the listener.
            BleDevice device = getBleDevice(gatt).setRssi(rssi);
            mGattHandle.postRssiChanged(device);
        }
    }

    /**
     * Internal call to get registered BleDevice from listener
     * Fall back on {@link BleManager} registration
     */
    private BleDevice getBleDevice(BluetoothGatt gatt) {
        // The listener's registry is tried first, then BleManager as a fallback with a warning;
        // the result is null when neither knows the device.
        BluetoothDevice device = gatt.getDevice();
        Optional<BleDevice> maybeDevice = mListener.getBleDevice(device);
        if (maybeDevice.isPresent()) {
            return maybeDevice.get();
        }

        Log.w(DTAG, "Using fallback to retrieve device " + device.getAddress() + " for " + mListener);
        BleManager mgr = BleManager.getInstance(mContext);
        // When no manager instance is available, the fallback gives absent, and the method returns
        // null.
        maybeDevice = (mgr != null) ? mgr.getDevice(mListener, gatt.getDevice()) : absent();

        return maybeDevice.isPresent() ? maybeDevice.get() : null;
    }

    /**
     * Internal call on disconnection
     */
    private void onDisconnectedUnexpectedly(BleManager mgr,
                                            BleDevice device,
                                            BluetoothGatt gatt,
                                            int status,
                                            int newState) {
        // The gatt is closed and the device marked disconnected right away, and the MTU is reset
        // to -1 through the manager. Only the listener notification is delayed by
        // postDisconnected.
        gatt.close();
        device.setConnected(false);
        if (mgr != null) {
            mgr.setDeviceMtu(device, -1);
        }
        Log.w(DTAG, "Disconnected with status: " + status + " state: " + newState + " - " + device);
        mGattHandle.postDisconnected(gatt, device);
    }

    private BluetoothGattCharacteristic copy(BluetoothGattCharacteristic c) {
        byte[] bytes = c.getValue();
        // Only the UUID, properties, permissions and value are carried over; the new
        // characteristic belongs to no service and has no descriptors.
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(
                c.getUuid(), c.getProperties(), c.getPermissions());
        // The byte array is copied so the copy does not share it with the original; a null value
        // stays null.
        copy.setValue((bytes == null) ? null : copyOf(bytes, bytes.length));
        return copy;
    }

    /**
     * Gets the associated debug identifier owner
     *
     * @return a string representing the owner identifier or null if owner
     * identifier is not set
     */
    String getOwner() {
        // Read by callers for logging or matching; the same value is mirrored in the handler.
        return mOwner;
    }

    /**
     * Sets the {@link Context}
     */
    BleGattCallbackWrapper setContext(Context ctx) {
        // Returns this for chaining. Until it is called, BleManager.getInstance receives a null
        // context.
        mContext = ctx;
        return this;
    }
}
