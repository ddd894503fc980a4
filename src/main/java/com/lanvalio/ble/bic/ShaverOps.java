/*
 * Sends shaver commands as small TLV byte buffers over a BLE device controller and turns the
 * controller's callbacks into higher-level listener events. Each request method checks that the
 * mac is connected, builds a buffer of command byte, type, length and value, and writes it to the
 * configured command characteristic. Write responses on that characteristic are parsed back into
 * TLV objects. Depending on the type, they either notify the listener directly or schedule a read
 * of the status characteristic 350 ms later. mHandler carries the shared state between these
 * steps: the delayed runnables posted per mac, the last session-id TLV that a status answer is
 * matched to, and the last stream TLV that decides what incoming stream data means. Routing of
 * reads, writes and notifications depends only on comparing characteristic UUIDs with those in
 * mSettings.
 */
package com.lanvalio.ble.bic;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;
import com.lanvalio.ble.core.BleDeviceControllerCB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Sends shaver TLV commands and dispatches device controller callbacks to the listener.
 */
class ShaverOps extends BleDeviceControllerCB {

    private static final String DTAG = "ShaverOps";
    /**
     * Tag handed to the controller. It stays null until setOwner, and toString leaves it out while
     * it is null or empty.
     */
    private String mOwner = null;
    private  final ShaverBleSettings mSettings;
    /**
     * Can be replaced through setController. Every connection check, read and write goes through
     * whichever controller is current at that moment.
     */
    private BleDeviceController mController = null;
    /**
     * Shared between request methods and callbacks. It runs the delayed sends and remembers the
     * last status and stream TLVs that later responses depend on.
     */
    private final ShaverHandler mHandler = new ShaverHandler();
    /**
     * May be null. Every forwarding path checks it first, so events that arrive with no listener
     * are at most logged and then dropped.
     */
    private ShaverControllerCB mListener = null;

    /**
     * Only stores the controller. Unlike setController, it does not push an owner, so the
     * controller gets a tag only once setOwner is called.
     */
    ShaverOps(@Nonnull BleDeviceController controller, ShaverBleSettings bleSettings) {
        mSettings = bleSettings;
        mController = controller;
    }

    @Override
    @Nonnull
    public String toString() {
        // With owner "A" the result looks like ShaverOps{owner=A, this=3f2a}. The hex hash lets
        // log lines that append this tell instances apart.
        MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        if (mOwner != null && !mOwner.isEmpty()) {
            sb.add("owner", mOwner);
        }
        sb.add("this", Integer.toHexString(hashCode()));
        return sb.toString();
    }


    // Getters/setters and checks to do ops ////////////////////////////////////////////////////////
    synchronized ShaverOps setOwner(String tag){
        // Kept here for toString and also given to the current controller. Returning this lets the
        // setters be chained.
        mOwner = tag;
        mController.setOwner(tag);
        return this;
    }

    synchronized ShaverOps setController(@Nonnull BleDeviceController controller){
        // The new controller receives the stored owner, which is still null if setOwner has not
        // run yet.
        mController = controller;
        mController.setOwner(mOwner);
        return this;
    }

    synchronized ShaverOps setListener(ShaverControllerCB listener) {
        mListener = listener;
        return this;
    }

    /**
     * Removes the handler's callbacks and messages tied to mac, the same key passed to every
     * postShaverDelayed call in this class. This covers delayed calibration sends, status reads
     * and the blink-end callback.
     */
    synchronized ShaverOps setDisconnectedState( String mac ){
        mHandler.removeCallbacksAndMessages(mac);
        return this;
    }

