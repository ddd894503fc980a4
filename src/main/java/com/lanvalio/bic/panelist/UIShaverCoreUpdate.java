/*
 * Drives a firmware update of a Bluetooth shaver through an UpdateController and shows each stage
 * on one screen, leaving device-specific details to an abstract subclass. onCreate builds the
 * controller from the subclass's settings, MAC address and update URL, and takes a ShavingSession
 * view model scoped to the host activity. onResume, once the permission view's request() reports
 * true, attaches the callback object and picks the first screen from Bluetooth, controller and
 * network state, starting a version check when nothing is under way. Controller callbacks then
 * rebind the help text, avatar and progress bar and record each stage in the session under the
 * device MAC. Delayed posts on the root view tell the subclass about available, ongoing, finished
 * or failed updates. The version and build last reported by the controller are kept in fields and
 * saved across recreation.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.model.ShaverUpdateState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.view.BlePermission;
import com.lanvalio.ble.bic.ShaverBleSettings;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleManager;
import com.lanvalio.ble.upuzz.UpdateController;
import com.lanvalio.ble.upuzz.UpdateControllerCB;

import javax.annotation.Nonnull;

public abstract class UIShaverCoreUpdate extends UIBase
{
    private static final String DTAG = "UISettingsTrackerUpdate";

    /**
     * Bundle keys for the reported version and build; onSaveInstanceState writes them only when a
     * non-empty version is known, and restoreSavedKeys reads them back.
     */
    private static final String SAVE_INSTANCE_VERSION_KEY = "com.lanvalio.bic.shaver.update.version";
    private static final String SAVE_INSTANCE_BUILD_KEY   = "com.lanvalio.bic.shaver.update.build";

    /**
     * Obtained from the activity's ViewModelProvider, so the update states recorded here, keyed by
     * MAC address, are shared with other components of the same activity.
     */
    private ShavingSession mSession                  = null;
    private BlePermission  mPermissionsController    = null;
    private UpdateController mShaverUpdateController = null;
    private NetworkController     mNetworkController = null;

    private View      mView               = null;
    private TextView  mTitle   = null;
    private ImageView mHelpAvatar          = null;
    private TextView  mHelpText            = null;
    private View      mUpdateProgressContainer  = null;
    private ImageView mUpdateProgress      = null;

    /**
     * Set by the onUpdateAvailable, onUpdate and onUpdateFailure callbacks and cleared by the
     * no-argument onUpdating callback; a null version is what lets onCreate and onViewCreated
     * restore saved values.
     */
    private String    mVersion    = null;
    private long      mBuild      = 0;
    /**
     * Count of consecutive failed downloads; it is reset before the check started from onResume
     * and after a completed download, and is pre-incremented before onDownloadFailed sees it.
     */
    private int       mDownloadFailures = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreate()");
        super.onCreate(savedInstanceState);
        final Context context = requireContext();
        // Settings, MAC address and update URL are read from the subclass once here and fixed in
        // the controller for this fragment's lifetime.
        final ShaverBleSettings settings = getSettings();
        mNetworkController    = NetworkController.getInstance(context);

        // Grab add-on version / build values if available
        if ((mVersion == null) && (savedInstanceState != null))
            restoreSavedKeys();

        // Init the update controller
        mShaverUpdateController = new UpdateController(context, settings, getMacAddress(), getUpdateUrl());
        // Auto-update is on and vibration off; the owner tag is the runtime subclass's simple
        // name, not this abstract class's name.
        mShaverUpdateController
                .setOwner(this.getClass().getSimpleName())
                .setAutoUpdate(true)
                .setVibrate(false)
        ;

        // Initialize view model once
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        // Scoping to requireActivity() rather than the fragment keeps one ShavingSession across
        // fragments of the activity.
        mSession = provider.get(ShavingSession.class);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreateView()");
        // The inflated hierarchy is cached in mView and returned again on later calls, so
        // onViewCreated rebinds the same widgets.
        if (mView != null)
            return mView;

        mView = inflater.inflate(R.layout.shaver_update, container, false);
        offsetStatusBar(mView.findViewById(R.id.shaver_update_title));

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onViewCreated()");
        // The subclass's device name resource is resolved here so the permission view can show it.
        final String product = view.getContext().getString(getDeviceNameRes());

        //region >>> Root view
        // Grab add-on version / build values if available
        if ((mVersion == null) && (savedInstanceState != null))
            restoreSavedKeys();
        //endregion

        //region >>> Update views
        mTitle = view.findViewById(R.id.shaver_update_title);
        mTitle.setText(R.string.pref_system_update_check);

        mPermissionsController = view.findViewById(R.id.shaver_update_location_permission);
        mPermissionsController.setDeviceName(product);
        mPermissionsController.setFragment(this);
        mPermissionsController.offsetStatusBar();

        // - Product name / image
        ImageView imageView = view.findViewById(R.id.shaver_update_image);
        imageView.setImageResource(getDeviceImageRes());

        // - Help views
        mHelpText        = view.findViewById(R.id.shaver_update_help);
        mHelpAvatar      = view.findViewById(R.id.shaver_update_help_avatar);

        mUpdateProgressContainer    = view.findViewById(R.id.shaver_update_progress_container);
        mUpdateProgress             = view.findViewById(R.id.shaver_update_progress);
        //endregion

        // Initial state: connecting to the device
        bindTrackerConnectingHelp();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle interface
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        Log.i(DTAG, "onResume()");
        super.onResume();
        // Until the permission view grants access, nothing else in onResume runs: the network
        // listener is not registered and the controller gets no listener or resume call.
        if (!mPermissionsController.request())
        {
            Log.i(DTAG, "Location permission not yet granted");
            return;
        }

        // Keep UI alive
        keepScreenStateOn();
        // - network event listener
        NetworkController.registerWifiEventListener(mNetListener);
        // - device check / update controller
        mShaverUpdateController
            .setListener(mShaverUpdateControllerCB)
            .onResume()
        ;

        // Bluetooth check pre-requisites
        if (!BleManager.isBTEnabled())
        {
            // Checks run in priority order: a disabled adapter wins over any controller state,
            // then an ongoing update, a connection in progress, an existing connection, and only
            // then a fresh check if the network is up.
            bindBTAdapterOffHelp();
        }
        //region >>> Update is ongoing
        else if (mShaverUpdateController.isOngoing())
        {
            Log.i(DTAG, "Update ongoing...");
            // mVersion may come from an earlier onUpdateAvailable or from the saved state; the
            // controller's progress fraction redraws the bar at once.
            bindUpdatingHelp(mVersion);
            bindUpdateProgressLevel(mShaverUpdateController.getProgress());
        } //endregion
        //region >>> Tracker is connecting
        else if (mShaverUpdateController.isConnecting())
        {
            bindTrackerConnectingHelp();
        } //endregion
        //region >>> Tracker connected
        else if (mShaverUpdateController.isConnected())
        {
            // Nothing is rebound when already connected, so the screen keeps whatever the last
            // binding left.
            Log.i(DTAG, "Already connected to " + getMacAddress());
        }
        //endregion
        //region >>> Start update by checking for new version
        else if (mNetworkController.networkAvailable())
        {
            // A new check from resume starts the retry count from zero, so the four-failure limit
            // in onDownloadFailed applies per check.
            mDownloadFailures = 0;
            mShaverUpdateController.check();
        }
        //endregion
        //region >>> Network is not available yet
        else
        {
            Log.i(DTAG, "Network needs to be enabled...");
            bindNetworkOffHelp();
        }
        //endregion

    }

    @Override
    public void onDestroy()
    {
        Log.i(DTAG, "onDestroy()");

        // Don't keep UI alive
        releaseScreenStateOn();

        // Stop controllers and connections
        mShaverUpdateController.setListener(null)
                .onDestroy()
                .closeConnections();

        // Pairs with the registration in onResume.
        NetworkController.unregisterWifiEventListener(mNetListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@Nonnull Bundle outState)
    {
        Log.i(DTAG, "onSaveInstanceState()");
        // A null or empty version saves nothing, leaving any earlier saved values in place.
        if ((mVersion != null) && !mVersion.isEmpty())
        {
            Log.i(DTAG, "Saving info for " + getMacAddress());
            putString(SAVE_INSTANCE_VERSION_KEY, mVersion);
            // The build is stored as an int and read back with getInt.
            putInt(SAVE_INSTANCE_BUILD_KEY, (int)mBuild);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * BT adapter turned on in system settings screen.
     */
    private void onBTEnabled()
    {
        // Reached from the controller callback when the adapter turns on; starts a check only if
        // the network is available, otherwise shows the no-network help and records
        // STATE_NO_NETWORK.
        Log.i(DTAG, "BTAdapter enabled!");
        if (mNetworkController.networkAvailable())
            mShaverUpdateController.check();
        else
        {
            Log.i(DTAG, "Network needs to be enabled...");
            bindNetworkOffHelp();
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_NO_NETWORK);
        }
    }

    /**
     * BT adapter turned off in system settings screen.
     */
    private void onBTDisabled()
    {
        // Closes any open connection before the disabled help is shown and
        // STATE_BLUETOOTH_DISABLED is recorded.
        Log.i(DTAG, "BTAdapter disabled!");
        // - close current connection if any
        mShaverUpdateController.closeConnections();
        // - update UI
        bindBTAdapterOffHelp();
        String mac = getMacAddress();
        mSession.setUpdateState(mac, ShaverUpdateState.STATE_BLUETOOTH_DISABLED);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Network state changes detection
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onNetworkConnected()
    {
        // Network changes are only logged; they do not restart a check or change the screen.
        Log.i(DTAG, "Network connected...");
    }

    private void onNetworkDisconnected()
    {
        Log.i(DTAG, "Network disconnected...");
    }

    /**
     * Registered in onResume and unregistered in onDestroy; NET_CONNECTED goes to
     * onNetworkConnected and every other event to onNetworkDisconnected.
     */
    private final NetworkController.NetEventListener mNetListener = new NetworkController.NetEventListener()
    {
        @Override
        public void onNetStateChanged(String wifiMac, NetworkController.NetEvent netEvent)
        {
            if (netEvent == NetworkController.NetEvent.NET_CONNECTED)
                onNetworkConnected();
            else
                onNetworkDisconnected();
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Tracker version / update UI updates
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void notifyDeviceUpdateAvailable(final String version, final long build)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // The isAdded() guard skips view binding once the fragment is detached, but the
                // subclass hook on the next line still runs.
                if (isAdded())
                    bindUpdatingHelp(version);
                // The build is shown as hex: %8x pads to eight characters and trim drops the
                // leading spaces, so build 255 becomes "      ff" and then "ff".
                onDeviceUpdateAvailable(version, String.format("%8x", build).trim());
            }
        };
        // The task waits 1100 ms on the root view's handler before binding and notifying the
        // subclass.
        mView.postDelayed(task, 1100);
    }

    private void notifyDeviceUpdated(final String version, final String build)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                    bindUpdatedHelp(version);
                onDeviceUpdated(version, build);
            }
        };
        // Uses the same 1100 ms delay as the update-available notice.
        mView.postDelayed(task, 1100);
    }

    private void notifyTrackerUpdating(final String version)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                    bindUpdatingHelp(version);
                onDeviceUpdating();
            }
        };
        // Updating notices wait only 350 ms.
        mView.postDelayed(task, 350);
    }

    /**
     * Converts a numeric build to the trimmed hex string described in notifyDeviceUpdateAvailable
     * before the delayed notice.
     */
    private void notifyDeviceUpdated(final String version, final long build)
    {
        notifyDeviceUpdated(version, String.format("%8x", build).trim());
    }

    private void bindPUPStreamDownloadingHelp()
    {
        // The title uses the format string filled with the subclass's device name.
        final String infoText = mView.getContext().getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(infoText);

        mHelpText.setText(R.string.update_checking);
        // The animated cloud drawable is started right after being set, with a direct cast to
        // Animatable.
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_outline_animated);
        ((Animatable)mHelpAvatar.getDrawable()).start();

        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void bindPUPStreamDownloaded()
    {
        final String infoText = mView.getContext().getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(infoText);

        mHelpText.setText(R.string.update_checking);
        Drawable drawable = mHelpAvatar.getDrawable();
        // The running animation is stopped before the drawable is swapped, and the new one is
        // started only if it is Animatable.
        if (drawable instanceof Animatable)
            ((Animatable) drawable).stop();
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_done_animated);
        drawable = mHelpAvatar.getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();

        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void bindTrackerConnectingHelp()
    {
        final String infoText = mView.getContext().getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(infoText);

        mHelpText.setText(R.string.skype_status_connecting);
        mHelpAvatar.setImageResource(R.drawable.ic_bluetooth_connecting);
        mHelpAvatar.setVisibility(View.VISIBLE);

        // getCurrent() returns the child a container drawable is currently showing, so the
        // animation started is the one actually displayed.
        Drawable tracker = mHelpAvatar.getDrawable().getCurrent();
        if (tracker instanceof Animatable)
            ((Animatable) tracker).start();

        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void bindUpdatedHelp(String version)
    {
        if (version != null)
            Log.i(DTAG, "Updated to -> " + version);
        final String infoText = mView.getContext().getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(infoText);

        mHelpText.setText(R.string.up_to_date);
        mHelpAvatar.setImageResource(R.drawable.ic_check_accent_24dp);
        mHelpAvatar.setVisibility(View.VISIBLE);

        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void bindUpdatingHelp(String version)
    {
        // The version argument is not used here; the screen shows a fixed title and message and
        // hides the avatar.
        mTitle.setText(R.string.SHAVER_UPDATE_SHAVER_TITLE);

        mHelpText.setText(R.string.SHAVER_UPDATE_MESSAGE);

        mHelpAvatar.setVisibility(View.INVISIBLE);
    }

    private void bindUpdateError(int errorCode)
    {
        // errorCode is a string resource id resolved through the fragment's getString.
        bindUpdateError(getString(errorCode));
    }

    private void bindUpdateError(String errorMsg)
    {
        // The error text and icon are set now, while the subclass's failure hook is posted to run
        // on a later pass of the view's message queue.
        mHelpText.setText(errorMsg);
        mHelpAvatar.setImageResource(R.drawable.ic_error_accent_24dp);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);

        // Inform listener
        mView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // - inform listener
                onDeviceUpdateFailed();
            }
        });
    }

    private void bindUpdateRebooting()
    {
        mHelpText.setText(R.string.update_rebooting);
        mHelpAvatar.setVisibility(View.INVISIBLE);
    }

    private void bindUpdateProgressLevel(float progress)
    {
        mUpdateProgressContainer.setVisibility(View.VISIBLE);

        // Drawable levels run from 0 to 10000, so a progress fraction of 0.42 becomes level 4200
        // and 1.0 becomes 10000.
        int level = Math.round(progress * 10000F);

        LayerDrawable ld = (LayerDrawable)mUpdateProgress.getDrawable();
        Drawable horiz = ld.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel returns true only when the drawable changed in response, and only then is a
        // redraw requested.
        if (horiz.setLevel(level))
            horiz.invalidateSelf();
    }

    private void bindBTAdapterOffHelp()
    {
        mHelpText.setText(R.string.BLE_DEACTIVATED_BOTTOM);
        mHelpAvatar.setImageResource(R.drawable.ic_bluetooth_disabled_disabled_24dp);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void bindNetworkOffHelp()
    {
        mHelpText.setText(R.string.CLOUD_NO_INTERNET_CONNECTION);
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_off_disabled_24dp);
        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Update events / UI binding
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onUpdating(String version)
    {
        bindUpdatingHelp(version);
        notifyTrackerUpdating(version);
    }

    private void onUpdate(String version, long build)
    {
        bindUpdatedHelp(version);
        notifyDeviceUpdated(version, build);
    }

    /**
     * Called for each failed download attempt with the number of failed attempts so far.
     */
    private void onDownloadFailed(int retryCount)
    {
        // Give up after a few attempts
        if (retryCount > 3)
        {
            // With the pre-increment in the callback, failures 1 to 3 schedule a retry and the
            // fourth shows the network error and records STATE_DOWNLOAD_ERROR.
            bindUpdateError(R.string.pref_system_network_not_connected);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_DOWNLOAD_ERROR);
            return;
        }

        // Otherwise retry, waiting longer after each failure
        mView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Retry delays grow as count times 5000 ms: 5 s, 10 s, then 15 s; a retry that
                // fires after the fragment is detached does nothing.
                if (isAdded())
                    mShaverUpdateController.check();
            }
        }, retryCount * 5000);
    }

    /**
     * The single callback object passed to the controller in onResume and cleared in onDestroy;
     * each event rebinds the screen and records a ShaverUpdateState for the current MAC.
     */
    private final UpdateControllerCB mShaverUpdateControllerCB = new UpdateControllerCB()
    {
        @Override
        public void onBTDisabled()
        {
            // The outer handler already records STATE_BLUETOOTH_DISABLED, and the same state is
            // set again here.
            UIShaverCoreUpdate.this.onBTDisabled();
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_BLUETOOTH_DISABLED);
        }

        @Override
        public void onBTEnabled()
        {
            // Delegates the network check, then records STATE_BLUETOOTH_ENABLED, after any
            // STATE_NO_NETWORK the outer handler set.
            UIShaverCoreUpdate.this.onBTEnabled();
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_BLUETOOTH_ENABLED);
        }

        @Override
        public void onDownloading(String version)
        {
            bindPUPStreamDownloadingHelp();
            mSession.setUpdateState(getMacAddress(), ShaverUpdateState.STATE_DOWNLOADING);
        }

        @Override
        public void onDownloadComplete(String version)
        {
            // A finished download clears the failure count, so later failures start again from
            // one.
            mDownloadFailures = 0;
            bindPUPStreamDownloaded();
            mSession.setUpdateState(getMacAddress(), ShaverUpdateState.STATE_DOWNLOAD_COMPLETE);
        }

        @Override
        public void onDownloadFailed(String version, int code)
        {
            // Pre-increment passes the updated count, so the first failure reaches
            // onDownloadFailed as 1.
            UIShaverCoreUpdate.this.onDownloadFailed(++mDownloadFailures);
        }

        @Override
        public void onConnecting(String mac)
        {
            bindTrackerConnectingHelp();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_CONNECTING);
        }

        @Override
        public void onConnected(BleDevice bleDevice)
        {
            final String mac = getMacAddress();
            // The session key comes from getMacAddress(), not from the BleDevice argument.
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_CONNECTED);
        }

        @Override
        public void onDisconnected(BleDevice bleDevice, boolean byUs)
        {
            // Disconnects made by the app change neither the UI nor the session state.
            if (!byUs)
            {
                // A disconnect started by the device is shown as a reboot, with no view change
                // beyond the text and hidden avatar.
                bindUpdateRebooting();
                String mac = getMacAddress();
                mSession.setUpdateState(mac, ShaverUpdateState.STATE_REBOOTING);
            }
        }

        @Override
        public void onUpdate(BleDevice bleDevice, String version, long build)
        {
            // Keeping version and build here lets onSaveInstanceState persist them and onUpdating
            // reuse the version.
            mBuild = build;
            mVersion = version;
            UIShaverCoreUpdate.this.onUpdate(version, build);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_UPDATED);
        }

        @Override
        public void onUpdating(BleDevice bleDevice, String binaryPath, long binarySize)
        {
            // The binary path and size are not used; the version shown is the one stored by an
            // earlier callback or restored from saved state.
            UIShaverCoreUpdate.this.onUpdating(mVersion);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_UPDATING);
        }

        @Override
        public void onUpdating(BleDevice bleDevice)
        {
            // This overload clears version and build, so nothing is saved until a later callback
            // sets them again.
            mBuild = 0;
            mVersion = null;
            bindUpdatingHelp(null);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_UPDATING);
        }

        @Override
        public void onUpdateFailure(BleDevice bleDevice, String version, long build)
        {
            mBuild = build;
            mVersion = version;
            // The failing version and build are kept for saving; bindUpdateError then shows the
            // failure text and posts the subclass hook.
            bindUpdateError(R.string.update_failure);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_UPDATE_FAILED);
        }

        @Override
        public void onUpdateProgressChanged(final BleDevice bleDevice, float progress)
        {
            // Each progress tick redraws the bar and records STATE_PROGRESS_CHANGED.
            bindUpdateProgressLevel(progress);
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_PROGRESS_CHANGED);
        }

        //region >>> Notifications for sub-class
        @Override
        public void onUpdateAvailable(BleDevice bleDevice, final String version, final long build)
        {
            Log.i(DTAG, "Update available...");
            // Version and build are stored before the delayed notice that hands them to the
            // subclass.
            mBuild = build;
            mVersion = version;
            notifyDeviceUpdateAvailable(version, build);
        }

        @Override
        public void onUpdateStatusPolling(BleDevice bleDevice)
        {
            // Polling only records a session state; the screen is left unchanged.
            String mac = getMacAddress();
            mSession.setUpdateState(mac, ShaverUpdateState.STATE_POLLING);
        }
        //endregion <<< Notifications --- End
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Generic private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private String getDevName()
    {
        // Reads the context from mView, so it can only be called after onCreateView has inflated
        // the view.
        return mView.getContext().getString(getDeviceNameRes());
    }

    /**
     * Restores add-on version and build saved by onSaveInstanceState().
     */
    private void restoreSavedKeys()
    {
        // Build is read before version; callers run this only when mVersion is null and a
        // saved-state bundle was passed.
        mBuild = getInt(SAVE_INSTANCE_BUILD_KEY);
        mVersion = getString(SAVE_INSTANCE_VERSION_KEY);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Abstract methods for subclasses
    ///////////////////////////////////////////////////////////////////////////////////////////////
    final View    getContainer()
    {
        // Returns null before onCreateView has run.
        return mView;
    }

    abstract int  getTitleRes();

    /**
     * Posted about 350 ms after an update starts, even if the fragment is no longer added.
     */
    abstract void onDeviceUpdating();

    /**
     * The build arrives as a lowercase hex string without padding, as formatted in
     * notifyDeviceUpdateAvailable.
     */
    abstract void onDeviceUpdateAvailable(String version, String build);

    abstract void onDeviceUpdated(String version, String build);

    /**
     * Posted after the error text and icon are bound.
     */
    abstract void onDeviceUpdateFailed();

    abstract ShaverBleSettings getSettings();

    /**
     * Used both to build the controller and as the key for every session state recorded here.
     */
    abstract @Nonnull
    String getMacAddress();

    abstract int    getDeviceImageRes();

    abstract int    getDeviceNameRes();

    /**
     * Passed once to the UpdateController constructor in onCreate.
     */
    abstract @Nonnull
    String getUpdateUrl();
}
