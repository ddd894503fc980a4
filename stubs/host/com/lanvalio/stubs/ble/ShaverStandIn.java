/*
 * Stand-in for the shaver and for its base (Bluetooth LE devices), over Robolectric's Bluetooth
 * shadows. It advertises its service UUID to the running scans (a passive scan hears it through its
 * PendingIntent, as the system delivers it), accepts a GATT connection (and
 * lists itself as connected in BluetoothManager), offers the command service (b212c200: c201 cmd,
 * c202 cmd status, c203 stream, c204 state) and keeps its own state from the commands it receives.
 * Commands are handled in onCommand, one case each; a command it does not know answers
 * CMD_UNKNOWN in c202.
 * The shaver calibrates (idle -> waiting min -> waiting max -> idle, one step each time the run
 * calls calibrationStep), records sessions between recording start and stop with the samples the
 * run gives it (shave), and streams them on c203; the base streams the samples the run logged
 * (logBase). State changes are notified on c204 once the phone subscribed to it.
 * It also offers the update service (87d6f900: f901 status, f902 commands) and takes a firmware
 * in the form UpdateController writes: asked for the info node (the .pup header, form said in
 * stubs/app/.../pupstream-nvx.c), then for each node of it, then it boots on the new version.
 */
package com.lanvalio.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvalio.ble.core.BleManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class ShaverStandIn {

    public static final UUID SHAVER_UUID = UUID.fromString("b212c200-f017-4121-a3ef-22fd884aaa0b");
    public static final UUID BASE_UUID = UUID.fromString("b212c2fe-f017-4121-a3ef-22fd884aaa0b");
    static final UUID CMD_SERVICE = SHAVER_UUID;
    static final UUID CMD = UUID.fromString("b212c201-f017-4121-a3ef-22fd884aaa0b");
    static final UUID CMD_STATUS = UUID.fromString("b212c202-f017-4121-a3ef-22fd884aaa0b");
    static final UUID STREAM = UUID.fromString("b212c203-f017-4121-a3ef-22fd884aaa0b");
    static final UUID STATE = UUID.fromString("b212c204-f017-4121-a3ef-22fd884aaa0b");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID UPDATE_SERVICE = UUID.fromString("87d6f900-4b2d-4c09-85bc-e67b451d67f8");
    static final UUID UPDATE_STATUS = UUID.fromString("87d6f901-4b2d-4c09-85bc-e67b451d67f8");
    static final UUID UPDATE_CMD = UUID.fromString("87d6f902-4b2d-4c09-85bc-e67b451d67f8");

    static final int STATUS_OK = 0x00, STATUS_CMD_UNKNOWN = 0x02;
    static final int STATUS_BAD_PARAM = 0x01;

    public final BluetoothDevice device;
    public final UUID advertised;
    public int rssi;
    /** False: it neither advertises nor answers a connection. */
    public boolean inRange = true;
    /** False: it advertises but lets a connection request go unanswered. */
    public boolean acceptsConnection = true;
    /** True: it turns a connection down with an error status (133), as a device out of reach. */
    public boolean refusesConnection = false;
    /** True: it drops the connection when the next command (c201 or f902) comes, instead of answering it. */
    public boolean dropOnCommand = false;

    /** The shaver's recorded sessions, oldest first, and its sensors' settings. */
    public final List<Recording> recordings = new ArrayList<>();
    public int accFreq = 100, accRange = 4, magFreq = 20, magRange = 8;
    /** Magnetometer X/Y/Z read at the calibration's min and max positions. */
    public short[] magMin = new short[3], magMax = new short[3];
    /** The base's log: samples of 4 bytes, one each intervalS from baseStartS. */
    public long baseStartS = 0;
    public int baseIntervalS = 60;
    public byte[] baseLog = new byte[0];
    private byte[] mPendingStream = null;

    // The device's own state, as set by the commands
    public final List<byte[]> commands = new ArrayList<>();
    public long clockSetS = -1;
    public int ledMask = -1, blinkPattern = -1, blinkDurationS = -1;
    public int state = 0, sessions = 0;
    /** Its firmware: id, version, and the nodes (path, bytes) of the last update it took. */
    public int firmwareId = 0x1A;
    public String version = "1.0.0";
    public final Map<String, byte[]> firmware = new HashMap<>();
    /** Null: ready, on its firmware. */
    private byte[] mUpdateStatus;
    private ByteBuffer mUpdateInfo;
    private final ByteArrayOutputStream mUpdateData = new ByteArrayOutputStream();
    private int mUpdateNode = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Link> mLinks = new ArrayList<>();

    public static ShaverStandIn shaver(String address, int rssi) {
        return new ShaverStandIn(address, SHAVER_UUID, rssi);
    }

    public static ShaverStandIn base(String address, int rssi) {
        return new ShaverStandIn(address, BASE_UUID, rssi);
    }

    ShaverStandIn(String address, UUID advertised, int rssi) {
        this.device = ShadowBluetoothDevice.newInstance(address);
        this.advertised = advertised;
        this.rssi = rssi;
        shadowOf(device).setName(advertised.equals(BASE_UUID) ? "Base" : "Shaver");
        shadowOf(device).setGattConnectionInterceptor(gatt -> mLinks.add(new Link(gatt)));
        mHandler.post(this::advertise);
    }

    /**
     * A phone with Bluetooth LE on, before BleManager is first used. A process has one adapter,
     * which BleManager keeps in a static field; Robolectric makes a new one per test, so the
     * first one is made the default adapter again.
     */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(BleManager.class, "mBTAdapter");
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        shadowOf(adapter).setEnabled(true);
    }

    /** Runs the main looper for ms of its clock, in steps that let the other loopers answer. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The device ends every connection, as when it goes out of reach. */
    public void dropConnections() {
        for (Link link : new ArrayList<>(mLinks)) {
            setSystemConnected(false);
            shadowOf(link.gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Sends a 250 ms advertisement to every scan whose filters let it through. */
    private void advertise() {
        mHandler.postDelayed(this::advertise, 250);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!inRange || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(advertised.getLeastSignificantBits()).putLong(advertised.getMostSignificantBits()).array();
        byte[] record = new byte[21];
        record[0] = 0x02; record[1] = 0x01; record[2] = 0x06;
        record[3] = 0x11; record[4] = 0x07;
        System.arraycopy(uuid, 0, record, 5, 16);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) match |= filter.matches(result);
            if (match && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            } else if (match && scan.pendingIntent() != null) {
                Intent found = new Intent().putParcelableArrayListExtra(
                        BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result)));
                try {
                    scan.pendingIntent().send(org.robolectric.RuntimeEnvironment.getApplication(), 0, found);
                } catch (PendingIntent.CanceledException ignored) {
                    // the scan was stopped
                }
            }
        }
    }

    private void setSystemConnected(boolean connected) {
        List<?> entries = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        entries.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (connected) {
            Context context = org.robolectric.RuntimeEnvironment.getApplication();
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    /** One recorded session: start and stop (ms) and its sensors' raw samples. */
    public static final class Recording {
        public long startMs, stopMs = -1;
        public byte[] acc = new byte[0], mag = new byte[0];
    }

    /** Sets the state (c204: [sessions, state]) and notifies the links that subscribed to it. */
    public void setState(int newState) {
        state = newState;
        sessions = recordings.size();
        for (Link link : new ArrayList<>(mLinks)) link.sendState();
    }

    /** The person holds the blades still (waiting min), then pressed (waiting max), at this X/Y/Z. */
    public void calibrationStep(int x, int y, int z) {
        short[] xyz = {(short) x, (short) y, (short) z};
        if (state == 3) {
            magMin = xyz;
            setState(4);
        } else if (state == 4) {
            magMax = xyz;
            setState(0);
        }
    }

    /** Sensor samples taken while shaving (acc 6 B, mag 12 B each); kept only while recording. */
    public void shave(byte[] acc, byte[] mag) {
        if (state != 1) return;
        Recording r = recordings.get(recordings.size() - 1);
        r.acc = concat(r.acc, acc);
        r.mag = concat(r.mag, mag);
    }

    /** The base logs samples (4 B each) taken every intervalS from startS. */
    public void logBase(long startS, int intervalS, byte[] samples) {
        baseStartS = startS;
        baseIntervalS = intervalS;
        baseLog = samples;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Commands of calibration, recording and collection; null for one it does not know. */
    private byte[] onSessionCommand(byte[] frame, Map<Integer, byte[]> tlv) {
        int cmd = frame[0] & 0x3F;
        switch (cmd) {
            case 0x0B: // calibration start/stop
                if (le(tlv.get(0x06)) == 1 && state == 0) setState(3);
                else if (le(tlv.get(0x06)) == 0 && (state == 3 || state == 4)) setState(0);
                return new byte[]{frame[0], STATUS_OK};
            case 0x06: // recording start/stop
                if (le(tlv.get(0x06)) == 1 && state == 0) {
                    Recording r = new Recording();
                    r.startMs = System.currentTimeMillis();
                    recordings.add(r);
                    setState(1);
                } else if (le(tlv.get(0x06)) == 0 && state == 1) {
                    recordings.get(recordings.size() - 1).stopMs = System.currentTimeMillis();
                    setState(0);
                }
                return new byte[]{frame[0], STATUS_OK};
            case 0x05: // sessions reset: the memory is erased, busy meanwhile
                recordings.clear();
                setState(5);
                mHandler.postDelayed(() -> setState(0), 1000);
                return new byte[]{frame[0], STATUS_OK};
            case 0x02: // sessions count
                return new byte[]{frame[0], STATUS_OK, 0x01, 0x01, (byte) recordings.size()};
            case 0x03: { // session info
                int id = (int) le(tlv.get(0x02));
                if (id < 0 || id >= recordings.size()) return new byte[]{frame[0], STATUS_BAD_PARAM};
                Recording r = recordings.get(id);
                ByteBuffer b = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN)
                        .put(frame[0]).put((byte) STATUS_OK).put((byte) 0x05).put((byte) 42)
                        .putLong(r.startMs).putLong(r.stopMs)
                        .putShort((short) accFreq).put((byte) accRange).putInt(r.acc.length / 6)
                        .putShort((short) magFreq).put((byte) magRange).putInt(r.mag.length / 12);
                for (short v : magMin) b.putShort(v);
                for (short v : magMax) b.putShort(v);
                return b.array();
            }
            case 0x04: { // session sensor data: streamed once the phone subscribes to c203
                int id = (int) le(tlv.get(0x02));
                if (id < 0 || id >= recordings.size()) return new byte[]{frame[0], STATUS_BAD_PARAM};
                mPendingStream = le(tlv.get(0x03)) == 1 ? recordings.get(id).acc : recordings.get(id).mag;
                return new byte[]{frame[0], STATUS_OK};
            }
            case 0x09: { // base data info from a time (s): the samples taken since
                long from = le(tlv.get(0x04));
                int skip = (int) Math.max(0, (from - baseStartS + baseIntervalS - 1) / baseIntervalS);
                int count = Math.max(0, baseLog.length / 4 - skip);
                mPendingStream = Arrays.copyOfRange(baseLog, Math.min(baseLog.length, skip * 4), baseLog.length);
                return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                        .put(frame[0]).put((byte) STATUS_OK)
                        .put((byte) 0x04).put((byte) 4).putInt((int) (baseStartS + (long) skip * baseIntervalS))
                        .put((byte) 0x08).put((byte) 4).putInt(count)
                        .put((byte) 0x09).put((byte) 4).putInt(baseIntervalS).array();
            }
            default:
                return null;
        }
    }

    /**
     * Handles one frame written to c201: byte 0 = 0xC0 | command, then TLVs (type, length,
     * value; integers little-endian). Returns the reply left in c202, or null to drop the link.
     */
    byte[] onCommand(byte[] frame) {
        commands.add(frame);
        if (dropOnCommand) return null;
        int cmd = frame[0] & 0x3F;
        Map<Integer, byte[]> tlv = new HashMap<>();
        for (int i = 1; i + 2 <= frame.length; i += 2 + (frame[i + 1] & 0xFF)) {
            tlv.put(frame[i] & 0xFF, Arrays.copyOfRange(frame, i + 2, Math.min(frame.length, i + 2 + (frame[i + 1] & 0xFF))));
        }
        switch (cmd) {
            case 0x01: // time set
                clockSetS = le(tlv.get(0x04));
                return new byte[]{frame[0], STATUS_OK};
            case 0x0A: // blink
                ledMask = (int) le(tlv.get(0x0A));
                blinkPattern = (int) le(tlv.get(0x0B));
                blinkDurationS = (int) le(tlv.get(0x0C));
                return new byte[]{frame[0], STATUS_OK};
            default:
                byte[] reply = onSessionCommand(frame, tlv);
                return reply != null ? reply : new byte[]{frame[0], STATUS_CMD_UNKNOWN};
        }
    }

    /** A status of the FirmwareStatusCore1 form: status, reason, firmware id, version. */
    byte[] status(int status, int reason) {
        return ByteBuffer.allocate(134).order(ByteOrder.LITTLE_ENDIAN).put((byte) status).put((byte) reason)
                .putInt(firmwareId).put(version.getBytes(StandardCharsets.UTF_8)).array();
    }

    private void setUpdateStatus(byte[] status) {
        mUpdateStatus = status;
        for (Link link : new ArrayList<>(mLinks)) {
            link.update.setValue(status);
            link.app.onCharacteristicChanged(link.gatt, link.update);
        }
    }

    /** Asks for node i of the info received (status 3: id, path, sent, offset, size, flags 0). */
    private void requestNode(int i) {
        mUpdateNode = i;
        mUpdateData.reset();
        byte[] path = Arrays.copyOfRange(mUpdateInfo.array(), 44 + 36 * i, 44 + 36 * i + 32);
        setUpdateStatus(ByteBuffer.allocate(146).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3)
                .putInt(firmwareId).put(path).put(new byte[128 - 32]).putInt(0).putInt(0)
                .putInt(mUpdateInfo.getInt(44 + 36 * i + 32)).put((byte) 0).array());
    }

    private static String text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8).replace("\0", "");
    }

    /** Handles one chunk written to f902: [cmd][index u16][count u16][payload]. */
    void onUpdateCommand(byte[] chunk) {
        if (dropOnCommand) {
            dropConnections();
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = in.get(0), index = in.getShort(1), count = in.getShort(3);
        boolean last = index == count - 1;
        switch (cmd) {
            case 0x01: // update: in update mode, asks for the info node
                mUpdateData.reset();
                setUpdateStatus(status(1, 0));
                setUpdateStatus(status(2, 0));
                break;
            case 0x02: // info node
                mUpdateData.write(chunk, 5, chunk.length - 5);
                if (!last) break;
                mUpdateInfo = ByteBuffer.wrap(mUpdateData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                boolean valid = mUpdateInfo.capacity() >= 44 && text(mUpdateInfo.array(), 0, 4).equals("PUP1")
                        && mUpdateInfo.getInt(4) == firmwareId && mUpdateInfo.getInt(40) > 0;
                if (valid) requestNode(0); else setUpdateStatus(status(5, 2));
                break;
            case 0x03: // node data
                mUpdateData.write(chunk, 5, chunk.length - 5);
                if (!last) break;
                byte[] info = mUpdateInfo.array();
                firmware.put(text(info, 44 + 36 * mUpdateNode, 32), mUpdateData.toByteArray());
                if (mUpdateData.size() != mUpdateInfo.getInt(44 + 36 * mUpdateNode + 32)) {
                    setUpdateStatus(status(5, 4));
                } else if (mUpdateNode + 1 < mUpdateInfo.getInt(40)) {
                    requestNode(mUpdateNode + 1);
                } else {
                    setUpdateStatus(status(6, 0));
                    setUpdateStatus(status(7, 0));
                    setUpdateStatus(status(8, 0));
                    // it restarts on the new firmware
                    mHandler.postDelayed(() -> {
                        version = text(info, 8, 32);
                        mUpdateStatus = null;
                        dropConnections();
                    }, 200);
                }
                break;
            default:
                setUpdateStatus(status(5, 1));
        }
    }

    private static long le(byte[] value) {
        if (value == null) return -1;
        long v = 0;
        for (int i = value.length - 1; i >= 0; i--) v = (v << 8) | (value[i] & 0xFF);
        return v;
    }

    /** One GATT connection: it stands between the phone's callback and the shadowed BluetoothGatt. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic status, state, update;

        boolean stateSubscribed = false;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE));
            service.addCharacteristic(status = characteristic(CMD_STATUS, BluetoothGattCharacteristic.PROPERTY_READ));
            service.addCharacteristic(characteristic(STREAM, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            service.addCharacteristic(state = characteristic(STATE,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            state.setValue(new byte[]{(byte) sessions, (byte) ShaverStandIn.this.state});
            shadowOf(gatt).addDiscoverableService(service);
            BluetoothGattService updates = new BluetoothGattService(UPDATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            updates.addCharacteristic(characteristic(UPDATE_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE));
            updates.addCharacteristic(update = characteristic(UPDATE_STATUS,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            update.setValue(mUpdateStatus != null ? mUpdateStatus : status(0, 0));
            shadowOf(gatt).addDiscoverableService(updates);
            mHandler.postDelayed(() -> {
                if (!inRange || !acceptsConnection) return;
                if (refusesConnection) {
                    app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                setSystemConnected(true);
                shadowOf(gatt).notifyConnection(device.getAddress());
            }, 100);
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
            return c;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setSystemConnected(false);
                mLinks.remove(this);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(CMD)) {
                byte[] reply = onCommand(c.getValue().clone());
                if (reply == null) {
                    mHandler.post(ShaverStandIn.this::dropConnections);
                    return;
                }
                this.status.setValue(reply);
            }
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(UPDATE_CMD)) {
                byte[] chunk = c.getValue().clone();
                mHandler.post(() -> onUpdateCommand(chunk));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            onSubscribe(d.getCharacteristic(), !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        }

        /** A subscription to c204 hears the state at once; one to c203 starts the stream asked for. */
        private void onSubscribe(BluetoothGattCharacteristic c, boolean on) {
            if (c.getUuid().equals(STATE)) {
                stateSubscribed = on;
                if (on) mHandler.post(this::sendState);
            } else if (c.getUuid().equals(STREAM) && on && mPendingStream != null) {
                byte[] data = mPendingStream;
                mPendingStream = null;
                // Whole samples of any sensor (4, 6 and 12 bytes) within the MTU; an empty one ends it
                for (int i = 0; i < data.length; i += 168) {
                    postValue(c, Arrays.copyOfRange(data, i, Math.min(data.length, i + 168)));
                }
                postValue(c, new byte[0]);
            }
        }

        private void postValue(BluetoothGattCharacteristic c, byte[] value) {
            mHandler.post(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }

        void sendState() {
            state.setValue(new byte[]{(byte) sessions, (byte) ShaverStandIn.this.state});
            if (stateSubscribed) app.onCharacteristicChanged(gatt, state);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, ShaverStandIn.this.rssi, status);
        }
    }
}
