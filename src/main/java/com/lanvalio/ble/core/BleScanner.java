/*
 * Turns scan start and stop requests from any thread into Android BLE scans run on this handler's
 * looper, and forwards matching discoveries to a dispatcher. The synchronized post methods update
 * the shared request list and enqueue messages. handleMessage then stops the system scan and
 * restarts it with filters and a delivery mode recomputed from the recorded requests. Callback
 * results, and passive batches handed to postPassiveScanResults, both become result messages that
 * are checked against the requests before dispatch. A scan failure drops queued messages and all
 * requests, and its flag refuses new starts until the looper has handled it.
 */
package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.annotation.CheckResult;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.lanvalio.appkit.core.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BLE scanner abstraction
 */
class BleScanner extends Handler {

    private static final String DTAG = "BleScanner";

    private static final int MSG_SCAN_START = 0;
    private static final int MSG_SCAN_STOP = (MSG_SCAN_START + 1);


    private static final int MSG_SCAN_RESULT = '2';


    private static final int MSG_SCAN_FAILED = (MSG_SCAN_RESULT + 1);

    /**
     * Sorts scanned results by relative signal strength descending
     */
    private final static Comparator<ScanResult> SCAN_RESULT_COMPARATOR = (lhs, rhs) -> Integer.compare(rhs.getRssi(), lhs.getRssi());

    // current count of null scan results
    private int nullResults = 0;


    /**
     * List of current Active Scan Requests
     */
    private final List<BleScanRequest> mRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Live view over mRequests, so each query sees the current contents. Iterating it must hold
     * the mRequests lock, which is why each query through it below is wrapped in synchronized
     * (mRequests).
     */
    private final FluentIterable<BleScanRequest> mRequestsFluent = FluentIterable.from(mRequests);

    /**
     * Flag if the scanner is handling a failure
     */
    private final AtomicBoolean handlingScanFailed = new AtomicBoolean(false);

    /**
     * Bluetooth adapter instance
     */
    private final BluetoothAdapter mAdapter;

    /**
     * Bluetooth Scanner instance
     */
    private BluetoothLeScanner mScanner;

    /**
     * Current scan settings, obtained from build
     */
    private final ScanSettings mScanSettings;

    /**
     * Intent used to invoke the broadcast receiver (passive scanning)
     */
    private final PendingIntent pendingIntent;

    /**
     * Result dispatcher
     */
    private final BleScanResultDispatcher mDispatcher;

    // helper
    private final String mToStringHelper;

    /**
     * Scan filter support
     */
    private final boolean hasWorkingScanFiltering;

