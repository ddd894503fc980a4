/*
 * Updates one device's firmware from a downloaded .pup stream, driven by two listeners that share
 * this object's state. check() is the entry point: it allocates and downloads the stream, and the
 * download callback calls check() again, which then connects or reads the status. Status values go
 * to onStatus: READY compares versions and may send the update command, and info and node data
 * requests are answered by send(), one chunk per write response. Callbacks arrive only after
 * onResume, and onDestroy unregisters them and frees the stream.
 */
package com.lanvalio.ble.upuzz;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;
import com.lanvalio.ble.core.BleDeviceControllerCB;
import com.lanvalio.puzzle.pupstream.PUPStream;
import com.lanvalio.puzzle.pupstream.PUPStreamFactory;
import com.lanvalio.puzzle.pupstream.PUPStreamListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Updates the firmware of one device from a .pup file: downloads the .pup (PUPStreamFactory),
 * connects to the device's update service, reads its status (firmware id and version) and, when
 * the .pup holds another version for that firmware id, starts the update and answers the device's
 * info and node data requests in chunks, until the device boots on the new firmware.
 *
 * Each write to the update command characteristic is one chunk:
 * [cmd u8][chunk index u16 LE][chunk count u16 LE][payload]; CMD_UPDATE starts the update (no
 * payload), CMD_INFO answers STATUS_INFO_REQ with the .pup's info node, CMD_NODE_DATA answers
 * STATUS_NODE_DATA_REQ with the bytes asked for.
 */
public class UpdateController {
    private static final String DTAG = "UpdateController";

    static final int CMD_UPDATE    = 0x01;
    static final int CMD_INFO      = 0x02;
    static final int CMD_NODE_DATA = 0x03;
    /**
     * One command byte, then the 16-bit chunk index and the 16-bit chunk count.
     */
    static final int CHUNK_HEADER  = 5;

    private final PUPStreamFactory mFactory;
    private final UpdateBleSettings mSettings;
    private final String mMacAddress;
    private final String mUrl;
    private final BleDeviceController mController;
    private final UpdateStats mStats = new UpdateStats();
    /**
     * Node paths requested during the update, with their size and request count; cleared when an
     * update starts and logged at completion.
     */
    private final Map<String, FirmwarePartInfo> mParts = new HashMap<>();

    private UpdateControllerCB mListener = null;
    /**
     * When false, an available update is only reported and no command is sent.
     */
    private boolean mAutoUpdate = false;
    private PUPStream mStream = null;
    private FirmwareDataStream mDataStream = null;
    /**
     * Whether the chunks in flight answer a node data request; only those chunks move the
     * progress.
     */
    private boolean mNodeData = false;
    /**
     * Set by closeConnections, cleared by a new connection attempt, and passed to the listener's
     * onDisconnected.
     */
    private boolean mClosing = false;
    private boolean mUpdating = false;
    /**
     * Set by BOOTING or INSTALLING during an update, so the next READY is taken as the result and
     * a disconnect is not treated as a failure.
     */
    private boolean mRebooting = false;
    /**
     * Zero until the first READY, so version lookups made while downloading use id 0.
     */
    private int mFirmwareId = 0;
    private String mToVersion = null;
    private float mProgress = 0f;

    public UpdateController(Context context, UpdateBleSettings settings, String macAddress, String url) {
        mFactory = PUPStreamFactory.getInstance(context);
        mSettings = settings;
        mMacAddress = macAddress;
        mUrl = url;
        mController = new BleDeviceController(context, settings.getDiscoverServices(), macAddress);
    }

    public UpdateController setOwner(String owner) {
        mController.setOwner(owner);
        return this;
    }

    public UpdateController setAutoUpdate(boolean autoUpdate) {
        mAutoUpdate = autoUpdate;
        return this;
    }

    public UpdateController setVibrate(boolean vibrate) {
        mController.setVibrate(vibrate);
        return this;
    }

    public UpdateController setListener(UpdateControllerCB listener) {
        mListener = listener;
        return this;
    }

    public UpdateController onResume() {
        PUPStreamFactory.registerPUPStreamListener(mPUPStreamListener);
        mController.setListener(mBleListener).onResume();
        return this;
    }

