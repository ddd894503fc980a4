/*
 * Downloads one shaving recording over BLE from a shaver, then matching data from its base, and
 * writes both into a journal file. Events from the shared ShaverController reach mControllerCB,
 * which routes each connection event to the shaver or base handler by the mBleSettings flag. The
 * chain runs: recording count, last recording's info, accelerometer chunks, then magnetometer
 * chunks; an empty chunk ends each stream. The same controller is then pointed at the base for its
 * data info and chunks. buildJournal writes everything to mShaverDataSink, and state changes are
 * published on mShavingSession.
 */
package com.lanvalio.bic.panelist.bluetooth;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.bic.panelist.model.Names;
import com.lanvalio.bic.panelist.model.ShaverDataCollectState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.ble.bic.ShaverTlvBaseDataInfo;
import com.lanvalio.ble.bic.ShaverTlvSessionInfo;
import com.lanvalio.ble.core.BleDevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Registered as a lifecycle observer so that ON_DESTROY releases the journal sink.
 */
public class ShaverDataCollectController implements LifecycleObserver {
    private static final String DTAG = "ShaverDataCollectController";

    /**
     * Bound to the looper of the constructing thread; only removeCallbacksAndMessages(null) is
     * called on it here, which drops any pending posts when a device disconnects.
     */
    private final Handler mHandle = new Handler();

    private final
    ShavingSession mShavingSession;
    private final ShaverController mController;
    private final BothShaverBaseSettings mBleSettings;
    private final String mShaverAddress;
    private final String mBaseAddress;
    private final CloudSession mCloudSession;
    private final QrCodeContent mQrCode;

    /**
     * Set true by startShaverDataCollection and back to false once the journal is built or a
     * shaver-side or base-info failure stops the chain; read through hasDataCollectOngoing.
     */
    private boolean hasDataCollectionOngoing = false;
    private final ShaverDataCollected mCollectedData = new ShaverDataCollected();

    private final ShaverDataSink mShaverDataSink = new ShaverDataSink();
    /**
     * Connection-level events are routed by haveShaverSettings because one controller serves both
     * devices in turn; session and sensor events always go to shaver handlers, base events to base
     * handlers.
     */
    private final ShaverControllerCB mControllerCB = new ShaverControllerCB() {
        @Override
        public void onBTEnabled() {
            Log.i(DTAG, "BT adapter on...");
        }

        @Override
        public void onDiscoverStarted() {
            // The flag is read when each event arrives: startShaverDataCollection sets it true and
            // startBaseDataCollection sets it false, so events after the switch go to the base
            // handlers.
            if(mBleSettings.haveShaverSettings())
            onShaverDiscoverStarted();
            else
                onBaseDiscoverStarted();
        }

        @Override
        public void onConnected(BleDevice device) {
            if(mBleSettings.haveShaverSettings())
                onShaverConnected(device);
            else
                onBaseConnected(device);
        }

        @Override
        public void onDisconnected(BleDevice device) {
            if(mBleSettings.haveShaverSettings())
                onShaverDisconnected(device);
            else
                onBaseDisconnected(device);
        }

        @Override
        public void onConnectionFailed(BleDevice device) {
            if(mBleSettings.haveShaverSettings())
                onShaverConnectionFailed(device);
            else
                onBaseConnectionFailed(device);
        }

        @Override
        public void onSessionsRecordingCount(BleDevice device, int sessionCount) {
            onShaverSessionsRecordingCount(sessionCount);
        }

        @Override
        public void onSessionRecordingInfo(BleDevice device, ShaverTlvSessionInfo tlvSessionInfo) {
            onShaverSessionRecordingInfo(tlvSessionInfo);
        }

        @Override
        public void onSessionRecordingInfoFailed(BleDevice device, int sessionId) {
            onShaverSessionRecordingInfoFailed(sessionId);
        }

        @Override
        public void onReadSessionAccelerometerDataSent(BleDevice device, int sessionId) {
            onShaverReadSessionAccelerometerDataSent(sessionId);
        }

        @Override
        public void onReadSessionAccelerometerDataFailed(BleDevice device, int sessionId) {
            onShaverReadSessionAccelerometerDataFailed(sessionId);
        }

        @Override
        public void onReadSessionMagnetometerDataSent(BleDevice device, int sessionId) {
            onShaverReadSessionMagnetometerDataSent(sessionId);
        }

        @Override
        public void onReadSessionMagnetometerDataFailed(BleDevice device, int sessionId) {
            onShaverReadSessionMagnetometerDataFailed(sessionId);
        }

        @Override
        public void onSessionAccelerometerData(BleDevice device, byte[] dataChunk, int sessionId) {
            onShaverSessionAccelerometerData(dataChunk, sessionId);
        }

        @Override
        public void onSessionMagnetometerData(BleDevice device, byte[] dataChunk, int sessionId) {
            onShaverSessionMagnetometerData(dataChunk, sessionId);
        }

        @Override
        public void onBaseDataInfo(BleDevice device, ShaverTlvBaseDataInfo tlvBaseDataInfo) {
            ShaverDataCollectController.this.onBaseDataInfo(tlvBaseDataInfo);
        }

        @Override
        public void onBaseDataInfoFailed(BleDevice device) {
            ShaverDataCollectController.this.onBaseDataInfoFailed(device);
        }

        @Override
        public void onBaseDataReceived(BleDevice device, byte[] dataChunk) {
            ShaverDataCollectController.this.onBaseDataReceived(dataChunk);
        }
    };

