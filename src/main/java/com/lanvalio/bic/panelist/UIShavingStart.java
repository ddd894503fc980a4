package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.transition.TransitionManager;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.bluetooth.ShavingStartController;
import com.lanvalio.bic.panelist.model.ShavingObserver;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverBleSettings;

import javax.annotation.Nonnull;

/**
 * This page is used as a bridge to start a new {@link ShavingSession}.
 */
public class UIShavingStart extends UIShaverBle {

    private static final String DTAG = "UIShavingStart";

    // Settings
    private APPSettings mSettings = null;

    // Shaving session
    private ShavingSession mShavingSession = null;

    // Views
    private ViewGroup mContainer = null;
    private ShavingStartController mShavingStartController = null;
    private View mView = null;

    private TextView mTitle = null;
    private TextView mBtn = null;

    /**
     * Button handling callback.
     */
    private final View.OnClickListener mOnClickListener = (View v) -> {
        final int id = v.getId();

        if (id == R.id.shaving_start_btn) {
            // The button's action follows the session state: pending stops the session, complete
            // moves on, and anything else (unknown, starting, stopping) starts it. The starting
            // and stopping handlers disable the button, so in practice a click there only starts
            // the session from the unknown state.
            if (mShavingSession.hasShavingStatePending()) {
                // Stop shaving session
                onStopSession();
            } else if (mShavingSession.hasShavingStateComplete()) {
                // Continue to the next fragment
                onShavingStateComplete();
            } else {
                // Start shaving session
                onStartSession();
            }
        }
    };

    /**
     * Shaving session state observer.
     */
    private final ShavingObserver mShavingStateObserver = (state) -> {
        // Each state redraws the title and the button. States not listed fall through to default
        // and leave the view as it is.
        switch (state) {
            case SHAVING_STATE_UNKNOWN:
                onShavingStateUnknown();
                break;
            case SHAVING_STATE_STARTING:
                onShavingStateStarting();
                break;
            case SHAVING_STATE_PENDING:
                onShavingStatePending();
                break;
            case SHAVING_STATE_STOPPING:
                onShavingStateStopping();
                break;
            case SHAVING_STATE_COMPLETE:
                onShavingStateComplete();
                break;
            default:
                break;
        }
    };

    /**
     * Called when the fragment is created. This is called after onAttach and before
     * onCreateView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        // Get local settings
        mSettings = APPSettingsManager.getInstance(requireContext()).getSettings();

        // Get shaving session model
        final ViewModelProvider provider = new ViewModelProvider(requireActivity());
        // The provider is scoped to the activity, so this session is the same instance other
        // fragments of the activity get, and it outlives this fragment's view.
        mShavingSession = provider.get(ShavingSession.class);

        // Update connection state
        setDisplayConnecting(true);

        if (mShavingStartController == null) {
            final ShaverDeviceWrapper shaver = mShavingSession.getShaver();
            // Prefer the address of the shaver already held by the session. Fall back to the
            // address saved in settings when the session has none.
            final String shaverAddress = (shaver != null) ? shaver.getAddress() : mSettings.getShaverAddress();

            // Create the session controller
            mShavingStartController = new ShavingStartController(getController(), mShavingSession, shaverAddress);
        }
        // Set Ble callback
        setForwardingControllerCB(mShavingStartController.getControllerCB());
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(
            @Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        // This view is still valid
        if (mView != null) {
            // Return the view kept from the previous creation, so its widgets keep their state
            // when the user navigates back. onViewCreated still runs again and re-binds listeners
            // and the observer.
            return mView;
        }

        // Create view from resources
        mView = inflater.inflate(R.layout.shaving_start, container, false);

        // Account for the status bar
        final View titleView = mView.findViewById(R.id.shaving_start_title);
        offsetStatusBar(titleView);

        return mView;
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state
     * has been restored in to the view.
     */
    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");

        // Get context
        final Context ctx = view.getContext();

        // Get container
        mContainer = view.findViewById(R.id.shaving_start_container);

        // Get views
        mTitle = view.findViewById(R.id.shaving_start_title);
        mBtn = view.findViewById(R.id.shaving_start_btn);
        mBtn.setOnClickListener(mOnClickListener);

        // Get session id
        final String sessionId = TextUtils.htmlEncode(
                mShavingSession.getCloudSessionValue().getSessionId());
        // The id is HTML-escaped because the formatted string goes through Html.fromHtml. Without
        // that, characters such as < or & in the id would be read as markup.
        final String text = ctx.getString(R.string.SHAVING_SESSION_FMT, sessionId);

        // Show/Hide help container
        final TextView help = view.findViewById(R.id.shaving_start_help);
        help.setText(Html.fromHtml(text));
        // INVISIBLE keeps the help text's layout space, so the other views do not move when it is
        // hidden.
        help.setVisibility(mShavingSession.isForUserSquad() ? View.INVISIBLE : View.VISIBLE);