    public UpdateController onDestroy() {
        PUPStreamFactory.unregisterPUPStreamListener(mPUPStreamListener);
        mController.setListener(null).onDestroy();
        if (mStream != null) {
            mFactory.free(mStream);
            mStream = null;
        }
        return this;
    }

    /** Downloads the .pup if not done yet, then connects to the device and reads its status. */
    public void check() {
        // The stream is allocated once and reused. After its download completes, the listener
        // calls check() again and one of the two branches below runs.
        if (mStream == null) {
            mStream = mFactory.allocate(mUrl, mMacAddress);
        }
        if (!mStream.isComplete()) {
            Log.i(DTAG, "Downloading " + mStream.getUrl());
            if (mListener != null) mListener.onDownloading(mStream.getVersion(mFirmwareId));
            mFactory.download(mStream);
        } else if (mController.isConnected(mMacAddress)) {
            readStatus();
        } else {
            mClosing = false;
            if (mListener != null) mListener.onConnecting(mMacAddress);
            mController.openConnections();
        }
    }

    public void closeConnections() {
        mClosing = true;
        mController.closeConnections();
    }

    public boolean isOngoing() {
        return mUpdating;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isConnecting() {
        return mController.isConnecting(mMacAddress);
    }

    public boolean isConnected() {
        return mController.isConnected(mMacAddress);
    }

    /** Cuts length bytes of data into chunks of at most chunkSize payload bytes (one at least). */
    static FirmwareDataStream toDataStream(String name, int cmd, byte[] data, int length, int chunkSize) {
        final FirmwareDataStream stream = new FirmwareDataStream();
        final int count = Math.max(1, (length + chunkSize - 1) / chunkSize);
        for (int i = 0; i < count; i++) {
            final int len = Math.min(chunkSize, length - i * chunkSize);
            final ByteBuffer buffer = ByteBuffer.allocate(CHUNK_HEADER + len).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) cmd).putShort((short) i).putShort((short) count)
                    .put(data, i * chunkSize, len);
            stream.add(new FirmwareDataChunk(name, i, cmd, len, buffer));
        }
        return stream;
    }

    private void readStatus() {
        // Notifications are queued before the read, so status changes after the read also arrive.
        // The read's response takes the same path through onReadResponse.
        mController.enableNotification(mMacAddress, mSettings.getUpdateService(), mSettings.getUpdateStatusCharacteristic(), true);
        mController.readCharacteristic(mMacAddress, mSettings.getUpdateService(), mSettings.getUpdateStatusCharacteristic());
    }

    private void send(BleDevice device, String name, int cmd, byte[] data, int length) {
        // Set before the first chunk so write responses know whether to report progress.
        mNodeData = cmd == CMD_NODE_DATA;
        mDataStream = toDataStream(name, cmd, data, length, getChunkSize());
        mDataStream.setStartTime(SystemClock.elapsedRealtime());
        sendNext(device);
    }

    /**
     * Sends one chunk per call, and the next call comes from onWriteResponse, so only one chunk is
     * in flight at a time. An exhausted stream adds its elapsed time to the stats and sends
     * nothing.
     */
    private void sendNext(BleDevice device) {
        final FirmwareDataChunk chunk = mDataStream.get();
        if (chunk == null) {
            mDataStream.setEndTime(SystemClock.elapsedRealtime());
            mStats.plusDuration(mDataStream.getDuration());
            return;
        }
        mStats.plusTransferred(chunk.getData().length - CHUNK_HEADER);
        if (!mController.writeCharacteristic(mMacAddress, mSettings.getUpdateService(), mSettings.getUpdateCmdCharacteristic(), chunk.getData())) {
            Log.e(DTAG, "Failed to send " + chunk);
            onFailure(device);
        }
    }

    /**
     * Example: an MTU of 247 leaves 247 - 3 - 5 = 239 payload bytes. Any MTU below 23, the BLE
     * default, is raised to 23, which gives 15.
     */
    private int getChunkSize() {
        // ATT write header of 3 bytes, then the chunk header
        return Math.max(23, mController.getMtu(mMacAddress)) - 3 - CHUNK_HEADER;
    }

    /**
     * Drops the data stream so a late write response sends no further chunk, and clears both flags
     * so the next READY is handled as a fresh check.
     */
    private void onFailure(BleDevice device) {
        mUpdating = false;
        mRebooting = false;
        mDataStream = null;
        if (mListener != null) mListener.onUpdateFailure(device, mToVersion, mFirmwareId);
    }

    private void onStatus(BleDevice device, FirmwareStatusCore status) {
        Log.i(DTAG, "Status " + status + " from " + device);
        switch (status.getStatus()) {
            case FirmwareStatusCore.STATUS_READY:
                onReady(device, (FirmwareStatusReady) status);
                break;
            case FirmwareStatusCore.STATUS_UPDATE:
                // Only the first UPDATE status switches to updating and reports it; every UPDATE
                // status is reported as a poll.
                if (!mUpdating) {
                    mUpdating = true;
                    if (mListener != null) mListener.onUpdating(device);
                }
                if (mListener != null) mListener.onUpdateStatusPolling(device);
                break;
            case FirmwareStatusCore.STATUS_NODE_DATA_PROGRESS:
                if (mListener != null) mListener.onUpdateStatusPolling(device);
                break;
            case FirmwareStatusCore.STATUS_INFO_REQ:
                // The buffer is sized by the factory and then filled. A negative length is an
                // error code, which strerror turns into text.
                final byte[] info = new byte[mFactory.getNodeInfoSize(mStream)];
                final int infoLength = mFactory.getNodeInfo(mStream, info, info.length);
                if (infoLength < 0) {
                    Log.e(DTAG, "No info node: " + mFactory.strerror(infoLength));
                    onFailure(device);
                    break;
                }
                send(device, "info", CMD_INFO, info, infoLength);
                break;
            case FirmwareStatusCore.STATUS_NODE_DATA_REQ:
                onNodeDataRequest(device, (FirmwareStatusNodeData) status);
                break;
            case FirmwareStatusCore.STATUS_UPDATE_FAILURE:
                onFailure(device);
                break;
            case FirmwareStatusCore.STATUS_UPDATE_COMPLETE:
                // Completion only logs the totals; the outcome is decided by the READY that
                // follows the reboot.
                Log.i(DTAG, "Sent " + mStats.getTransferred() + " bytes in " + mStats.getDuration() + " ms, parts " + mParts.values());
                break;
            case FirmwareStatusCore.STATUS_BOOTING:
            case FirmwareStatusCore.STATUS_INSTALLING:
                // the device restarts on the new firmware: the next READY tells its version
                mRebooting = mUpdating;
                break;
            default:
                break;
        }
    }

    /**
     * Handles READY in three cases. After a reboot it checks the new version against the target;
     * during an update it waits; otherwise it compares the device version with the .pup's.
     * Example: a device at 1.2 and a .pup version of 1.3 for that id report 1.3 as available and,
     * with auto-update on, send the header-only update chunk.
     */
    private void onReady(BleDevice device, FirmwareStatusReady status) {
        mFirmwareId = status.getFirmwareID();
        final String version = status.getVersion();
        if (mRebooting) {
            mUpdating = false;
            mRebooting = false;
            if (!version.equals(mToVersion)) {
                onFailure(device);
            } else if (mListener != null) {
                mListener.onUpdate(device, version, mFirmwareId);
            }
            return;
        }
        if (mUpdating) {
            return; // the update command is on its way
        }
        final String toVersion = mStream.getVersion(mFirmwareId);
        // A firmware id absent from the .pup, or the same version, means there is nothing to
        // update.
        if (!mStream.containsID(mFirmwareId) || toVersion.equals(version)) {
            Log.i(DTAG, "Up to date: " + version + " - " + device);
            if (mListener != null) mListener.onUpdate(device, version, mFirmwareId);
            return;
        }
        mToVersion = toVersion;
        if (mListener != null) mListener.onUpdateAvailable(device, mToVersion, mFirmwareId);
        if (mAutoUpdate) {
            // State is reset before the command, so progress, stats and parts describe only this
            // update.
            mUpdating = true;
            mProgress = 0f;
            mStats.clear();
            mParts.clear();
            send(device, "update", CMD_UPDATE, new byte[0], 0);
        }
    }

    private void onNodeDataRequest(BleDevice device, FirmwareStatusNodeData request) {
        final String path = request.getNodePath();
        FirmwarePartInfo part = mParts.get(path);
        if (part == null) {
            // The first request for a path records the node's full size; repeat requests only
            // raise its request count.
            part = new FirmwarePartInfo(path, mFactory.getNodeSize(mStream, path, request.getDataFlag()));
            mParts.put(path, part);
        } else {
            part.incRequests();
        }
        // The buffer takes the size the device asked for, and a negative size gives an empty
        // buffer. The factory copies from the requested offset and returns the length, or a
        // negative error code.
        final byte[] data = new byte[Math.max(0, request.getNodeSize())];
        final int length = mFactory.getNodeData(mStream, path, data, request.getOffset(), data.length, request.getDataFlag());
        if (length < 0) {
            Log.e(DTAG, "No node " + path + ": " + mFactory.strerror(length));
            onFailure(device);
            return;
        }
        if (mListener != null) mListener.onUpdating(device, path, part.getSize());
        send(device, path, CMD_NODE_DATA, data, length);
    }

    /**
     * BLE events of this device. Notifications and read responses of the status characteristic
     * both end in onStatus, and each write response of the command characteristic sends the next
     * chunk.
     */
    private final BleDeviceControllerCB mBleListener = new BleDeviceControllerCB() {
        @Override
        public void onConnected(BleDevice device) {
            if (mListener != null) mListener.onConnected(device);
            readStatus();
        }

        @Override
        public void onConnectionFailed(BleDevice device) {
            if (mListener != null) mListener.onConnectionFailed(device.getAddress());
        }

        @Override
        public void onDisconnected(BleDevice device) {
            mDataStream = null;
            // A disconnect during an update is a failure unless the device was expected to reboot.
            if (mUpdating && !mRebooting) onFailure(device);
            if (mListener != null) mListener.onDisconnected(device, mClosing);
        }

        @Override
        public void onBTEnabled() {
            if (mListener != null) mListener.onBTEnabled();
        }

        @Override
        public void onBTDisabled() {
            if (mListener != null) mListener.onBTDisabled();
        }

        @Override
        public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(device, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            if (characteristic.getUuid().equals(mSettings.getUpdateStatusCharacteristic()) && value != null && value.length > 0) {
                onStatus(device, FirmwareStatusCore.parseStatus(value));
            }
        }

        @Override
        public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
            // Responses that arrive with no stream in flight, for example after a failure, or that
            // belong to another characteristic are ignored.
            if (mDataStream == null || !characteristic.getUuid().equals(mSettings.getUpdateCmdCharacteristic())) {
                return;
            }
            if (mNodeData) {
                mProgress = mDataStream.getProgress();
                if (mListener != null) mListener.onUpdateProgressChanged(device, mProgress);
            }
            sendNext(device);
        }

        @Override
        public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(DTAG, "Write failed: " + status + " - " + device);
            onFailure(device);
        }

        @Override
        public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {
            Log.e(DTAG, "Write timeout - " + device);
            onFailure(device);
        }
    };

    /**
     * Download events for other streams are ignored. Completion calls check() again, which now
     * connects or reads the status.
     */
    private final PUPStreamListener mPUPStreamListener = new PUPStreamListener() {
        @Override
        public void onPUPStreamDownloaded(PUPStream stream) {
            if (stream != mStream) {
                return;
            }
            Log.i(DTAG, "Downloaded " + stream);
            if (mListener != null) mListener.onDownloadComplete(stream.getVersion(mFirmwareId));
            check();
        }

        @Override
        public void onServerTimeout(Object o) {
            // Server failures are passed on as the HTTP status codes 408 (timeout), 401
            // (unauthorized) and 500 (server error).
            onDownloadFailed(o, 408);
        }

        @Override
        public void onServerAuthFailure(Object o) {
            onDownloadFailed(o, 401);
        }

        @Override
        public void onServerError(Object o) {
            onDownloadFailed(o, 500);
        }

        private void onDownloadFailed(Object stream, int code) {
            if (stream == mStream && mListener != null) {
                mListener.onDownloadFailed(mStream.getVersion(mFirmwareId), code);
            }
        }
    };
}
