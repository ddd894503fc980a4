package com.lanvalio.ble.core;

import android.os.Handler;
import android.os.Looper;

import com.lanvalio.appkit.core.Log;

import java.util.LinkedList;

/**
 * The GATT commands of one device, sent one at a time: the next command runs once the response
 * of the running one is received and handed on (a written characteristic is shared by the
 * commands, so its value must be read before the next write). Higher priorities run first, equal ones in push order. The
 * queue runs nothing while inactive (device disconnected), and going inactive drops every command.
 */
final class BleCmdQueue {

    private static final String DTAG = "BleCmdQueue";

    private final String mAddress;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<BleCmd> mPending = new LinkedList<>();
    private BleCmd mRunning = null;
    private boolean mInactive = true;
    private long mNextId = 0L;

    BleCmdQueue(String address) {
        mAddress = address;
    }

    synchronized void push(BleCmd cmd) {
        cmd.setId(mNextId++);
        int i = 0;
        while (i < mPending.size() && mPending.get(i).compareTo(cmd) <= 0) {
            i++;
        }
        mPending.add(i, cmd);
        runNext();
    }

    /**
     * The running command got its response (or failed): the next one may run.
     */
    synchronized void receivedResp() {
        mRunning = null;
        mHandler.post(this::runNext);
    }

    /**
     * Drops the commands pushed by the given origin, including the running one, whose response
     * is no longer waited for.
     */
    synchronized void cancel(String origin) {
        mPending.removeIf(cmd -> cmd.getOrigin().equals(origin));
        if (mRunning != null && mRunning.getOrigin().equals(origin)) {
            mRunning = null;
        }
        runNext();
    }

    synchronized void setInactive(boolean inactive) {
        mInactive = inactive;
        if (inactive) {
            if (mRunning != null || !mPending.isEmpty()) {
                Log.i(DTAG, "Dropping " + (mPending.size() + (mRunning != null ? 1 : 0)) + " cmds of " + mAddress);
            }
            mPending.clear();
            mRunning = null;
        } else {
            runNext();
        }
    }

    private synchronized void runNext() {
        if (mInactive || mRunning != null || mPending.isEmpty()) {
            return;
        }
        mRunning = mPending.poll();
        mRunning.run();
    }
}
