package com.lanvalio.bic.panelist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.panelist.bluetooth.ShaverCalibrationController;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.model.CalibrationObserver;
import com.lanvalio.bic.panelist.model.ShaverCalibrationState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverBleSettings;
import com.lanvalio.ble.bic.ShaverController;

import javax.annotation.Nonnull;

/**
 * Screen guiding the user through the shaver calibration.
 */
public class UIShaverCalibration extends UIShaverBle {

    /** The TAG used for debugging. */
    private static final String DTAG = "UIShaverCalibration";

    /** The session between the user and the shaver(s) we are handling. */
    private ShavingSession mShavingSession = null;

    /** The controller used to do calibration. */
    private ShaverCalibrationController mCalibrationController = null;

    /** The button(s) for user interaction to start and choose the next step in calibration. */
    private TextView mBtnCalibration = null;

    /** Help (TextView) about the calibration at bottom of the UI. */
    private TextView mHelp = null;

    /** The calibration animation to show user how to interact with the shaver. */
    private LottieAnimationView mCalibrationImage = null;

    /** Help message (TextView) shown next to the calibration animation. */
    private TextView mCalibrationImageHelp = null;

    /** The Title of this fragment. */
    private TextView mTitle = null;

    /** Kept so that the view is inflated only once. */
    private View mView = null;

    /** Container in which the UI transitions are run. */
    private ViewGroup mContainer = null;

    /**
     * Creates the calibration controller and routes the BLE controller callbacks to it.
     * Auto-reconnect is enabled before the controller exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep track of the creation.
        Log.i(DTAG, "onCreate()");

        // Get the APP-settings to read the last shaver address.
        final APPSettings settings = APPSettingsManager.getInstance(requireContext()).getSettings();

        // Get a reference to the shaver object to be used through the whole shaver sequence.
        mShavingSession = new ViewModelProvider(requireActivity()).get(ShavingSession.class);

        // Create the shaver calibration controller.
        setAutoReconnect(true);
        // Keeps the existing controller if onCreate runs again on this same instance, so
        // calibration progress is not lost.
        if (mCalibrationController == null) {
            // Get the address of the last shaver used/paired.
            final ShaverDeviceWrapper shaver = mShavingSession.getShaver();
            // Prefers the shaver already chosen in the session. It falls back to the last address
            // saved in the settings, for example when this screen is opened directly.
            final String shaverAddress =
                    shaver != null ? shaver.getAddress() : settings.getShaverAddress();

            // Create the controller that will handle the calibration process.
            ShaverController controller = getController();
            // The controller shares the activity-scoped session, so the state changes it makes
            // reach mCalibrationObserver.
            mCalibrationController =
                new ShaverCalibrationController(controller, mShavingSession, shaverAddress);
        }

        // Create the callbacks to be notified of the controller events.
        setForwardingControllerCB(mCalibrationController.getControllerCB());
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        // The cached view is returned unchanged. onViewCreated still runs each time and binds it
        // to the new view lifecycle owner.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.shaver_calibration, container, false);

        // Adjust the layout for the status-bar
        offsetStatusBar(mView.findViewById(R.id.shaver_calibration_title));

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keep track of the view creation.
        Log.i(DTAG, "onViewCreated()");

        // Display the "Connecting" overlay.
        setDisplayConnecting(true);

        // Keep track of the container where we changed views.
        mContainer = view.findViewById(R.id.shaver_calibration_container);

        // Title and bottom help (different for each state).
        mTitle = view.findViewById(R.id.shaver_calibration_title);
        mHelp = view.findViewById(R.id.shaver_calibration_bottom_help);

        // The button for user interaction during calibration.
        mBtnCalibration = view.findViewById(R.id.shaver_calibration_btn);
        // The same button both starts calibration and moves on to shaving once calibration is
        // complete.
        mBtnCalibration.setOnClickListener(mOnClickListener);

        // Initialize the calibration image.
        mCalibrationImage = view.findViewById(R.id.shaver_calibration_animation);
        mCalibrationImageHelp = view.findViewById(R.id.shaver_calibration_animation_help);

        // Observe state changes to update the UI.
        mShavingSession.observe(getViewLifecycleOwner(), mCalibrationObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    int getPermissionControllerId() {
        return R.id.shaver_calibration_location_permission;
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
        return R.string.SHAVER_CALIBRATION_TITLE;
    }

    @Override
    int getDiscoveringId() {
        return R.id.shaver_calibration_discovering;
    }

    /**
     * Handler for clicks performed on this fragment.
     */
    private final View.OnClickListener mOnClickListener = view -> {
        // Go to the correct screen depending on the clicked button.
        if (view.getId() == R.id.shaver_calibration_btn) {
            // Already completed, go to shaving
            if (mShavingSession.hasCalibrationComplete()) {
                // The button only reaches this branch after mCalibrationCompleteAnimListener has
                // re-enabled it and relabelled it "next".
                Navigation.findNavController(view).navigate(R.id.UIShavingStart);
            } else {
                onStartCalibration();
            }
        }
    };

