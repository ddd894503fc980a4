/*
 * Saves a BLE device controller's discovery settings (owner, discovery RSSI, service UUIDs,
 * addresses) in a PersistableBundle and rebuilds an equal controller from it, so a periodic job
 * can run without the original objects. setController writes the settings through save, and
 * restore reads them back into a new BleDeviceController. Subclasses supply the lifecycle
 * callbacks and can keep their own values in the same bundle through the put/get helpers.
 * BleBackgroundService calls setJobParams, setContext, setBundle and then restore, and setContext
 * must come before restore because restore passes mContext on.
 */
package com.lanvalio.ble.core;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The Background Controller provide some "limited" flexibility in order to
 * address the needs of periodic Background Scanning in BLE "auto connect"
 * environment using {@link BleDeviceController}s.
 */

@SuppressWarnings({"SameParameterValue", "unused"})
public abstract class BleBackgroundController {

    // Keys for the four values save writes; subclass keys given to putString, putInt and the
    // others share this bundle, so they must differ from these.
    private static final String BACKGROUND_CONTROLLER_UUIDS_KEY       = "com.lanvalio.ble.core.scan.background.controller.uuids";
    private static final String BACKGROUND_CONTROLLER_ADDRESSES_KEY   = "com.lanvalio.ble.core.scan.background.controller.addresses";
    private static final String BACKGROUND_CONTROLLER_RSSI_KEY        = "com.lanvalio.ble.core.scan.background.controller.rssi";
    private static final String BACKGROUND_CONTROLLER_OWNER_KEY       = "com.lanvalio.ble.core.scan.background.controller.owner";

    // Null until setContext is called; restore hands it to the new BleDeviceController.
    private Context mContext = null;
    private BleDeviceController mController = null;

    // Set together with mJobParameters by setJobParams; finished does nothing while either is
    // null.
    private JobService mJobService = null;

    private JobParameters mJobParameters = null;

    // Need to be initialized at creation
    private PersistableBundle mBundle = new PersistableBundle();

    // Keeps the application context rather than the one passed in, and fails with a
    // NullPointerException if context is null.
    synchronized BleBackgroundController setContext(Context context) {
        mContext = context.getApplicationContext();
        return this;
    }

    // Also snapshots the controller's settings into the current bundle, so a later setBundle call
    // replaces the bundle and drops them.
    synchronized BleBackgroundController setController(BleDeviceController controller) {
        mController = controller;
        save(controller);
        return this;
    }

    // Missing keys fall back: RSSI becomes 0, the arrays become empty lists and owner becomes
    // null. An empty bundle therefore yields a controller with no UUIDs, no addresses and RSSI 0,
    // which replaces any existing mController.
    @SuppressWarnings("UnusedReturnValue")
    synchronized BleBackgroundController restore() {

        int rssi = mBundle.getInt(BACKGROUND_CONTROLLER_RSSI_KEY);
        String[] uuidArray = mBundle.getStringArray(BACKGROUND_CONTROLLER_UUIDS_KEY);
        // Guava's builder rejects null elements, so a stored array holding a null throws here.
        List<String> uuids = (uuidArray == null) ? ImmutableList.of() : ImmutableList.<String>builder().add(uuidArray).build();
        String[] addressArray = mBundle.getStringArray(BACKGROUND_CONTROLLER_ADDRESSES_KEY);
        List<String> addresses = (addressArray == null) ? ImmutableList.of() : ImmutableList.<String>builder().add(addressArray).build();
        String owner = mBundle.getString(BACKGROUND_CONTROLLER_OWNER_KEY);

        mController = new BleDeviceController(mContext, uuids, addresses).setOwner(owner).withDiscoverRssi(rssi);

        return this;
    }

    // Replaces the whole bundle, so values stored earlier through setController or the put helpers
    // are not carried over.
    final synchronized BleBackgroundController setBundle(PersistableBundle bundle) {
        mBundle = bundle;
        return this;
    }

    public final String getString(String key) {
        return mBundle.getString(key);
    }

    public final BleBackgroundController putString(String key, String value) {
        mBundle.putString(key, value);
        return this;
    }

    public final BleBackgroundController putStringList(String key, List<String> list) {
        // A null list stores a null array, which getStringList later reads back as an empty list.
        String[] array = (list == null) ? null : list.toArray(new String[0]);
        mBundle.putStringArray(key, array);
        return this;
    }

    public final List<String> getStringList(String key) {
        String[] array = mBundle.getStringArray(key);
        // Returns an immutable copy, so changing the result never touches the bundle.
        return (array == null) ? ImmutableList.of() : ImmutableList.<String>builder().add(array).build();
    }

    public final BleBackgroundController putInt(String key, int value) {
        mBundle.putInt(key, value);
        return this;
    }

    // Returns 0 when the key is absent; use the two-argument form to choose another default.
    public final int getInt(String key) {
        return mBundle.getInt(key);
    }

    public final int getInt(String key, int defValue) {
        return mBundle.getInt(key, defValue);
    }

    final synchronized BleBackgroundController setJobParams(JobService service, JobParameters params) {
        mJobService = service;
        mJobParameters = params;
        return this;
    }

    // Returns false before any controller has been set or restored.
    boolean isConnected(String address) {
        return (mController != null) && mController.isConnected(address);
    }

    // Technical callbacks

    public abstract boolean onStarting(Context context);

    // Its result is returned from the service's onStopJob, where true asks the job scheduler to
    // run the job again.
    public abstract boolean onStopping(Context context);

    /**
     * Background handling when BT adapter is not turned on.
     *
     * @param context application context.
     */

    public abstract void onStartedAdapterOff(Context context);


    /**
     * Called when a scheduled daemon is canceled.
     *
     * @param context The application context.
     */
    public abstract void onCancelled(Context context);


    // Needs mController to be non-null (set by setController or restore), otherwise it throws. The
    // service calls it only after onStarting has returned true.
    final void onStartConnecting(@SuppressWarnings("unused") Context context) {
        mController.openConnectionsPassively();
    }


    // The flag reaches JobService.jobFinished as its reschedule argument.
    public final BleBackgroundController finished(boolean success) {
        if ((mJobService != null) && (mJobParameters != null)) {
            mJobService.jobFinished(mJobParameters, success);
        }
        return this;
    }

    // Overwrites the four reserved keys. The controller's service and address lists must be
    // non-null because they are turned into arrays.
    private void save(BleDeviceController controller) {

        String owner = controller.getOwner();
        int rssi = controller.getDiscoverRssi();
        List<String> uuids = controller.getDiscoverServices();
        List<String> addresses = controller.getDiscoverAddresses();

        mBundle.putInt(BACKGROUND_CONTROLLER_RSSI_KEY, rssi);
        mBundle.putStringArray(BACKGROUND_CONTROLLER_UUIDS_KEY, uuids.toArray(new String[0]));
        mBundle.putStringArray(BACKGROUND_CONTROLLER_ADDRESSES_KEY, addresses.toArray(new String[0]));
        mBundle.putString(BACKGROUND_CONTROLLER_OWNER_KEY, owner);
    }

    // Returns the live bundle rather than a copy; BleBackgroundService.schedule nests it in the
    // job extras.
    final PersistableBundle getBundle() {
        return mBundle;
    }

    public final Context getContext() {
        return mContext;
    }

    // Null until setController or restore has run.
    public final BleDeviceController getController() {
        return mController;
    }
}