    /**
     * Every request method shares this shape: log and return false when mac is not connected,
     * otherwise write the command and return true. True only means the write was handed to the
     * controller; the outcome comes back later through the write and read callbacks.
     */
    synchronized boolean sendTime(String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to send time while not connected to "+mac+" - "+ this);
            return false;
        }
        sendShaverCurrentTime(mac);
        return true;
    }

    synchronized boolean readState(String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read state while not connected to "+mac+" - "+ this);
            return false;
        }
        sendShaverStateRead(mac);
        return true;
    }

    synchronized boolean sendBlink(@Nonnull String mac, @Nonnull ShaverBlinkParams blinkParams) {

        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to send blink while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverBlink(mac, blinkParams);

        return true;
    }

    /**
     * Connection is checked now, but the command itself is posted to run 500 ms later. The delayed
     * send does not recheck the connection.
     */
    synchronized boolean startCalibration(@Nonnull final String mac) {

        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to start calibration while not connected to "+mac+" - "+ this);
            return false;
        }

        // Posted under mac, so onDisconnected, through setDisconnectedState, asks the handler to
        // drop it if the device goes away first.
        mHandler.postShaverDelayed(new Runnable() {
            @Override
            public void run() {
                sendShaverCalibrationCmd(mac, true);
            }
        }, mac, 500);

        return true;
    }

    /**
     * Same 500 ms delay and request-time connection check as startCalibration, sending the false
     * flag instead.
     */
    synchronized boolean stopCalibration(@Nonnull final String mac) {

        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to stop calibration while not connected to "+mac+" - "+ this);
            return false;
        }

        mHandler.postShaverDelayed(new Runnable() {
            @Override
            public void run() {
                sendShaverCalibrationCmd(mac, false);
            }
        }, mac, 500);

        return true;
    }


    /**
     * Unlike calibration, recording start and stop are written at once, with no delay.
     */
    synchronized boolean startSessionRecording(@Nonnull String mac) {

        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to start session recording while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverRecordingCmd(mac, true);
        return true;
    }

    synchronized boolean stopSessionRecording(@Nonnull String mac) {

        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to stop session recording while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverRecordingCmd(mac, false);
        return true;
    }

    synchronized boolean resetSessionsData(@Nonnull String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to reset sessions data while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverResetSessionsData(mac);
        return true;
    }

    synchronized boolean readSessionRecordingCount(String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read session recording count while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverReadSessionRecordingCount(mac);
        return true;
    }

    /**
     * sessionId reaches the device as a single byte; see sendShaverReadSessionInfo.
     */
    synchronized boolean readSessionRecordingInfo(String mac, int sessionId) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read sessionId while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverReadSessionInfo(mac, sessionId);
        return true;
    }

    /**
     * After this write is acknowledged, mHandler remembers the sensor request, so later stream
     * notifications are reported as accelerometer data for that session.
     */
    synchronized boolean readSessionRecordingAccelerometerData(String mac, int sessionId) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read session accelerometer data while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverReadSessionAccelerometerData(mac, sessionId);
        return true;
    }

    synchronized boolean readSessionRecordingMagnetometerData(String mac, int sessionId) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read session magnetometer data while not connected to "+mac+" - "+ this);
            return false;
        }

        sendShaverReadSessionMagnetometerData(mac, sessionId);
        return true;
    }

    synchronized boolean readBaseDataInfo(String mac, long baseTimestamp) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read base data info while not connected to "+mac+" - "+ this);
            return false;
        }

        sendReadBaseDataInfo(mac, baseTimestamp);
        return true;
    }

    // Device controller callbacks /////////////////////////////////////////////////////////////////
    @Override
    public void onBTDisabled() {
        if (mListener != null) mListener.onBTDisabled();
    }

    @Override
    public void onBTEnabled() {
        if (mListener != null) mListener.onBTEnabled();
    }

    @Override
    public void onConnected(BleDevice device) {
        // Nothing runs after connecting; the device goes straight to the listener when one is set.
        String address = device.getAddress();
        Log.i(DTAG, "Connected to " + address + " - " + this);

        if (mListener != null) {
            Log.i(DTAG, "No post connect task for " + address + " - " + this);
            mListener.onConnected(device);
        }
    }

    @Override
    public void onDisconnected(BleDevice device) {
        String address = device.getAddress();
        Log.i(DTAG, "Disconnected to " + address + " - " + this);
        // Pending delayed work for this address is cleared before the listener hears of the
        // disconnect, so queued sends or a blink-end do not fire afterwards.
        setDisconnectedState(address);
        // The listener gets the controller's BleDevice for the address, not the object passed into
        // this callback.
        if (mListener != null) mListener.onDisconnected(mController.getBleDevice(address));
    }

    @Override
    public void onConnectionFailed(BleDevice device) {
        Log.i(DTAG, "Failed to Connect to " + device.getAddress() + " - " + this);
        if (mListener != null) mListener.onConnectionFailed(device);
    }

    @Override
    public void onConnectTimeout(BleDevice device) {
        Log.i(DTAG, "Connection timeout on " + device.getAddress() + " - " + this);
        if (mListener != null) mListener.onConnectTimeout(device);
    }

    @Override
    public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        Log.i(DTAG, "Write response for " + device);
        // Writes to the command characteristic are TLV commands and are decoded here. Writes to
        // any other characteristic go to the listener unchanged.
        if (isTLVCmd(characteristic)) {
            onShaverWriteTLVResponse(device, characteristic);
        } else {
            if (mListener != null) mListener.onWriteResponse(device, characteristic);
        }
    }

    @Override
    public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
        // Failed TLV writes are decoded from the characteristic value to pick a specific failure
        // callback.
        if (isTLVCmd(characteristic)) {
            onShaverWriteTLVFailed(device, characteristic, status);
        } else {
            if (mListener != null) mListener.onWriteFailed(device, characteristic, status);
        }
    }

    @Override
    public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // Timeouts are not split by characteristic, so a timed-out TLV command reaches the
        // listener as a plain write timeout.
        if (mListener != null) mListener.onWriteTimeout(device, characteristic);
    }

    @Override
    public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // The status characteristic is checked first, then state. A direct read of the state
        // characteristic is parsed exactly like a state notification.
        if (isTLVStatus(characteristic)) {
            onShaverReadTLVStatusResponse(device, characteristic);
        } else if (isState(characteristic)) {
            onShaverStateChanged(device, characteristic);
        } else if (mListener != null) {
            mListener.onReadResponse(device, characteristic);
        }
    }

    @Override
    public void onReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
        // Read failures, including those of status reads, are forwarded unchanged.
        if (mListener != null) mListener.onReadFailed(device, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // Notifications on the state characteristic become onStateChanged, and those on the stream
        // characteristic become session or base data. Anything else is passed through.
        if (isState(characteristic)) {
            onShaverStateChanged(device, characteristic);
        } else if (isStream(characteristic)) {
            onShaverStreamData(device, characteristic);
        } else {
            if (mListener != null) mListener.onCharacteristicChanged(device, characteristic);
        }
    }


    // check characteristic /////////////////////////////////////////////////////////////////////////
    private boolean isTLVCmd(@Nonnull BluetoothGattCharacteristic c) {
        // All four checks compare the characteristic UUID with the configured one, so mSettings
        // alone decides which path a characteristic takes.
        return (c.getUuid().equals(mSettings.getCmdCharacteristic()));
    }

    private boolean isTLVStatus(@Nonnull BluetoothGattCharacteristic c) {
        return (c.getUuid().equals(mSettings.getCmdStatusCharacteristic()));
    }

    private boolean isState(@Nonnull BluetoothGattCharacteristic c){
        return (c.getUuid().equals(mSettings.getStateCharacteristic()));
    }

    private boolean isStream(@Nonnull BluetoothGattCharacteristic c){
        return (c.getUuid().equals(mSettings.getStreamCharacteristic()));
    }


    // write commands ///////////////////////////////////////////////////////////////////////////////

    // State
    private void sendShaverStateRead(String mac) {
        Log.i(DTAG, "Reading state for " + mac + " - " + this);
        UUID service = mSettings.getCmdService();
        UUID characteristic = mSettings.getStateCharacteristic();
        // The state characteristic is read under the command service; the answer arrives in
        // onReadResponse and is routed to onShaverStateChanged.
        mController.readCharacteristic(mac, service, characteristic);
    }

    private void onShaverStateChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
        String mac = bleDevice.getAddress();
        ShaverState state = ShaverState.parse(characteristic);
        // A value that ShaverState cannot parse is logged and dropped, and the listener hears
        // nothing.
        if (state == null) {
            Log.w(DTAG, "Received invalid state notification from " + mac + " - " + this);
            return;
        }

        Log.i(DTAG, "Received from " + mac + " - " + state + " - " + this);
        if (mListener != null) mListener.onStateChanged(bleDevice, state);
    }

    // Stream
    private void onShaverStreamData(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {

        Log.i(DTAG, "Received Stream data from " + bleDevice + " - " + this);

        byte[] data = characteristic.getValue();
        // A notification without a value is ignored before the listener check.
        if (data == null) {
            Log.i(DTAG, "Null data received - " + this);
            return;
        }

        // Without a listener the chunk is dropped after logging.
        if (mListener == null) return;



        // The last stream request tells what kind of data is being streamed
        ShaverTlvCore streamCmd = mHandler.getLastStreamTlv();
        // The last stream TLV is set either by an acknowledged sensor-data write or by a valid
        // base data info status. If neither has happened it is null, fails both checks, and the
        // chunk is only logged.
        if (streamCmd instanceof ShaverTlvSessionSensorId) {
            ShaverTlvSessionSensorId sensorStreamCmd = (ShaverTlvSessionSensorId) streamCmd;
            // A sensor request that is neither accelerometer nor magnetometer drops the chunk
            // without any log.
            if (sensorStreamCmd.isAccelerometer()) {
                mListener.onSessionAccelerometerData(bleDevice, data, sensorStreamCmd.getSessionId());
            } else if (sensorStreamCmd.isMagnetometer()) {
                mListener.onSessionMagnetometerData(bleDevice, data, sensorStreamCmd.getSessionId());
            }
        } else if(streamCmd instanceof ShaverTlvBaseDataInfo) {
            mListener.onBaseDataReceived(bleDevice, data);
        } else {
            Log.w(DTAG, "Unhandled stream data: " + streamCmd + " - " + this);
        }
    }

    // Calibration cmd
    private void sendShaverCalibrationCmd(String mac, boolean start) {

        Log.i(DTAG,
                "Sending to " + mac +
                " calibration " + (start ? "start" : "abort") +
                " - " + this);

        // Four bytes: command, value type, length 1 and the flag. Start therefore ends the logged
        // dump with 01 01 and abort with 01 00.
        ByteBuffer cmdData = ByteBuffer.allocate(4);
        cmdData.put((byte) -53);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_BOOLEAN); // current type
        cmdData.put((byte) 1).put((byte)(start ? 1 : 0));

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        // array() covers the whole allocated buffer. %02X prints each byte as two uppercase hex
        // digits, with negative bytes shown as their unsigned value.
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");
        Log.i(DTAG, "Calibration Cmd data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    // Recording session cmd
    private void sendShaverRecordingCmd(String mac, boolean start) {

        Log.i(DTAG,
                "Sending to " + mac +
                " recording " + (start ? "start" : "stop") +
                " - " + this);

        // Same four-byte boolean layout as the calibration command, under a different command
        // byte.
        ByteBuffer cmdData = ByteBuffer.allocate(4);
        cmdData.put((byte) -58);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_BOOLEAN); // current type
        cmdData.put((byte) 1).put((byte)(start ? 1 : 0));

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");
        Log.i(DTAG, "Recording Cmd data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    // Time
    private void sendShaverCurrentTime(String mac) {
        // Whole seconds since the epoch, narrowed to int before it is packed.
        int time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        Log.i(DTAG, "Sending current UTC Time: " + time + " to "+ mac + " - " + this);

        // Seven bytes: command, type, length 4 and the seconds as a little-endian int. For
        // example, 1000 s is written as E8 03 00 00.
        ByteBuffer cmdData = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);// cmd + vlength + data
        cmdData.put((byte) -63);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_TIMESTAMP); // current type
        cmdData.put((byte) 4).putInt(time);

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");

        Log.i(DTAG, "Current time Cmd data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    // sessions data reset
    private void sendShaverResetSessionsData(String mac) {

        Log.i(DTAG, "Sending sessions data reset to " + mac + " - " + this);
        // A single command byte with no type, length or value. The write response reaches
        // onResetSessionsDataSent when it parses as ShaverDataSessionsReset.
        ByteBuffer cmdData = ByteBuffer.allocate(1);
        cmdData.put((byte) -59);

        sendWriteCmdData(mac, cmdData);
    }

    // Session recording count
    private void sendShaverReadSessionRecordingCount(String mac) {
        Log.i(DTAG, "Sending to " + mac + " session recording count - " + this);

        // The count itself arrives as a ShaverTlvSessionsCount through
        // onShaverReadTLVStatusResponse.
        ByteBuffer cmdData = ByteBuffer.allocate(1);// cmd only
        cmdData.put((byte) -62);
        sendWriteCmdData(mac, cmdData);
    }

    // Session recording info
    private void sendShaverReadSessionInfo(String mac, int sessionId) {
        Log.i(DTAG, "Reading session info from " + mac + " sessionId: " + sessionId + " - " + this);

        // Only the low 8 bits of sessionId are sent, so 300 goes out as 44. Little-endian order
        // changes nothing here because every field is one byte.
        ByteBuffer cmdData = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);// cmd + vlength + data
        cmdData.put((byte) -61);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_SESSION_ID); // current type
        cmdData.put((byte) 1).put((byte)sessionId);

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");

        Log.i(DTAG, "Session info Cmd data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    // Session recording accelerometer data
    private void sendShaverReadSessionAccelerometerData(String mac, int sessionId) {

        // Thin wrapper that fixes the sensor id; the magnetometer variant below differs only in
        // that id.
        sendShaverReadSessionSensorData(mac, sessionId, ShaverTlvSessionSensorId.ACCELEROMETER_ID);
    }


    // Session recording magnetometer data
    private void sendShaverReadSessionMagnetometerData(String mac, int sessionId) {

        sendShaverReadSessionSensorData(mac, sessionId, ShaverTlvSessionSensorId.MAGNETOMETER_ID);
    }

    // Session recording sensor data
    private void sendShaverReadSessionSensorData(String mac, int sessionId, int sensorId) {
        Log.i(DTAG, "Reading session sensor data " + mac + " sessionId: " + sessionId + " sensor: " + sensorId + " - "+ this);

        // Seven bytes: the command byte, then a session-id triple and a sensor-id triple, each of
        // type, length 1 and one value byte. Both ids are truncated to a byte, as in the session
        // info command.
        ByteBuffer cmdData = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);// cmd + vlength + data
        cmdData.put((byte) -60);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_SESSION_ID); // session id type
        cmdData.put((byte) 1).put((byte)sessionId);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_SENSOR_ID); // sensor type
        cmdData.put((byte) 1).put((byte)sensorId);

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");

        Log.i(DTAG, "SessionId sensorId data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    // Blink
    private void sendShaverBlink(@Nonnull String mac, @Nonnull ShaverBlinkParams blinkParams) {

        Log.i(DTAG, "Sending to " + mac + " - " + blinkParams + " - " + this);
        // The byte layout comes entirely from ShaverBlinkParams.toCmdData; here it is only logged
        // and written.
        ByteBuffer cmdData = blinkParams.toCmdData();

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");

        Log.i(DTAG, "Blink Cmd data: " + cmdPrint.toString());
        sendWriteCmdData(mac, cmdData);


    }

    private void sendReadBaseDataInfo(String mac, long startTime) {

        Log.i(DTAG, "Sending base data read to " + mac + " - " + this);
        // The argument is treated as milliseconds, so 1,500,000 becomes 1500 s before being
        // narrowed to int. readBaseDataInfo hands its baseTimestamp argument straight through to this
        // parameter.
        long epochTime = TimeUnit.MILLISECONDS.toSeconds(startTime);

        // Same seven-byte timestamp layout as sendShaverCurrentTime, under a different command
        // byte.
        ByteBuffer cmdData = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);// cmd + vlength + data
        cmdData.put((byte) -55);
        cmdData.put((byte) ShaverTlvCore.TLV_TYPE_TIMESTAMP); // current type
        cmdData.put((byte) 4).putInt((int)epochTime);

        StringBuilder cmdPrint = new StringBuilder();
        cmdPrint.append("[");
        for (byte b : cmdData.array()) {
            cmdPrint.append(String.format("%02X ", b));
        }
        cmdPrint.append("]");

        Log.i(DTAG, "Base data info Cmd data: " + cmdPrint.toString());

        sendWriteCmdData(mac, cmdData);
    }

    /* TLV commands */

    //--------------------------------------------- Commands --------------------------------------

    private void onShaverWriteTLVResponse(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
        final String mac = bleDevice.getAddress();
        // Null or empty acknowledgements end here with a log line and no listener call.
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on TLV write from " + mac + " - " + this);
            return;
        }

        if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on TLV write from " + mac + " - " + this);
            return;
        }

        // The echoed value is parsed to find out which request this acknowledgement completes.
        ShaverTlvCore tlv = ShaverTlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "TLV write response " + tlv + " from " + mac + " - " + this);
        if (mListener == null) return;

        if (tlv instanceof ShaverTlvTime) {
            mListener.onTimeSent(bleDevice);

        } else if (tlv instanceof ShaverTlvBlink) {

            // Parameters come from the echoed TLV, not from the request, so the callbacks reflect
            // what the device accepted.
            ShaverBlinkParams params = ((ShaverTlvBlink) tlv).getParams();
            if (params.haveBlinkPattern()) {
                mListener.onBlinkStarted(bleDevice);
                // An infinite blink never gets an automatic onBlinkEnded.
                if (params.isNotInfinite()) {
                    // The end callback is scheduled for the blink duration under mac. The runnable
                    // reads mListener when it runs, so a listener swapped or cleared in the
                    // meantime is respected.
                    mHandler.postShaverDelayed( new Runnable(){
                        @Override
                        public void run() {
                            ShaverControllerCB listener = mListener;
                            if (listener != null) listener.onBlinkEnded(bleDevice);
                        }
                    }, mac, params.getDurationMillis());
                }

            } else {
                // A blink without a pattern counts as a stop and is reported as ended right away.
                mListener.onBlinkEnded(bleDevice);
            }

        } else if (tlv instanceof ShaverTlvCalibrate) {

            ShaverTlvCalibrate calibrationTlv = (ShaverTlvCalibrate) tlv;
            // Invalid calibration echoes are only logged, with no start or stop callback.
            if (calibrationTlv.isInvalid()) {
                Log.w(DTAG, "Invalid calibration data - " + this);
            } else  if (calibrationTlv.isCmdEnable()) {
                mListener.onCalibrationStarted(bleDevice);
            } else {
                mListener.onCalibrationStopped(bleDevice);
            }

        } else if (tlv instanceof ShaverTlvRecording) {

            ShaverTlvRecording sessionTlv = (ShaverTlvRecording) tlv;
            // Invalid recording echoes are likewise only logged.
            if (sessionTlv.isInvalid()) {
                Log.w(DTAG, "Invalid recording data - " + this);
            } else if (sessionTlv.isCmdEnable()) {
                mListener.onSessionRecordingStarted(bleDevice);
            } else {
                mListener.onSessionRecordingStopped(bleDevice);
            }

        } else if (tlv instanceof ShaverTlvSessionId) {
            // keep session id to know which session the status read is for
            mHandler.setLastStatusTlv(tlv);

            // The status characteristic is read 350 ms after the acknowledgement. Its
            // ShaverTlvSessionInfo answer is then matched with the TLV stored just above.
            mHandler.postShaverDelayed( new Runnable(){
                @Override
                public void run() {
                    sendReadTLVStatus(mac);
                }
            }, mac, 350L);

        } else if (tlv instanceof ShaverTlvSessionSensorId) {
            // keep sensorId to know which sensor data to process..
            mHandler.setLastStreamTlv(tlv);
            // The TLV is stored before the type checks, so even a sensor that is neither kind
            // becomes the stream context, though no listener callback fires for it.
            ShaverTlvSessionSensorId sensorTlv = (ShaverTlvSessionSensorId) tlv;
            if (sensorTlv.isAccelerometer()) {
                mListener.onReadSessionAccelerometerDataSent(bleDevice, sensorTlv.getSessionId());
            } else if (sensorTlv.isMagnetometer()) {
                mListener.onReadSessionMagnetometerDataSent(bleDevice, sensorTlv.getSessionId());
            }
        } else if (tlv instanceof ShaverDataSessionsReset) {
            mListener.onResetSessionsDataSent(bleDevice);
        } else {
            // Any other acknowledged type, ShaverTlvBaseDataInfo included, gets the same delayed
            // status read. Its answer is then handled in onShaverReadTLVStatusResponse.
            mHandler.postShaverDelayed( new Runnable(){
                @Override
                public void run() {
                    sendReadTLVStatus(mac);
                }
            },mac, 350L);
        }

    }

    private void onShaverWriteTLVFailed(BleDevice bleDevice,
                                        BluetoothGattCharacteristic characteristic, int status) {

        Log.i(DTAG, "Failed to write TLV to " + bleDevice + " - status: " + status + " - " + this);

        // The failed command is identified from the value still held by the characteristic;
        // without one, nothing reaches the listener.
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on TLV write...");
            return;
        }

        if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on TLV write...");
            return;
        }

        ShaverTlvCore tlv = ShaverTlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "TLV write failed " + tlv + " to " + bleDevice + " - " + this);
        if (mListener == null) return;


        if (tlv instanceof ShaverTlvTime) {
            mListener.onTimeFailed(bleDevice);

        } else if (tlv instanceof ShaverTlvSessionId) {
            // A failed session-id write is reported as a failed session info read for that id.
            mListener.onSessionRecordingInfoFailed(bleDevice, ((ShaverTlvSessionId) tlv).getId());

        } else if (tlv instanceof ShaverTlvSessionSensorId) {
            ShaverTlvSessionSensorId sessionSensorTlv = (ShaverTlvSessionSensorId) tlv;

            // A sensor request that is neither magnetometer nor accelerometer produces no
            // callback.
            if (sessionSensorTlv.isMagnetometer()) {
                mListener.onReadSessionMagnetometerDataFailed(bleDevice, sessionSensorTlv.getSessionId());
            } else if (sessionSensorTlv.isAccelerometer()) {
                mListener.onReadSessionAccelerometerDataFailed(bleDevice, sessionSensorTlv.getSessionId());
            }

        }  else if (tlv instanceof ShaverTlvBaseDataInfo) {
           mListener.onBaseDataInfoFailed(bleDevice);

        } else if (tlv instanceof ShaverDataSessionsReset) {
            mListener.onResetSessionsDataFailed(bleDevice);

        } else {
            // Types without a dedicated failure callback, such as blink, calibration or recording,
            // fall back to the generic write failure.
            mListener.onWriteFailed(bleDevice, characteristic, status);
        }
    }

    private void onShaverReadTLVStatusResponse(BleDevice bleDevice,
                                               BluetoothGattCharacteristic characteristic) {

        final String mac = bleDevice.getAddress();

        // Null or empty status values are logged and produce no listener call.
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on read Tracker TLV data from " + mac
                    + " - " + this);
            return;
        }

        if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on read Tracker TLV data from " + mac
                    + " - " + this);
            return;
        }

        ShaverTlvCore tlv = ShaverTlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "Received TLV status response " + tlv);

        if (mListener == null) return;

        // The unknown-command status is checked before the type, so it takes priority over any
        // type match.
        if (tlv.isCmdUnknownStatus()) {
            Log.w(DTAG, "Unknown cmd Status received: " + tlv + " from " + mac + " - " + this);
            mListener.onTLVStatusCmdUnknown(bleDevice, tlv.getCmd());
        } else if (tlv instanceof ShaverTlvSessionsCount) {
            ShaverTlvSessionsCount tlvSessionCount =(ShaverTlvSessionsCount)tlv;
            // An invalid count is reported as a count failure, with no count value.
            if (tlvSessionCount.isInvalid()) {
                Log.i(DTAG, "Received invalid sessions recording count " + tlv );
                mListener.onSessionsRecordingCountFailed(bleDevice);
            } else {
                Log.i(DTAG, "Sessions recording count received: " + tlv );
                mListener.onSessionsRecordingCount(bleDevice, tlvSessionCount.getCount());
            }

        } else if (tlv instanceof ShaverTlvSessionInfo) {

            try {
                // The session id is not part of this answer; it comes from the TLV saved by the
                // session-id write response. If that saved TLV is null, getId throws, and if it
                // has another type the cast throws. Either way the catch reports failure with id
                // -1.
                ShaverTlvSessionId sessionTlv = (ShaverTlvSessionId) mHandler.getLastStatusTlv();
                ShaverTlvSessionInfo tlvSessionInfo = (ShaverTlvSessionInfo) tlv;
                tlvSessionInfo.setSessionId(sessionTlv.getId()); // restoring sessionId

                if (tlvSessionInfo.isInvalid()) {
                    mListener.onSessionRecordingInfoFailed(bleDevice, sessionTlv.getId());
                } else {
                    mListener.onSessionRecordingInfo(bleDevice, tlvSessionInfo);
                }

            } catch (Throwable t) {
                Log.e(DTAG, "Unable to complete session info reading", t);
                mListener.onSessionRecordingInfoFailed(bleDevice, -1);
            }

        } else if (tlv instanceof ShaverTlvBaseDataInfo) {

            ShaverTlvBaseDataInfo tlvBaseDataInfo = (ShaverTlvBaseDataInfo) tlv;
            if (tlvBaseDataInfo.isInvalid()) {
                Log.i(DTAG, "Received invalid Base data info - " + this);
                mListener.onBaseDataInfoFailed(bleDevice);
            } else {
                // A valid base data info becomes the last stream TLV, so the stream notifications
                // that follow are reported as base data.
                mHandler.setLastStreamTlv(tlvBaseDataInfo);
                mListener.onBaseDataInfo(bleDevice, tlvBaseDataInfo);
            }
        } else {
            // Other types are logged only; the listener is not called.
            Log.w(DTAG, "Unknown TLV Status response: " + tlv + " from " + mac + " - " + this);
        }
    }

    private void sendReadTLVStatus(String mac) {
        // The status characteristic sits under the same command service as the command
        // characteristic.
        final UUID service = mSettings.getCmdService();
        final UUID characteristic = mSettings.getCmdStatusCharacteristic();
        mController.readCharacteristic(mac, service, characteristic);
    }

    private void sendWriteCmdData( String mac, ByteBuffer cmdData) {
        // Every command in this class is written here, to the command characteristic of the
        // command service.
        UUID service = mSettings.getCmdService();
        UUID characteristic = mSettings.getCmdCharacteristic();
        mController.writeCharacteristic(mac, service, characteristic, cmdData);
    }
}