    /**
     * This object will be triggered when the calibration state is changing.
     */
    private final CalibrationObserver mCalibrationObserver = state -> {
        // Adapt the UI depending on the calibration state.
        switch (state) {
            case CALIBRATION_STATE_UNKNOWN:
                onCalibrationStateUnknown();
                break;
            // Starting and waiting for MIN share one UI. Any state not listed leaves the UI
            // untouched.
            case CALIBRATION_STATE_STARTING:
            case CALIBRATION_STATE_WAITING_MIN:
                onCalibrationStateStartingOrWaitingMin(state);
                break;
            case CALIBRATION_STATE_WAITING_MAX:
                onCalibrationStateWaitingMax();
                break;
            case CALIBRATION_STATE_COMPLETE:
                onCalibrationStateComplete();
                break;
            case CALIBRATION_STATE_BUSY:
                onCalibrationStateBusy();
                break;
            default:
                break;
        }
    };

    /**
     * Handle start of calibration.
     */
    private void onStartCalibration() {
        Log.i(DTAG, "Request to start calibration");

        // Missing or unpaired shaver: display the discovering.
        final ShaverDeviceWrapper shaver = mShavingSession.getShaver();
        // No return here: discovery is shown, and the controller is still started so it can
        // connect once a shaver is found.
        if (shaver == null || !shaver.isPaired()) {
            showDiscovering();
        }

        // Disable the button now.
        UIUtils.setBtnEnabled(mBtnCalibration, false);

        // Start the calibration.
        mCalibrationController.start();
    }

    /**
     * Calibration state is unknown. Display start dialog.
     */
    private void onCalibrationStateUnknown() {
        Log.i(DTAG, "Calibration state unknown...");

        // Close the connections.
        closeConnections();

        // Initialize UI.
        mBtnCalibration.setText(R.string.SHAVER_SESSION_START);
        UIUtils.setBtnEnabled(mBtnCalibration, true);
        mBtnCalibration.setVisibility(View.VISIBLE);
        mHelp.setVisibility(View.VISIBLE);
        mHelp.setText(R.string.SHAVER_CALIBRATION_BEFORE_START);
        // Replacing the image also drops any Lottie animation left from an earlier run.
        mCalibrationImage.setImageResource(R.drawable.shaver_calibration_start);
        mCalibrationImageHelp.setVisibility(View.GONE);
        mTitle.setText(R.string.SHAVER_CALIBRATION_STEP1);
    }

    /**
     * Calibration state is busy. Tell the user that the shaver is busy.
     */
    private void onCalibrationStateBusy() {
        Log.i(DTAG, "Calibration state busy...");

        // Hide the discovery if shown.
        hideDiscovering();

        // Update the interface for the busy state.
        Transition transition = new AutoTransition();
        // Must be called before the views change, so the AutoTransition animates from the old
        // layout to the new one.
        TransitionManager.beginDelayedTransition(mContainer, transition);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not jump.
        mBtnCalibration.setVisibility(View.INVISIBLE);
        mHelp.setVisibility(View.VISIBLE);
        mHelp.setText(R.string.SHAVER_IS_BUSY);
        mCalibrationImage.setImageResource(R.drawable.shaver_calibration_start);
        mCalibrationImageHelp.setVisibility(View.GONE);
        mTitle.setText(R.string.SHAVER_CALIBRATION_TITLE);
    }

    /**
     * Calibration is starting or waiting for the MIN position.
     *
     * @param state The current state.
     */
    private void onCalibrationStateStartingOrWaitingMin(final ShaverCalibrationState state) {
        Log.i(DTAG, "Calibration state: " + state);

        // Hide the discovery if shown.
        hideDiscovering();

        // Update the interface for calibration in MIN position.
        final Transition transition = new AutoTransition();
        TransitionManager.beginDelayedTransition(mContainer, transition);
        mBtnCalibration.setVisibility(View.INVISIBLE);
        mHelp.setVisibility(View.VISIBLE);
        mHelp.setText(R.string.SHAVER_CALIBRATION_WAIT);
        mCalibrationImage.setImageResource(R.drawable.shaver_calibration_start);
        mCalibrationImageHelp.setVisibility(View.GONE);
        mTitle.setText(R.string.SHAVER_CALIBRATION_STEP2);
    }