    /**
     * Scanner callback
     */
    private final ScanCallback mScannerCB = new ScanCallback() {

        // A missing scan record becomes an empty array, so parsing sees no structures instead of
        // null.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            byte[] record = ((scanRecord != null) ? scanRecord.getBytes() : new byte[0]);
            postScanResult(result.getDevice(), record, result.getRssi());
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onBatchScanResults(List<ScanResult> results) {
            // Null batches are only counted. cnt takes the value before the increment, so the
            // warning fires on null batches with cnt 0, 100, 200 and so on.
            if (results == null) {
                int cnt = (nullResults++);
                if (cnt % 100 == 0) {
                    Log.w(DTAG, "Received null results cnt: " + cnt);
                }
                return;
            }
            // The comparator puts the strongest signal first, e.g. rssi -45 before -80, so each
            // batch reaches the looper in that order.
            Iterable<ScanResult> scanResults = FluentIterable.from(results).toSortedList(SCAN_RESULT_COMPARATOR);
            for (ScanResult result : scanResults) {
                ScanRecord scanRecord = result.getScanRecord();
                byte[] record = ((scanRecord != null) ? scanRecord.getBytes() : new byte[0]);
                postScanResult(result.getDevice(), record, result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int i) {
            // Only the first failure passes until onScanFailed resets the flag, so a burst of
            // failures from the callback or the pending intent yields one failure message.
            if (handlingScanFailed.compareAndSet(false, true)) {
                String reason = scanFailedReason(i);
                Log.e(DTAG, "Scan Failed: " + reason + " - " + BleScanner.this);
                postScanFailed();
            }
        }

        private String scanFailedReason(int i) {
            switch (i) {
                case SCAN_FAILED_ALREADY_STARTED:
                    return "SCAN_FAILED_ALREADY_STARTED";
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    return "SCAN_FAILED_FEATURE_UNSUPPORTED";
                case SCAN_FAILED_INTERNAL_ERROR:
                    return "SCAN_FAILED_INTERNAL_ERROR";
                default:
                    return "SCAN_FAILED_UNKNOWN(" + i + ")";
            }
        }

    };

    /**
     * Every on-handler and the scanner calls it makes run on the given looper. The scanner is
     * unavailable while the adapter is off, so it is looked up here and again lazily when null.
     */
    BleScanner(Context context, Looper looper, BluetoothAdapter adapter, BleScanResultDispatcher dispatcher,
               boolean hasWorkingScanFiltering) {

        super(looper);

        mToStringHelper = MoreObjects.toStringHelper(DTAG)
                .add("this", Integer.toHexString(hashCode()))
                .toString();

        mAdapter = adapter;
        mScanner = getScanner(mAdapter);

        // build with low latency mode, results reported immediately
        mScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .build();

        mDispatcher = dispatcher;

        // build the intent to receive asynchronous scan result callbacks
        Intent intent = new Intent(context, BleScanResultReceiver.class);
        // same as broadcast receiver...
        intent.setAction(context.getString(R.string.BLE_CORE_SCAN_RESULT_ACTION));
        // The same pending intent both starts and stops passive scans. From API level S on, the
        // mutable flag is added, because that level requires a mutability flag.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        this.hasWorkingScanFiltering = hasWorkingScanFiltering;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SCAN_START:
                onStartScan((BleScanRequest) msg.obj);
                break;
            case MSG_SCAN_STOP:
                onStopScan((BleScanRequest) msg.obj);
                break;
            case MSG_SCAN_RESULT:
                onScanResult((BleScanResult) msg.obj);
                break;
            case MSG_SCAN_FAILED:
                onScanFailed();
                break;
        }
    }

    /**
     * Post a passive scan result
     */
    synchronized void postPassiveScanResults(List<ScanResult> results) {
        // Sends a passive batch down the same path as active batches, so it is sorted and posted
        // to the looper the same way.
        mScannerCB.onBatchScanResults(results);
    }

    /**
     * Post a passive scan failed
     */
    synchronized void postPassiveScanFailed(int i) {
        // Passive failures share the single-failure guard this way.
        mScannerCB.onScanFailed(i);
    }

    /**
     * Post a request to start a new Scan
     */
    synchronized boolean postStartScan(BleScanRequest req) {
        // During a pending failure, a start is refused because onScanFailed is about to clear the
        // request list.
        if (handlingScanFailed.get()) {
            Log.i(DTAG, "Handling Failure, unable to record " + req);
            return false;
        }
        // A request whose ID is already recorded returns true without posting a second start.
        synchronized (mRequests) {
            KnownRequestFilter filter = new KnownRequestFilter(req);
            if (mRequestsFluent.firstMatch(filter).isPresent()) {
                Log.w(DTAG, "Already recorded " + req);
                return true;
            }
        }
        // Recorded before the message is sent, so onStartScan's filter and client queries already
        // include it.
        mRequests.add(req);
        sendMessage(obtainMessage(MSG_SCAN_START, req));
        return true;
    }

    /**
     * A start restarts the whole system scan rather than adding to it: the current scan is stopped
     * and a new one covers all running requests.
     */
    private void onStartScan(BleScanRequest req) {
        Log.i(DTAG, "Starting scan for " + req);

        if (mScanner == null) {
            mScanner = getScanner(mAdapter);
        }

        if (mScanner == null) {
            Log.w(DTAG, "Failed to start scan - Adapter: " + mAdapter);
            return;
        }

        // clear existing scans
        stopScan();

        // Must precede buildScanFilters, which collects only running requests; otherwise this
        // request's UUIDs would be missing from the filters.
        req.setRunning();

        // If any recorded request wants pending-intent delivery, the whole scan runs passively.
        boolean usePassiveScan = usePassiveScan();

        List<ScanFilter> filters = null;
        // Without working platform filtering, null filters are passed and matching happens only in
        // onScanResult.
        if (hasWorkingScanFiltering) {
            filters = buildScanFilters();
        }
        // Clients are used only for logging. When filtering works but yields no filter, e.g. no
        // running request carries a UUID, the start is skipped and the scan stays stopped.
        List<String> clients = getClients();

        // start the new scan
        if (!hasWorkingScanFiltering || ((filters != null) && !filters.isEmpty())) {
            Log.i(DTAG, "New " + (usePassiveScan ? "Passive" : "Active") + " scan");
            Log.i(DTAG, "New Scan Requests: " + clients);
            Log.i(DTAG, "New Scan Filters : " + filters);

            if (usePassiveScan) {
                // Status 0 is logged as OK and anything else as NOK; nothing else reacts to it.
                int status = mScanner.startScan(filters, mScanSettings, pendingIntent);
                Log.i(DTAG, "New Scan Result  : " + ((status == 0) ? "OK" : "NOK"));
            } else {
                mScanner.startScan(filters, mScanSettings, mScannerCB);
            }
        } else {
            Log.i(DTAG, "No more request, skipping scan start...");
            return;
        }
    }

    /**
     * Post a stop scan request
     */
    synchronized boolean postStopScan(BleScanRequest req) {
        // An unknown request is still set idle and gets false, with no message posted.
        synchronized (mRequests) {
            KnownRequestFilter filter = new KnownRequestFilter(req);
            if (!mRequestsFluent.firstMatch(filter).isPresent()) {
                req.setIdle();
                return false;
            }
        }

        // yank before posting...need to stop ASAP
        mRequests.remove(req);
        // Removed and idled on the caller's thread, so isScanning and later filter builds drop it
        // at once, before the looper stops the scan.
        req.setIdle();

        // while a scan failure is being handled, no stop message is posted
        if (handlingScanFailed.get()) {
            return true;
        }

        Message m = obtainMessage(MSG_SCAN_STOP, req);
        sendMessage(m);
        return true;
    }

    @SuppressLint("MissingPermission")
    private void onStopScan(BleScanRequest req) {
        Log.i(DTAG, "Stopping BLE scan for " + req);

        req.setIdle();

        if (mScanner == null) {
            mScanner = getScanner(mAdapter);
        }

        if (mScanner == null) {
            Log.w(DTAG, "Failed to stop scan - Adapter: " + mAdapter);
            return;
        }

        if (!stopScan()) {
            return;
        }

        // if there are no more requests, don't continue
        if (mRequests.isEmpty()) {
            Log.i(DTAG, "Stopped all scans...");
            return;
        }

        List<ScanFilter> filters = null;
        if (hasWorkingScanFiltering) {
            filters = buildScanFilters();
        }
        List<String> clients = getClients();
        boolean usePassiveScan = usePassiveScan();

        // restart the scan with updated request list
        Log.i(DTAG, "Continue " + (usePassiveScan ? "Passive" : "Active") + " scan");
        Log.i(DTAG, "Continue scan Requests: " + clients);
        Log.i(DTAG, "Continue Scan Filters : " + filters);

        if (usePassiveScan) {
            int status = mScanner.startScan(filters, mScanSettings, pendingIntent);
            Log.i(DTAG, "Continue Scan Result  : " + ((status == 0) ? "OK" : "NOK"));
        } else {
            mScanner.startScan(filters, mScanSettings, mScannerCB);
        }

    }

    /**
     * Counts only requests marked running. postStopScan idles a request immediately, so this can
     * turn false before the system scan stops.
     */
    boolean isScanning() {
        synchronized (mRequests) {
            return mRequestsFluent.anyMatch(BleScanRequest.RunningFilter);
        }
    }

    private void postScanResult(BluetoothDevice device, byte[] record, int rssi) {
        sendMessage(obtainMessage(MSG_SCAN_RESULT,
            new BleScanResult(device, record, rssi)));
    }

    /**
     * The record is parsed into type-to-hex-string pairs. The UUID string comes from the complete
     * 128-bit list, formatted 8-4-4-4-12, or else from the 32-bit list with the base suffix
     * appended.
     */
    private void onScanResult(BleScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        byte[] record = result.getRecord();

        // nothing to deliver without pending requests or a device
        if (mRequests.isEmpty() || (device == null)) {
            return;
        }

        SparseArray<String> scanData = BleUtils.ParseRecord(record);

        String uuid = BleUtils.getServiceUUID(scanData);
        if (uuid == null) {
            return;
        }

        boolean matched;
        // need to filter..if we continue to receive results after stop
        // we should be smart...only deliver valid results for valid requests
        MatchingUuidRssiFilter filter = new MatchingUuidRssiFilter(uuid, rssi);
        synchronized (mRequests) {
            matched = mRequestsFluent.anyMatch(filter);
        }

        // no request matches the UUID and RSSI conditions
        if (!matched) {

            List<String> clients = getClients();

            String name = BleUtils.devicePrettyName(device);
            Log.i(DTAG, "!Skip discovered - " + name + " - rssi: " + rssi + " - Clients: " + clients);
            return;
        }

        // One dispatch per matching advertisement, however many requests matched.
        mDispatcher.postDeviceDiscovered(device, uuid, rssi);
    }

    /**
     * Clears all pending start, stop and result messages first, so none of them runs after the
     * failure.
     */
    private void postScanFailed() {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(MSG_SCAN_FAILED);
    }

    /**
     * The flag is cleared last, so starts posted meanwhile are refused rather than recorded into a
     * list that is being cleared.
     */
    private void onScanFailed() {
        Log.i(DTAG, "Handling scan failure...");

        stopScan();

        mRequests.clear();

        mDispatcher.postScanFailed();

        handlingScanFailed.set(false);
    }

    /**
     * Builds one service-UUID filter per UUID of each running request. The set drops duplicates,
     * so requests with {A} and {A, B} give two filters, in first-seen order.
     */
    private List<ScanFilter> buildScanFilters() {

        List<BleScanRequest> requests;
        synchronized (mRequests) {
            requests = mRequestsFluent.filter(BleScanRequest.RunningFilter).toList();
        }

        ImmutableSet.Builder<ScanFilter> builder = ImmutableSet.builder();

        for (BleScanRequest request : requests) {
            Iterable<UUID> uuids = request.getUUIDS();
            for (UUID uuid : uuids) {
                ParcelUuid parcelUUID = new ParcelUuid(uuid);
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUUID).build();
                builder.add(filter);
            }
        }
        ImmutableSet<ScanFilter> filters = builder.build();
        return filters.asList();
    }