        // Observe shaving session state
        mShavingSession.observe(getViewLifecycleOwner(), mShavingStateObserver);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()...");
    }

    @Override
    int getPermissionControllerId() {
        return R.id.shaving_start_location_permission;
    }

    @Override
    ShaverBleSettings getSettings() {
        return ShaverFactory.getShaverSettings();
    }

    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_DEVICE_NAME;
    }

    @Override
    int getDiscoveringTitleRes() {
        return R.string.SHAVER_SESSION_TITLE;
    }

    @Override
    int getDiscoveringId() {
        return R.id.shaving_start_discovering;
    }

    /**
     * Notify us that the shaving state is unknown.
     */
    private void onShavingStateUnknown() {
        Log.i(DTAG, "Shaving state unknown...");
        // The delayed transition must begin before the changes below so they are animated
        // together.
        TransitionManager.beginDelayedTransition(mContainer);

        // Update message
        mTitle.setText(R.string.SHAVER_SESSION_MESSAGE);

        // Start session button
        UIUtils.setBtnEnabled(mBtn, true);
        mBtn.setText(R.string.SHAVER_SESSION_START);
    }

    /**
     * Notify us that the shaving state is starting.
     */
    private void onShavingStateStarting() {
        Log.i(DTAG, "Shaving state starting...");
        TransitionManager.beginDelayedTransition(mContainer);

        // Disabling when starting service
        UIUtils.setBtnEnabled(mBtn, false);

        // Update message
        mTitle.setText(R.string.SHAVER_SESSION_MESSAGE_FINISHED);

        // Finish session button
        mBtn.setText(R.string.SHAVER_SESSION_FINISHED);
    }

    /**
     * Notify us that the shaving state is pending.
     */
    private void onShavingStatePending() {
        Log.i(DTAG, "Shaving state pending...");
        // The shaver is now in session, so the discovery UI that onStartSession may have shown is
        // dismissed.
        hideDiscovering();

        // The UI update runs 500 ms later. Until then the button stays disabled as the starting
        // state left it.
        final Runnable runnable = () -> {
            TransitionManager.beginDelayedTransition(mContainer);

            // Update message
            mTitle.setText(R.string.SHAVER_SESSION_MESSAGE_FINISHED);

            // Finish session button
            UIUtils.setBtnEnabled(mBtn, true);
            mBtn.setText(R.string.SHAVER_SESSION_FINISHED);
        };
        // Run the handler callback
        mView.postDelayed(runnable, 500);
    }

    /**
     * Notify us that the shaving state is stopping.
     */
    private void onShavingStateStopping() {
        Log.i(DTAG, "Shaving state stopping...");
        TransitionManager.beginDelayedTransition(mContainer);

        // Update message
        mTitle.setText(R.string.SHAVER_SESSION_MESSAGE_FINISHED);

        // Stopping
        UIUtils.setBtnEnabled(mBtn, false);

        // Finish session button
        mBtn.setText(R.string.SHAVER_SESSION_FINISHED);
    }

    /**
     * Notify us that the shaving state is complete.
     */
    private void onShavingStateComplete() {
        Log.i(DTAG, "Shaving state complete...");
        TransitionManager.beginDelayedTransition(mContainer);

        // Update message
        mTitle.setText(R.string.SHAVER_SESSION_TITLE);

        // Finish session button
        UIUtils.setBtnEnabled(mBtn, false);
        // The button is disabled only during this call. It is re-enabled after navigating, so the
        // kept view works again when the user comes back.
        mBtn.setText(R.string.SHAVER_SESSION_FINISHED);

        // Squad users record at most two completion timestamps. The first completed session fills
        // the first slot, the next fills the second, and later ones are not stored.
        if (mSettings.isForUserSquad()) {
            // Record shaving session
            final long timestamp = System.currentTimeMillis();

            if (mSettings.hasNoFirstSession()) {
                Log.i(DTAG, "Saving First shaving session...");
                mSettings.setFirstSessionTime(timestamp);
            } else if (mSettings.hasNoSecondSession()) {
                Log.i(DTAG, "Saving Second shaving session...");
                mSettings.setSecondSessionTime(timestamp);
            } else {
                Log.i(DTAG, "First and Second shaving sessions already recorded...");
            }
        }

        // Go to the data collection fragment
        Navigation.findNavController(mView).navigate(R.id.UIShaverDataCollection);

        // Re-enable the button
        UIUtils.setBtnEnabled(mBtn, true);
    }

    /**
     * Start the shaving session.
     */
    private void onStartSession() {
        Log.i(DTAG, "Request to start session...");
        TransitionManager.beginDelayedTransition(mContainer);

        // Disabled while starting
        UIUtils.setBtnEnabled(mBtn, false);

        // Check if the shaver is paired
        final ShaverDeviceWrapper shaver = mShavingSession.getShaver();

        // Discovery is shown only when no shaver is held or it is not paired. The controller is
        // started in both cases.
        if ((shaver == null) || !shaver.isPaired()) {
            showDiscovering();
        }
        // Start the session controller
        mShavingStartController.start();
    }

    /**
     * Stop the shaving session.
     */
    private void onStopSession() {
        Log.i(DTAG, "Request to stop session...");
        TransitionManager.beginDelayedTransition(mContainer);

        // Disabled while stopping
        UIUtils.setBtnEnabled(mBtn, false);

        // Stop the session controller
        mShavingStartController.stop();
    }
}
