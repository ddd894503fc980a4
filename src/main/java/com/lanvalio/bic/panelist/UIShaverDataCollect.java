/*
 * Runs the data-collection step: it gathers shaver and base data over BLE through a
 * ShaverDataCollectController, uploads the resulting file to the cloud, then reconnects to the
 * shaver to reset its session data before moving to the questionnaire. onCreate finds the device
 * addresses, builds the controller and forwards BLE callbacks to it, and onResume decides whether
 * collection should start. The session's collect state reaches mDataCollectObserver, which drives
 * the progress UI and starts the upload when BLE collection completes. Cloud results return
 * through mCloudEventListener, which keeps only events for the file just collected. Success
 * reconnects and ends in onDataCollectionFinalize, while failure leads to the error screen.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.bic.panelist.bluetooth.BothShaverBaseSettings;
import com.lanvalio.bic.panelist.bluetooth.ShaverDataCollectController;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.cloud.CloudEventListener;
import com.lanvalio.bic.panelist.cloud.CloudManager;
import com.lanvalio.bic.panelist.model.ShaverDataCollectState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.model.UIErrorModel;
import com.lanvalio.bic.panelist.view.HProgressIndeterminateController;
import com.lanvalio.ble.bic.ShaverBleSettings;
import com.lanvalio.ble.core.BleDevice;

import java.io.File;

import javax.annotation.Nonnull;

final public class UIShaverDataCollect extends UIShaverBle {

    private static final String DTAG = "UIShaverDataCollect";
    /**
     * Activity-scoped view model, so other fragments of the same activity get this instance; it
     * holds the chosen devices and the collect state watched here.
     */
    private ShavingSession mShavingSession = null;
    private ShaverDataCollectController mDataCollectController = null;
    private NetworkController mNetworkController = null;
    private CloudManager mCloudManager = null;
    /**
     * The same instance goes to the collect controller and is returned by getSettings(); its
     * have-shaver-settings flag is set after a successful upload.
     */
    private final BothShaverBaseSettings mBleSettings = new BothShaverBaseSettings();
    /**
     * Animates while no measurable progress exists; progress updates and finalizing stop it.
     */
    private final HProgressIndeterminateController mProgressIndeterminate = new HProgressIndeterminateController();
    /**
     * Kept across view re-creation so onCreateView hands back the same inflated view.
     */
    private View mView = null;
    private ViewGroup mContainer = null;
    private TextView mProgressHelp = null;
    private ImageView mProgressBar = null;
    private UIErrorModel mErrorModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        // ViewModel
        Context context = requireContext();
        // Scoped to the activity, not the fragment, so the error model and session are shared with
        // the screens this one navigates to.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        mErrorModel = provider.get(UIErrorModel.class);
        mShavingSession = provider.get(ShavingSession.class);

        APPSettingsManager appSettingsManager = APPSettingsManager.getInstance(context);
        APPSettings appSettings = appSettingsManager.getSettings();

        mCloudManager = CloudManager.getInstance(context);
        mNetworkController = NetworkController.getInstance(context);

        setAutoReconnect(true);

        // MacAddress
        String macShaverBase = null;
        String macShaver = null;
        // Devices picked earlier in the session win; the stored addresses from app settings are
        // used only when the session has no device.
        ShaverDeviceWrapper shaverBase = mShavingSession.getShaverBase();
        if ( shaverBase != null ) {
            macShaverBase = shaverBase.getAddress();
        }
        else {
            macShaverBase = appSettings.getShaverBaseAddress();
        }
        ShaverDeviceWrapper shaver = mShavingSession.getShaver();
        if ( shaver != null ) {
            macShaver = shaver.getAddress();
        }
        else {
            macShaver = appSettings.getShaverAddress();
        }

        // Data Collect Controller
        if ( mDataCollectController == null ) {
            // Built once per fragment instance; a fresh instance has no collected file, which
            // onShaverDataCollectComplete relies on to restart collection.
            mDataCollectController = new ShaverDataCollectController(
                    getController(), mBleSettings, mShavingSession, macShaver, macShaverBase);
        }
        if ( mDataCollectController != null ) {
            // BLE controller callbacks go to the collect controller until
            // onShaverDataCollectComplete clears the forwarding.
            setForwardingControllerCB(mDataCollectController.getControllerCB());
            // The controller follows this fragment's lifecycle events from here on.
            getLifecycle().addObserver(mDataCollectController);
        }

        // OnBackPressedCallback
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // Registered with this fragment as owner, so the callback is removed when the fragment is
        // destroyed.
        dispatcher.addCallback(this, mBackPressedCallback);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        // A second call, for example on return from the back stack, reuses the view built the
        // first time.
        if (mView != null) {
            return mView;
        }

        mView = inflater.inflate(R.layout.shaver_data_collect, container, false);
        View title = mView.findViewById(R.id.shaver_data_collect_title);
        offsetStatusBar(title);

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");

        mContainer = view.findViewById(R.id.shaver_data_collection_container);
        mProgressHelp = view.findViewById(R.id.shaver_data_collect_help);
        mProgressBar = view.findViewById(R.id.shaver_data_collect_progress);

        mProgressIndeterminate.onViewCreated(view, savedInstanceState);
        // Every collect-state change from the session is routed to mDataCollectObserver.
        mShavingSession.observe(this, mDataCollectObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without location permission, neither the cloud listener nor collection is started; the
        // next resume tries again.
        if ( hasLocationNotGranted() ) {
            Log.i(DTAG, "Location not yet granted...");
            return;
        }

        // Register to receive events from the Cloud.
        CloudManager.register(mCloudEventListener);

        // Check order matters: a stored network error retries through the completion path,
        // upload-pending or upload-complete states leave things alone, and collection starts only
        // when Bluetooth is on and none is running.
        if ( mShavingSession.hasShaverDataCollectNetworkError() ) {
            Log.i(DTAG, "Resumed while in network error state...");
            onShaverDataCollectComplete();
        }
        else if ( mShavingSession.hasShaverDataCollectUploadPending() ) {
            Log.i(DTAG, "Data collect upload is pending...");
        }
        else if ( mShavingSession.hasShaverDataCollectUploadComplete() ) {
            Log.i(DTAG, "Data collected upload completed...");
        }
        else if ( hasBtDisabled() ) {
            Log.i(DTAG, "BT adapter is off...");
        }
        else if ( mDataCollectController.hasDataCollectOngoing() ) {
            Log.i(DTAG, "Data collect is ongoing...");
        }
        else {
            mDataCollectController.start();
        }
    }

    @Override
    public void onDestroy() {

        Log.i(DTAG, "onDestroy()...");
        // Now we are not interested anymore to receive events from the Cloud
        CloudManager.unregister(mCloudEventListener);

        super.onDestroy();
    }

    /** @return Permission controller view id. */
    @Override
    int getPermissionControllerId() {
        return R.id.shaver_data_collection_location_permission;
    }

    /** @return Shaver device name to discover. */
    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_DEVICE_NAME;
    }

    /** @return Discovering title string. */
    @Override
    int getDiscoveringTitleRes() {
        return R.string.SHAVER_DATA_COLLECTION_TITLE;
    }

    /** @return Discovering view id. */
    @Override
    int getDiscoveringId() {
        return R.id.shaver_data_collection_discovering;
    }

    @Override
    void onShaverConnected(BleDevice device) {
        Log.i(DTAG, "Successfully Connected " + device);
        // Reached after the reconnect that follows a successful upload; the outcome of the reset
        // arrives in one of the two callbacks below.
        resetSessionsData(device.getAddress());
    }

    @Override
    void onShaverResetSessionsDataFailed(BleDevice device) {
        Log.i(DTAG, "Failed to reset session data for " + device);
        // A failed reset still finalizes, so the user moves on to the questionnaire either way.
        onDataCollectionFinalize();
    }

    @Override
    void onShaverResetSessionsDataSent(BleDevice device) {
        Log.i(DTAG, "Successfully reset session data for " + device);
        onDataCollectionFinalize();
    }

    @Override
    ShaverBleSettings getSettings() {
        return mBleSettings;
    }

    private void onShaverDataCollectUnknown() {
        Log.i(DTAG, "Data collect state unknown...");
        mProgressHelp.setText(R.string.SHAVER_DATA_COLLECTION_IN_PROGRESS);
        // No progress value exists yet, so the bar is set to zero and the indeterminate animation
        // shows activity.
        mProgressIndeterminate.start();
        bindProgressBar(0.0f);
    }
    private void onShaverDataCollectConnecting() {
        Log.i(DTAG, "Data collect state connecting...");
    }

    private void onShaverDataCollectProgressChanged() {
        // Treated as a 0..1 fraction, which bindProgressBar scales to a drawable level.
        float progress = mDataCollectController.getProgress();
        bindProgressBar(progress);
        mProgressHelp.setText(R.string.SHAVER_DATA_COLLECTION_IN_PROGRESS);
        mProgressIndeterminate.stop();
    }
    private void onShaverDataCollectComplete() {
        Log.i(DTAG, "Shaver/Base data collect completed...");

        // A screen built again after the transfer has a new controller without the journal, so
        // the data is collected again.
        if ( mDataCollectController.getFile() == null ) {
            mDataCollectController.start();
            return;
        }

        // Once the file exists, BLE callbacks are no longer forwarded to the collect controller.
        setForwardingControllerCB(null);

        // Without a network, no upload is tried and the error state is stored so a later resume
        // can retry.
        if ( mNetworkController.networkAvailable() ) {
            mProgressIndeterminate.start();
            bindProgressBar(0.0f);
            mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_STARTED);
            File file = mDataCollectController.getFile();
            // The result comes back asynchronously through mCloudEventListener, matched by this
            // same File.
            mCloudManager.uploadAwsFile(file);
        }
        else {
            showNetworkError();
        }
    }
    private void onDataCollectedUploaded() {
        Log.i(DTAG, "Data collected successfully uploaded to cloud...");

        // Marking completion makes onResume skip restarting collection.
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_COMPLETE);
        mBleSettings.setHaveShaverSettings(true);
        // The controller is reset and pointed at the session's shaver; the connection then
        // triggers onShaverConnected, which resets the shaver's session data. The session must
        // hold a shaver here, since getShaver() is dereferenced without a check.
        resetController();
        setAutoReconnect(true);
        ShaverDeviceWrapper shaver = mShavingSession.getShaver();
        setMacAddress(shaver.getAddress());
        openConnections();
    }
    private void onDataUploadFailed() {
        Log.e(DTAG, "Collected data upload failed...");
        showNetworkError();
    }

    private void onDataCollectionFinalize() {
        mProgressHelp.setText(R.string.SHAVER_DATA_COLLECTION_COMPLETED);
        mProgressIndeterminate.stop();
        bindProgressBar(1.0f);
        // The finalize step always ends by navigating to the questionnaire shown after shaving.
        Navigation.findNavController(mView).navigate(R.id.UIQuestionnaireAfter);
    }

    private void showNetworkError() {
        // Stored before navigating so the next onResume sees the error and goes through
        // onShaverDataCollectComplete again.
        mShavingSession.setShaverDataCollectState(ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_ERROR);
        mErrorModel.reset().withTitle(R.string.SHAVER_ERROR_TITLE).withMessage(R.string.SHAVER_ERROR_NETWORK_MESSAGE);
        Navigation.findNavController(mView).navigate(R.id.UIError);
    }

    private void bindProgressBar(float value) {

        // Convert to drawable level (0..10000)
        int intValue = Math.round(value * 10000.0f);

        // Set Progress
        LayerDrawable drawable = (LayerDrawable) mProgressBar.getDrawable();
        Drawable progress = drawable.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel returns true only when the new level changes how the drawable looks, so an
        // unchanged level skips the redraw.
        if ( progress.setLevel(intValue)) {
            progress.invalidateSelf();
        }
    }

    private boolean isCurrentCollected(File file) {
        File collectedFile = mDataCollectController.getFile();
        // File.equals compares the abstract paths; before any file is collected this is false, so
        // upload events for other files are ignored.
        return collectedFile != null && collectedFile.equals(file);
    }

    /** OnBackPressedCallback: user press back. */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        // Only logs, so the enabled callback consumes back presses and the user cannot leave
        // during collection or upload.
        @Override
        public void handleOnBackPressed() {
            Log.i(DTAG, "User pressed back...");
        }
    };

    /** Observer: DataCollect State*/
    private final Observer<ShaverDataCollectState> mDataCollectObserver = (state) -> {
        // Only the BLE phases need action here; the upload phases are handled where the cloud
        // result arrives.
        switch ( state ) {
            case DATA_COLLECT_STATE_UNKNOWN:
                onShaverDataCollectUnknown();
                break;
            case DATA_COLLECT_STATE_BLE_CONNECTING:
                onShaverDataCollectConnecting();
                break;
            case DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED:
                onShaverDataCollectProgressChanged();
                break;
            case DATA_COLLECT_STATE_BLE_COMPLETE:
                onShaverDataCollectComplete();
                break;
            case DATA_COLLECT_STATE_UPLOAD_STARTED:
                break;
            case DATA_COLLECT_STATE_UPLOAD_PENDING:
                break;
            case DATA_COLLECT_STATE_UPLOAD_COMPLETE:
                break;
            case DATA_COLLECT_STATE_UPLOAD_ERROR:
                break;

        }
    };

    private final CloudEventListener mCloudEventListener = new CloudEventListener() {

        @Override
        public void onAwsUploadSuccess(File file) {
            // Successes for any other uploaded file are ignored.
            if ( isCurrentCollected(file) ) onDataCollectedUploaded();
        }
        @Override
        public void onInvalidCredentials(Object type) {
            // Failure events carry an untyped payload; only a File equal to the collected one
            // counts, and all four failure kinds lead to the same network-error screen.
            if ( type instanceof File ) {
                if (isCurrentCollected((File)type) ) onDataUploadFailed();
            }
        }
        @Override
        public void onServerAuthFailure(Object type) {
            if ( type instanceof File ) {
                if (isCurrentCollected((File)type) ) onDataUploadFailed();
            }
        }
        @Override
        public void onServerTimeout(Object type) {
            if ( type instanceof File ) {
                if (isCurrentCollected((File)type) ) onDataUploadFailed();
            }
        }
        @Override
        public void onServerError(Object type) {
            if ( type instanceof File ) {
                if (isCurrentCollected((File)type) ) onDataUploadFailed();
            }
        }
    };

} // End Fragment