    private List<String> getClients() {
        synchronized (mRequests) {
            return mRequestsFluent.transform(BleScanRequest.OwnerTransform).toList();
        }
    }

    /**
     * Get a handle to the system scanner instance
     */
    private static BluetoothLeScanner getScanner(BluetoothAdapter adapter) {
        // Returns null when the adapter is absent or off; callers retry on their next start or
        // stop.
        boolean enabled = ((adapter != null) && adapter.isEnabled());
        return (enabled ? adapter.getBluetoothLeScanner() : null);
    }

    /**
     * If passive scanning should be used or not
     */
    private boolean usePassiveScan() {
        synchronized (mRequests) {
            return mRequestsFluent.anyMatch(BleScanRequest.ForPendingIntentFilter);
        }
    }

    /**
     * Stop current scan program
     */
    @CheckResult
    private boolean stopScan() {
        // Both stop calls are tried, even if the first throws, because the running scan may use
        // either delivery mode. The result is true only if neither call threw.
        boolean successPassive;
        try {
            mScanner.stopScan(pendingIntent);
            successPassive = true;
        } catch (Throwable e) {
            Log.e(DTAG, "Exception while stopping scan pending intent", e);
            successPassive = false;
        }

        boolean successActive;
        try {
            mScanner.stopScan(mScannerCB);
            successActive = true;
        } catch (Throwable e) {
            Log.e(DTAG, "Exception while stopping scan", e);
            successActive = false;
        }
        return (successPassive && successActive);
    }

