/*
 * Runs BLE operation timeouts and periodic RSSI reads on the thread of this Handler's Looper. Each
 * pending operation is added to mBleTimeoutOps and sent as a delayed message that carries the
 * operation object. When the message arrives, the timeout handlers remove the operation from the
 * list and notify the listener only if that removal succeeded, so an operation already cancelled
 * never fires. The cancel methods remove both the queued messages and the list entries for one
 * device address, and cancelOp clears every kind at once.
 */
package com.lanvalio.ble.core;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class BleControllerHandler extends Handler {

    private static final String DTAG = BleControllerHandler.class.getSimpleName();

    // Messages definitions for Timers
    private static final int MSG_SCHEDULE_WRITE_TIMEOUT = 0;
    /**
     * Each message code carries exactly one operation type in msg.obj, and handleMessage casts to
     * that type.
     */
    private static final int MSG_SCHEDULE_READ_RSSI = 1;
    private static final int MSG_SCHEDULE_DISCOVER_SERVICES = 2;
    private static final int MSG_SCHEDULE_CONNECT_TIMEOUT = 3;

    // Fixing default timeouts in order to make timeouts available centrally
    private static final long OP_DEFAULT_TIMEOUT = 10L * 1000L;               // 10 seconds
    /**
     * 2 × 10 000 ms = 20 000 ms.
     */
    private static final long OP_SERVICES_DISCOVER_TIMEOUT = 2L * OP_DEFAULT_TIMEOUT; // 20 seconds
    /**
     * 4 × 10 000 + 10 000 / 2 = 45 000 ms.
     */
    private static final long OP_CONNECT_TIMEOUT = 4L * OP_DEFAULT_TIMEOUT + OP_DEFAULT_TIMEOUT / 2L; // 45 seconds

    // Pending timeout operations
    private final List<BleTimeoutOp> mBleTimeoutOps;


    /**
     * While null, timeouts that expire are removed from the list without any notification.
     */
    private BleTimeoutOpListener mBleTimeoutOpsListener = null;


    // Constructor

    BleControllerHandler() {
        // The no-argument Handler constructor binds to the calling thread's Looper, so the handler
        // must be built on a thread that has one.
        super();
        // The list is synchronized because callers and the handler thread both read and change it.
        mBleTimeoutOps = Collections.synchronizedList(new ArrayList<BleTimeoutOp>());
    }


    @Override
    public void handleMessage(Message msg) {

        // Unknown message codes are ignored.
        switch (msg.what) {

            case MSG_SCHEDULE_WRITE_TIMEOUT:
                onWriteTimeout((BleTimeoutOp) msg.obj);
                break;

            case MSG_SCHEDULE_READ_RSSI:
                onReadRssi((BleTimeoutReadRssi) msg.obj);
                break;

            case MSG_SCHEDULE_DISCOVER_SERVICES:
                onDiscoverServicesTimeout((BleTimeoutOp) msg.obj);
                break;

            case MSG_SCHEDULE_CONNECT_TIMEOUT:
                onConnectTimeout((BleTimeoutOp) msg.obj);
                break;
        }
    }


    /**
     * Negative delays are clamped to 0, so a delay of -5 posts for the current uptime. Posting
     * with the address as token lets cancelOp(address) remove the runnable later.
     */
    synchronized void postRunnableDelayed(Runnable r, Object token, long delayMillis) {
        delayMillis = (delayMillis < 0) ? 0 : delayMillis;
        long uptimeMillis = SystemClock.uptimeMillis() + delayMillis;
        postAtTime(r, token, uptimeMillis);
    }


    synchronized void cancelOp(BleDevice device) {
        cancelOp(device.getAddress());
    }


    /**
     * The four timeout kinds are cancelled one by one because their messages carry operation
     * objects, not the address. removeCallbacksAndMessages then clears only items whose token is
     * the address itself.
     */
    synchronized void cancelOp(String address) {

        cancelWriteTimeout(address);
        cancelRssiNotifying(address);
        cancelDiscoverServicesTimeout(address);
        cancelConnectTimeout(address);

        // Cancel runnables and messages posted with this address as token
        removeCallbacksAndMessages(address);
    }

    // Write Timeout

    synchronized void postWriteTimeout(BleDevice device, UUID service, UUID characteristic) {
        // Each call adds its own operation, so several pending writes to one device each get a
        // timeout, and cancelWriteTimeout drops all of them.
        BleTimeoutWrite op = new BleTimeoutWrite(device, service, characteristic);
        Message message = obtainMessage(MSG_SCHEDULE_WRITE_TIMEOUT, op);
        mBleTimeoutOps.add(op);
        sendMessageDelayed(message, OP_DEFAULT_TIMEOUT);
    }


    synchronized void cancelWriteTimeout(BleDevice device) {
        cancelWriteTimeout(device.getAddress());
    }


    private synchronized void cancelWriteTimeout(String address) {

        // toList builds the filtered list now, before any messages or list entries are removed.
        List<BleTimeoutWrite> ops = filterTimeoutOps(address, BleTimeoutWrite.class).toList();

        for (BleTimeoutOp op : ops) {
            // removeMessages matches msg.obj by identity, which is why the exact operation objects
            // are needed.
            removeMessages(MSG_SCHEDULE_WRITE_TIMEOUT, op);
        }

        mBleTimeoutOps.removeAll(ops);
    }


    /**
     * If a cancel removed the operation first, remove returns false and the listener is not
     * called.
     */
    private void onWriteTimeout(BleTimeoutOp op) {

        boolean didRemove;

        // Locks the list itself, the same lock the synchronized list uses for its own calls.
        synchronized (mBleTimeoutOps) {
            didRemove = mBleTimeoutOps.remove(op);
        }

        if (didRemove) {
            if (mBleTimeoutOpsListener != null) {

                BleDevice device = op.getDevice();
                UUID service = op.getService();
                UUID characteristic = op.getCharacteristic();
                mBleTimeoutOpsListener.onBleWriteTimeout(device, service, characteristic);
            }
        }
    }

    // Polling RSSI

    synchronized void startRssiNotifying(BleDevice device, long notificationPeriodMs) {

        // Cancels any earlier poll first, so each device has at most one RSSI message chain.
        cancelRssiNotifying(device.getAddress());

        BleTimeoutReadRssi op = new BleTimeoutReadRssi(device, notificationPeriodMs);
        Message message = obtainMessage(MSG_SCHEDULE_READ_RSSI, op);
        mBleTimeoutOps.add(op);
        // The first read happens after one full period, not immediately.
        sendMessageDelayed(message, notificationPeriodMs);
    }


    private void onReadRssi(BleTimeoutReadRssi op) {

        BleDevice device = op.getDevice();
        long notificationPeriodMs = op.getInterval();

        // Only read RSSI while a GATT connection exists
        if (device.hasGatt()) {
            // Without a GATT connection the read is skipped, but polling keeps going.
            device.readRssi();
        }

        // Send next message while the op is still listed
        synchronized (this) {
            // Holds the same lock as cancelRssiNotifying, so a cancel cannot run between this
            // check and the send. Once the operation leaves the list, the chain stops after the
            // message being handled now.
            if (mBleTimeoutOps.contains(op)) {
                Message message = obtainMessage(MSG_SCHEDULE_READ_RSSI, op);
                sendMessageDelayed(message, notificationPeriodMs);
            }
        }
    }


    private synchronized void cancelRssiNotifying(String address) {

        List<BleTimeoutReadRssi> ops = filterTimeoutOps(address, BleTimeoutReadRssi.class).toList();

        for (BleTimeoutOp op : ops) {
            removeMessages(MSG_SCHEDULE_READ_RSSI, op);
        }

        mBleTimeoutOps.removeAll(ops);
    }


    // Discover Services Timeout

    synchronized void postDiscoverServicesTimeout(BleDevice device) {
        // Fires after 20 s unless cancelDiscoverServicesTimeout removes it first.
        BleTimeoutDiscoverServices op = new BleTimeoutDiscoverServices(device);
        Message message = obtainMessage(MSG_SCHEDULE_DISCOVER_SERVICES, op);
        mBleTimeoutOps.add(op);
        sendMessageDelayed(message, OP_SERVICES_DISCOVER_TIMEOUT);
    }


    synchronized void cancelDiscoverServicesTimeout(String address) {

        List<BleTimeoutDiscoverServices> ops = filterTimeoutOps(address, BleTimeoutDiscoverServices.class).toList();

        for (BleTimeoutOp op : ops) {
            removeMessages(MSG_SCHEDULE_DISCOVER_SERVICES, op);
        }

        mBleTimeoutOps.removeAll(ops);
    }


    private void onDiscoverServicesTimeout(BleTimeoutOp op) {

        boolean didRemove;

        synchronized (mBleTimeoutOps) {
            didRemove = mBleTimeoutOps.remove(op);
        }

        if (didRemove) {
            if (mBleTimeoutOpsListener != null) {
                BleDevice device = op.getDevice();
                mBleTimeoutOpsListener.onBleDiscoverServicesTimeout(device);
            }
        }
    }


    // Connect

    synchronized void postConnectTimeout(BleDevice device) {
        // Fires after 45 s unless cancelConnectTimeout or cancelOp removes it first.
        BleTimeoutConnect op = new BleTimeoutConnect(device);
        Message message = obtainMessage(MSG_SCHEDULE_CONNECT_TIMEOUT, op);
        mBleTimeoutOps.add(op);
        sendMessageDelayed(message, OP_CONNECT_TIMEOUT);
    }


    synchronized void cancelConnectTimeout(String address) {

        List<BleTimeoutConnect> ops = filterTimeoutOps(address, BleTimeoutConnect.class).toList();

        for (BleTimeoutOp op : ops) {
            removeMessages(MSG_SCHEDULE_CONNECT_TIMEOUT, op);
        }

        mBleTimeoutOps.removeAll(ops);

    }


    private void onConnectTimeout(BleTimeoutOp op) {

        boolean didRemove;

        synchronized (mBleTimeoutOps) {
            didRemove = mBleTimeoutOps.remove(op);
        }

        if (didRemove) {
            if (mBleTimeoutOpsListener != null) {
                BleDevice device = op.getDevice();
                mBleTimeoutOpsListener.onBleConnectTimeout(device);
            }
        }
    }


    // Filters pending timeout ops by type and device address
    private <T extends BleTimeoutOp> FluentIterable<T> filterTimeoutOps(final String mac, Class<T> cls) {

        // Copies the list under its lock. The filters run later, when the caller iterates the
        // copy.
        synchronized (mBleTimeoutOps) {

            // The list is copied inside this synchronized block; filtering of the copy runs when
            // the caller iterates it.
            return FluentIterable.from(new ArrayList<BleTimeoutOp>(mBleTimeoutOps)).filter(cls).filter(new Predicate<T>() {
                @Override
                public boolean apply(T t) {
                    // Matches addresses with equals, and needs each operation's device and address
                    // to be non-null.
                    return (t != null) && t.getDevice().getAddress().equals(mac);
                }
            });
        }
    }


    /**
     * A new listener applies to every timeout delivered after this call, including operations
     * posted before it.
     */
    BleControllerHandler setBleTimeoutOpsListener(BleTimeoutOpListener listener) {
        mBleTimeoutOpsListener = listener;
        return this;
    }
}