    /**
     * The QR code and cloud session are fetched once here and later feed the SessionDescription
     * record of the journal.
     */
    public ShaverDataCollectController(
            ShaverController controller,
            BothShaverBaseSettings bothShaverBaseSettings,
            ShavingSession ss,
            String shaverAddress,
            String baseAddress) {
        mQrCode = ss.getQrCode();
        mController = controller;
        mBleSettings = bothShaverBaseSettings;
        mBaseAddress = baseAddress;
        mShaverAddress = shaverAddress;
        mCloudSession = ss.getCloudSessionValue();
        mShavingSession = ss;
    }

    /**
     * Only entry point that starts the chain; synchronized so that two concurrent calls cannot
     * interleave their close, flag and open steps.
     */
    public synchronized void start() {
        startShaverDataCollection();
    }

    /**
     * Releases the sink when the owning lifecycle is destroyed, whether or not collection
     * finished.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()...");
        mShaverDataSink.onDestroy();
    }

    public File getFile() {
        return mShaverDataSink.getFile();
    }

    /**
     * Ratio computed by ShaverDataCollected; it is 0 until the session info arrives and can reach
     * 2.0 when both phases are done (see getProgress there).
     */
    public float getProgress() {
        return mCollectedData.getProgress();
    }

    /**
     * Existing links are closed first, and the shaver flag is set before openConnections, so the
     * first connect event already routes to onShaverConnected.
     */
    private void startShaverDataCollection() {
        Log.i(DTAG, "Request to start Shaver data collection process");
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING);
        hasDataCollectionOngoing = true;
        mController.closeConnections();
        mBleSettings.setHaveShaverSettings(true);
        mController.setMacAddress(mShaverAddress).openConnections();
    }

    private void onShaverDiscoverStarted() {
        Log.i(DTAG, "Shaver discover started...");
    }

    /**
     * The recording count request is the first step of the shaver chain; its reply arrives in
     * onShaverSessionsRecordingCount.
     */
    private void onShaverConnected(BleDevice device) {
        mShavingSession.updateShaver(device);
        Log.i(DTAG, "Connected " + mShavingSession.getShaver());
        String address = device.getAddress();
        mController.readSessionRecordingCount(address);
    }

    /**
     * Pending handler posts are cleared, then the link is reopened on the same address; the
     * collected buffers are kept, so the chain resumes from whatever request the next connect
     * triggers.
     */
    private void onShaverDisconnected(BleDevice device) {
        mHandle.removeCallbacksAndMessages(null);
        mShavingSession.updateShaver(device);
        Log.i(DTAG, "Shaver disconnected " + mShavingSession.getShaver());
        mController.closeConnections();
        mController.openConnections(); // try to reconnect
    }

    /**
     * Unlike a base failure, no retry is made here; only the ongoing flag is cleared.
     */
    private void onShaverConnectionFailed(BleDevice device) {
        mShavingSession.updateShaver(device);
        Log.i(DTAG, "Connection failed " + mShavingSession.getShaver());
        hasDataCollectionOngoing = false;
    }

    private void onShaverSessionsRecordingCount(int sessionRecordingCount) {
        Log.i(DTAG, "Sessions recording count: " + sessionRecordingCount);
        // Picks the most recent recording: count 3 gives index 2, while count 0 or a negative
        // value is clamped to index 0.
        int sessionRecordingIdx = sessionRecordingCount <= 0 ? 0 : sessionRecordingCount - 1;
        mController.readSessionRecordingInfo(mShaverAddress, sessionRecordingIdx);
    }

    /**
     * The sink is started here because its file name needs the recording start time; the
     * accelerometer read is requested only afterwards.
     */
    private void onShaverSessionRecordingInfo(ShaverTlvSessionInfo tlvSessionInfo) {
        Log.i(DTAG, "Session recording " + tlvSessionInfo);
        mCollectedData.setSessionTlvInfo(tlvSessionInfo);
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
        mShaverDataSink.start(mShaverAddress, mBaseAddress, tlvSessionInfo.getStartTime());
        mController.readSessionRecordingAccelerometerData(mShaverAddress, tlvSessionInfo.getSessionId());
    }

    private void onShaverSessionRecordingInfoFailed(int sessionId) {
        Log.i(DTAG, "Session recording info failed - SessionId: " + sessionId);
        hasDataCollectionOngoing = false;
    }

    /**
     * The read request has been accepted; stream notifications must be enabled before chunks
     * arrive through onSessionAccelerometerData.
     */
    private void onShaverReadSessionAccelerometerDataSent(int sessionId) {
        Log.i(DTAG, "Read accelerometer data sent to " + mShavingSession.getShaver() + " - sessionId: " + sessionId);
        mController.enableStreamNotification(mShaverAddress, true);
    }

    private void onShaverReadSessionAccelerometerDataFailed(int sessionId) {
        Log.i(DTAG, "Failed to send read accelerometer data from " + mShavingSession.getShaver() + " - sessionId: " + sessionId);
        hasDataCollectionOngoing = false;
    }

    private void onShaverReadSessionMagnetometerDataSent(int sessionId) {
        Log.i(DTAG, "Read magnetometer data sent to " + mShavingSession.getShaver() + " - sessionId: " + sessionId);
        mController.enableStreamNotification(mShaverAddress, true);
    }

    private void onShaverReadSessionMagnetometerDataFailed(int sessionId) {
        Log.i(DTAG, "Failed to send read magnetometer data from " + mShavingSession.getShaver() + " - sessionId: " + sessionId);
        hasDataCollectionOngoing = false;
    }

    /**
     * A zero-length chunk marks the end of the accelerometer stream and triggers the magnetometer
     * read for the same session id.
     */
    private void onShaverSessionAccelerometerData(byte[] dataChunk, int sessionId) {
        Log.i(DTAG, "Received accelerometer data for sessionId: " + sessionId);
        if(dataChunk.length > 0) {
            Log.i(DTAG, "Received accelerometer data for sessionId: " + sessionId + " len: " + dataChunk.length);
            mCollectedData.writeAccelerometerData(dataChunk);
            mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
        } else {
            Log.i(DTAG, "End of accelerometer data for sessionId: " + sessionId);
            mController.readSessionRecordingMagnetometerData(mShaverAddress, sessionId);
        }
    }

    /**
     * A zero-length chunk ends the shaver phase and hands over to the base.
     */
    private void onShaverSessionMagnetometerData(byte[] dataChunk, int sessionId) {
        if(dataChunk.length > 0) {
            Log.i(DTAG, "Received magnetometer data for sessionId: " + sessionId + " len: " + dataChunk.length);
            mCollectedData.writeMagnetometerData(dataChunk);
            mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
        } else {
            Log.i(DTAG, "End of magnetometer data for sessionId: " + sessionId);
            startBaseDataCollection();
        }
    }

    /**
     * The flag is cleared before the controller is reset and reopened on the base address, so the
     * next connect and disconnect events route to the base handlers.
     */
    private void startBaseDataCollection() {
        Log.i(DTAG, "Starting Base data collection process...");
        mBleSettings.setHaveShaverSettings(false);
        mController.resetController();
        mController.setMacAddress(mBaseAddress).onResume().openConnections();
    }

    private void onBaseDiscoverStarted() {
        Log.i(DTAG, "Base discover started...");
    }

    /**
     * The base read starts five minutes before the recording start: a start of 10:00:00 gives
     * 09:55:00, sent in epoch milliseconds. The session info must already be set, which the shaver
     * chain guarantees.
     */
    private void onBaseConnected(BleDevice device) {
        mShavingSession.updateShaverBase(device);
        Log.i(DTAG, "Connected " + mShavingSession.getShaverBase());
        DateTime baseDataFrom = new DateTime(mCollectedData.getSessionStartTime())
                .minusMinutes(5);
        mController.readBaseDataInfo(device.getAddress(), baseDataFrom.getMillis());
    }

    private void onBaseDisconnected(BleDevice device) {
        mHandle.removeCallbacksAndMessages(null);
        mShavingSession.updateShaverBase(device);
        Log.i(DTAG, "Shaver disconnected " + mShavingSession.getShaverBase());
    }

    /**
     * The base link is retried indefinitely by reopening on the base address; the ongoing flag
     * stays true.
     */
    private void onBaseConnectionFailed(BleDevice device) {
        mShavingSession.updateShaverBase(device);
        Log.i(DTAG, "Connection failed " + mShavingSession.getShaverBase());
        mController.closeConnections();
        mController.setMacAddress(mBaseAddress).openConnections();
    }

    /**
     * Stores the info that getProgress uses to size the base download, then enables notifications
     * so chunks arrive in onBaseDataReceived.
     */
    private void onBaseDataInfo(ShaverTlvBaseDataInfo baseDataInfo) {
        Log.i(DTAG, "Received Base data info from " + mShavingSession.getShaverBase());
        mCollectedData.setBaseDataInfo(baseDataInfo);
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
        mController.enableStreamNotification(mBaseAddress, true);
    }

    private void onBaseDataInfoFailed(BleDevice device) {
        mShavingSession.updateShaverBase(device);
        Log.i(DTAG, "Failed to send Base data read to " + mShavingSession.getShaverBase());
        hasDataCollectionOngoing = false;
    }

    /**
     * A zero-length chunk ends the base stream and triggers the journal build.
     */
    private void onBaseDataReceived(byte[] dataChunk) {
        ShaverDeviceWrapper base = mShavingSession.getShaverBase();
        if(dataChunk.length > 0) {
            Log.i(DTAG, "Received Base data from " + base);
            mCollectedData.writeBaseData(dataChunk);
            mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
        } else {
            Log.i(DTAG, "End of Base data from " + base);
            buildJournal();
        }
    }

    /**
     * Appends records to the sink in a fixed order: header, then TLV records 241 to 248, with 245
     * present only when a selfie file exists and can be read. Collection is marked complete only
     * after every record is written.
     */
    private void buildJournal() {
        Log.i(DTAG, "Start building collected data journal...");
        final ShaverDeviceWrapper base = mShavingSession.getShaverBase();
        final ShaverDeviceWrapper shaver = mShavingSession.getShaver();
        ByteBuffer byteBuffer;

        // Header
        byteBuffer =
                ByteBuffer.allocate(8)
                        .put("SHAV02".getBytes());
        // The header is 8 bytes: the six ASCII bytes of the tag followed by two zero bytes,
        // because allocate zero-fills the buffer.
        mShaverDataSink.update(byteBuffer.array());
        // Tlv: Session info text
        byte[] tlvBytes = buildTlv(241, mCollectedData.getTlvSessionInfoText());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Session info binary
        tlvBytes = buildTlv(242, mCollectedData.getTlvSessionInfoBinary());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Accelerometer data
        tlvBytes = buildTlv(243, mCollectedData.getAccelerometerData());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Magnetometer data
        tlvBytes = buildTlv(244, mCollectedData.getMagnetometerData());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Attach Selfie
        File selfieFile = new File(Names.SELFIE_FILE_NAME);
        // A failed selfie read is logged and the 245 record is skipped, so readers cannot rely on
        // it being present.
        if(selfieFile.exists()) {
            ByteSource byteSource;
            byteSource = Files.asByteSource(selfieFile);
            try {
                tlvBytes = buildTlv(245, byteSource.read());
                mShaverDataSink.update(tlvBytes);
            } catch (Throwable ex) {
                Log.e(DTAG, "Exception while reading selfie", ex);
            }
        }
        // Tlv: Base data info binary
        tlvBytes = buildTlv(246, mCollectedData.getBaseDataInfoBinary());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Base data
        tlvBytes = buildTlv(247, mCollectedData.getBaseData());
        mShaverDataSink.update(tlvBytes);
        // Tlv: Session Description
        SessionDescription description = new SessionDescription(mQrCode, mCloudSession, shaver, base);
        // The description of user, both devices, QR code id and cloud session is serialized to
        // JSON with Gson and stored as the last record.
        tlvBytes =
                buildTlv(
                        248,
                        GsonUtils.mGson.toJson(description, SessionDescription.class).getBytes());
        mShaverDataSink.update(tlvBytes);

        hasDataCollectionOngoing = false;
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE);
        Log.i(DTAG, "End of build - Journal: " + mShaverDataSink.getFile());
    }

    /**
     * Each record is a 1-byte type, a 4-byte little-endian value length, then the value. Type 243
     * with a 10-byte value gives 15 bytes: F3, 0A 00 00 00, then the 10 bytes. Only the low 8 bits
     * of the type are kept.
     */
    private byte[] buildTlv(int type, byte[] value) {
        ByteBuffer byteBuffer =
                ByteBuffer
                        .allocate(5 + value.length)
                        .order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) type)
                .putInt(value.length)
                .put(value);
        return byteBuffer.array();
    }

    public ShaverControllerCB getControllerCB() {
        return mControllerCB;
    }

    /**
     * True from start until the journal is built or a shaver-side or base-info failure clears it;
     * a shaver disconnect does not clear it.
     */
    public boolean hasDataCollectOngoing() {
        return hasDataCollectionOngoing;
    }

    /**
     * Serialized by Gson inside SessionDescription, so the field names form the JSON keys.
     */
    private static final class UserInfo {
        private final String Id;
        private final String Type;

        UserInfo(String id, String type) {
            Id = id;
            Type = type;
        }

        static UserInfo from(QrCodeContent qrCode) {
            return new UserInfo(qrCode.getUserId(), qrCode.getUserCategory());
        }
    }

    private static final class DeviceInfo {
        private final String Type;
        private final String HwAddr;
        private final String Version;
        private final String FwId;

        DeviceInfo(String type, String hwAddr, String version, String fwId) {
            Type = type;
            // Normalized like the sink's file name, so "AA:BB:CC" becomes "aabbcc".
            HwAddr = hwAddr.replace(":", "").toLowerCase();
            Version = version;
            FwId = fwId;
        }

        static DeviceInfo from(ShaverDeviceWrapper device) {
            return new DeviceInfo(
                    device.isShaver() ? "Shaver" : "Base",
                    device.getAddress(),
                    device.getVersion(),
                    device.getVersionBuild());
        }
    }

    private static final class SessionDescription {
        private final UserInfo User;
        private final List<DeviceInfo> Devices;
        private final String QRCodeId;
        private final String SessionId;
        private final long Timestamp;

        SessionDescription(QrCodeContent qrCode, CloudSession cs, ShaverDeviceWrapper shaver, ShaverDeviceWrapper base) {
            User = UserInfo.from(qrCode);
            // The list always holds two entries, shaver first and base second.
            Devices = ImmutableList.of(DeviceInfo.from(shaver), DeviceInfo.from(base));
            QRCodeId = qrCode.getQrCodeId();
            SessionId = cs.getSessionId();
            Timestamp = cs.getTimestamp();
        }
    }
}