    @Override
    public String toString() {
        return mToStringHelper;
    }

    /**
     * A request matches only when it lists the advertised UUID and accepts the rssi; a null entry
     * never matches.
     */
    private static class MatchingUuidRssiFilter implements Predicate<BleScanRequest> {

        private final int rssi;
        private final String uuid;

        MatchingUuidRssiFilter(String uuid, int rssi) {
            this.rssi = rssi;
            this.uuid = uuid;
        }

        @Override
        public boolean apply(BleScanRequest input) {
            if (input == null) {
                return false;
            }

            return (input.containsUuid(uuid) && input.containsRssi(rssi));
        }
    }

    /**
     * Compares requests by ID, not by identity, so another instance with the same ID counts as
     * already recorded.
     */
    static private class KnownRequestFilter implements Predicate<BleScanRequest> {

        final BleScanRequest mScanData;

        KnownRequestFilter(BleScanRequest data) {
            mScanData = data;
        }

        @Override
        public boolean apply(BleScanRequest input) {
            if ((input == null) || (mScanData == null)) {
                return false;
            }
            return input.getRequestID().equals(mScanData.getRequestID());
        }
    }

    static private class BleScanResult {

        private final BluetoothDevice mDevice;

        private final byte[] mRecord;

        private final int mRssi;

        BleScanResult(BluetoothDevice device, byte[] record, int rssi) {
            mRssi = rssi;
            mRecord = record;
            mDevice = device;
        }

        BluetoothDevice getDevice() {
            return mDevice;
        }

        byte[] getRecord() {
            return mRecord;
        }

        int getRssi() {
            return mRssi;
        }
    }

}