    /**
     * Calibration is waiting for the MAX position.
     */
    private void onCalibrationStateWaitingMax() {
        Log.i(DTAG, "Calibration state waiting max...");

        // If the "Max" transition is already on going we do nothing.
        if (mCalibrationImage.getProgress() != 0.f) {
            return;
        }

        // Update the interface for calibration in MAX position.
        Transition transition = new AutoTransition();
        TransitionManager.beginDelayedTransition(mContainer, transition);
        mHelp.setVisibility(View.INVISIBLE);
        mCalibrationImageHelp.setVisibility(View.GONE);
        // The listener is registered before playAnimation so the end of this run is always
        // delivered.
        mCalibrationImage.addAnimatorListener(mCalibrationWaitingMaxAnimListener);
        mCalibrationImage.setAnimation(R.raw.lottie_shaver_calibration);
        mCalibrationImage.playAnimation();
        mTitle.setText(R.string.SHAVER_CALIBRATION_STEP3);
    }

    /**
     * Calibration state is complete. Display the release help and the complete title.
     */
    private void onCalibrationStateComplete() {
        Log.i(DTAG, "Calibration state complete...");

        // Add a listener for the end of the calibration transition.
        Transition transition = new AutoTransition()
                .addListener(mTransitionCalibrationCompleteListener);
        // The reversed "release" animation only starts once this layout transition ends, so the
        // two animations never overlap.
        TransitionManager.beginDelayedTransition(mContainer, transition);

        // Update the interface for the next step.
        mHelp.setVisibility(View.INVISIBLE);
        mCalibrationImageHelp.setText(R.string.SHAVER_CALIBRATION_ANIMATION_RELEASE);
        mCalibrationImageHelp.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.SHAVER_CALIBRATION_COMPLETE);
    }

    /**
     * When the "Max" animation ends we display the hold help.
     */
    private final AnimatorListenerAdapter mCalibrationWaitingMaxAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Calibration already complete: ignore the end of this animation.
            if (mShavingSession.hasCalibrationComplete()) {
                Log.w(DTAG, "WTF NOT REMOVED FROM PREVIOUS Max ANIMATION....");
                return;
            }

            final TransitionSet transition =
                    new AutoTransition().setInterpolator(new FastOutSlowInInterpolator());
            TransitionManager.beginDelayedTransition(mContainer, transition);

            // Display the hold help.
            mCalibrationImageHelp.setText(R.string.SHAVER_CALIBRATION_ANIMATION_HOLD);
            mCalibrationImageHelp.setVisibility(View.VISIBLE);

            // Remove this listener.
            mCalibrationImage.removeAnimatorListener(this);
        }
    };

    /**
     * When the calibration is completed with an animation we register for the end of transition.
     */
    private final TransitionListenerAdapter mTransitionCalibrationCompleteListener = new TransitionListenerAdapter() {
        @Override
        public void onTransitionEnd(final Transition transition) {
            // Register on the end of calibration complete animation.
            mCalibrationImage.addAnimatorListener(mCalibrationCompleteAnimListener);
            // Play the animation in reverse and listen to its end.
            mCalibrationImage.reverseAnimationSpeed();
            mCalibrationImage.playAnimation();
        }
    };

    /**
     * When the "Release" animation complete we can activate the button to shave.
     */
    private final AnimatorListenerAdapter mCalibrationCompleteAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(final Animator animator) {
            // This listener is only meant for the reversed playback after completion. An end event
            // before completion is ignored, and the listener stays attached.
            if (!mShavingSession.hasCalibrationComplete()) {
                Log.w(DTAG, "WTF NOT REMOVED FROM PREVIOUS COMPLETE ANIMATION....");
                return;
            }

            TransitionManager.beginDelayedTransition(mContainer);

            // Enable and display the next button.
            UIUtils.setBtnEnabled(mBtnCalibration, true);
            mBtnCalibration.setText(R.string.wizard_next);
            mBtnCalibration.setVisibility(View.VISIBLE);

            // Removing the listener.
            mCalibrationImage.removeAnimatorListener(this);
        }
    };
}
