/*
 * Acts as the app's navigation host and picks the next screen from shared view-model state, stored
 * settings and cloud replies. onCreate takes activity-scoped models plus the settings and cloud
 * manager instances. onResume attaches observers and a cloud listener. When the splash finishes,
 * the stored QR code is put into the session. A QR code then picks a target screen, shows
 * UILoading and fetches credentials. Cloud callbacks for that same code create a cloud session or
 * mark loading as succeeded or failed. When a shaver or base update completes, its address is
 * saved and navigation moves on.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.CloudEventListener;
import com.lanvalio.bic.panelist.cloud.CloudManager;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.bic.panelist.model.AuthenticationObserver;
import com.lanvalio.bic.panelist.model.AuthenticationState;
import com.lanvalio.bic.panelist.model.CalibrationObserver;
import com.lanvalio.bic.panelist.model.LoadingModel;
import com.lanvalio.bic.panelist.model.QrCodeObserver;
import com.lanvalio.bic.panelist.model.ShaverBaseUpdateObserver;
import com.lanvalio.bic.panelist.model.ShaverHeadObserver;
import com.lanvalio.bic.panelist.model.ShaverUpdateObserver;
import com.lanvalio.bic.panelist.model.ShaverUpdateState;
import com.lanvalio.bic.panelist.model.ShavingObserver;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.model.SplashPlayerModel;
import com.lanvalio.bic.panelist.model.SplashPlayerObserver;
import com.lanvalio.bic.panelist.model.SplashPlayerState;
import com.lanvalio.bic.panelist.model.UIErrorModel;

import javax.annotation.Nonnull;

public class UIMain extends NavHostFragment {

    // region Attributes

    private static final String DTAG = "UIMain";

    /**
     * Shared with other fragments of the same activity because it comes from the activity-scoped
     * ViewModelProvider. Its QR code, devices and head state drive most routing below.
     */
    private ShavingSession mSession = null;

    private LoadingModel mLoadingModel = null;

    private UIErrorModel mErrorModel = null;

    private SplashPlayerModel mSplashModel = null;

    /**
     * Persistent per-user state: stored QR code, paired shaver and base addresses, first-session
     * and questionnaire flags. Every routing chain reads it.
     */
    private APPSettings mSettings = null;

    private CloudManager mCloudManager = null;

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        // Get activity reference to be able to share shavingSession state
        final Context context = requireContext();
        // Scoping the provider to the activity rather than this fragment makes each get() return
        // the instance other fragments of the activity also receive.
        final ViewModelProvider provider = new ViewModelProvider(requireActivity());

        mErrorModel = provider.get(UIErrorModel.class);
        mLoadingModel = provider.get(LoadingModel.class);
        mSession = provider.get(ShavingSession.class);
        mSplashModel = provider.get(SplashPlayerModel.class);

        mSettings = APPSettingsManager.getInstance(context).getSettings();
        mCloudManager = CloudManager.getInstance(context);
    }

    public View onCreateView(@Nonnull final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        final View view = inflater.inflate(R.layout.main, container, false);
        // Gives the inflated view this fragment's id. UIMainNavigator is built with getId() as its
        // container id, so child fragments are placed into this view.
        view.setId(getId());

        return view;
    }

    public void onViewCreated(@Nonnull final View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");

        // Observers are attached here, not in onCreate, so getViewLifecycleOwner() is available.
        // They are tied to the view's lifecycle owner.
        mSplashModel.observe(getViewLifecycleOwner(), mSplashObserver);
        mSession.observe(getViewLifecycleOwner(), mQrCodeObserver);
        mSession.observe(getViewLifecycleOwner(), mShaverUpdateObserver);
        mSession.observe(getViewLifecycleOwner(), mShaverBaseUpdateObserver);
        mSession.observe(getViewLifecycleOwner(), mCalibrationObserver);
        mSession.observe(getViewLifecycleOwner(), mShavingObserver);
        mSession.observe(getViewLifecycleOwner(), mAuthenticationObserver);
        mSession.observe(getViewLifecycleOwner(), mShaverHeadObserver);

        // Paired with the unregister in onDestroy. Until then, every cloud reply reaches
        // mCloudEventListener, which filters by the session's current QR code.
        CloudManager.register(mCloudEventListener);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");

        CloudManager.unregister(mCloudEventListener);
        super.onDestroy();
    }

    // region UIMain Navigator

    @Override
    protected void onCreateNavController(@Nonnull NavController controller) {
        super.onCreateNavController(controller);
        Log.i(DTAG, "Request to create Navigation Controller");

        // The navigator carries the same "fragment" name as the default fragment navigator, so
        // addNavigator replaces it. Every fragment destination then goes through UIMainNavigator's
        // animation defaults.
        final UIMainNavigator navigator =
              new UIMainNavigator(requireContext(), getChildFragmentManager(), getId());
        controller.getNavigatorProvider().addNavigator(navigator);
    }

    // endregion

    // region Splash Screen

    private void onSplashScreenFinished() {
        // Feeds the stored QR code, possibly null, into the session. mQrCodeObserver sends null to
        // UIWelcome and a code to onQrCodeChanged.
        mSession.setQrCode(mSettings.getQrCode());
    }

    private final SplashPlayerObserver mSplashObserver = (state) -> {
        Log.i(DTAG, "New Splash screen player state -> " + state);

        if (state == SplashPlayerState.FINISHED) {
            onSplashScreenFinished();
        }
    };

    // endregion

    // region QR Code

    private void onQrCodeChanged(@Nonnull final QrCodeContent qrCode) {
        // Chosen by a first-match chain. Example: a stored code from another squad plus a newly
        // scanned code not for the user's squad clears code, shaver and base first, so both device
        // checks see none and the result is UIUserInfo. With both devices and a code stored, a
        // user-squad code, first session done, questionnaire filled and no calibration required,
        // the result is UIShavingStart.
        int nextID;

        // Check change of QR Code for different squad
        if (!qrCode.isForUserSquad() && mSettings.hasQrCode()) {
            // Scan this QR Code and clear related settings
            mSettings.setQrCode(null);
            // Clearing must happen before the chain below so the device checks see the reset
            // state.
            mSettings.setShaver(null);
            mSettings.setShaverBase(null);
        }

        if (mSettings.hasNoShaver() && mSettings.hasNoShaverBase()) {
            // First time scan user info, required those info for calibration
            nextID = R.id.UIUserInfo;
        } else if (mSettings.hasNoShaver()) {
            // Current base do not have an associate shaver
            nextID = R.id.UIShaverPairing;
        } else if (mSettings.hasNoShaverBase()) {
            // Current shaver do not have an associate base
            nextID = R.id.UIShaverBasePairing;
        } else if (mSettings.hasQrCode() && mSession.hasShaverHeadStateUnknown()) {
            // Case when User directly launch application without removing the shaver
            nextID = R.id.UIDashboard;
        } else if (qrCode.isForUserSquad()) {
            // Case when user his fully registered
            if (mSettings.hasNoFirstSession()) {
                // The same three-step sub-chain appears in onShaverUpdated, onShaverBaseUpdated
                // and onShaverHeadCurrent. Changing the order here without changing it there gives
                // inconsistent routing.
                nextID = R.id.UIShaverCalibration;
            } else if (mSettings.hasNotFilledQuestionnaireBefore()) {
                nextID = R.id.UIQuestionnaireBefore;
            } else if (mSession.isShaverCalibrationRequired()) {
                nextID = R.id.UIShaverCalibration;
            } else {
                nextID = R.id.UIShavingStart;
            }
        } else {
            // Previous registered shaver and shaverbase but not for this Squad
            nextID = R.id.UIQuestionnaireBefore;
        }

        // Handed to the loading model with nextID. On failure it sets up the error screen to
        // return to UILoading, and its retry re-sends the fetch for this same qrCode. Then the
        // loading model is reset and started, UILoading is shown, and only afterwards is the fetch
        // sent, so the screen is in front when the reply arrives.
        final Runnable retry = () -> {
            // Prepare a retry action that redo the service check when user press the retry button
            final Runnable retryAction = () -> {
                // Restarting the loading state before re-sending lets the loading screen show
                // progress again for the retried fetch.
                mLoadingModel.setState(LoadingModel.State.STARTED);
                mCloudManager.sendCredentialsFetch(qrCode);
            };

            // In case of failure, redirect to UILoading
            mErrorModel.reset()
                  .withTitle(R.string.SHAVER_ERROR_TITLE)
                  .withMessage(R.string.SHAVER_ERROR_NETWORK_MESSAGE)
                  .withPrevUI(R.id.UILoading)
                  .withNextUI(R.id.UILoading)
                  .withRetryRunnable(retryAction);
            findNavController(this).navigate(R.id.UIError);
        };

        // Prepare a retry action and UI transition to see the loading screen with appropriate
        // loading steps
        mLoadingModel.reset()
              .setMeta(R.string.SHAVER_QR_CODE_CHECK, R.id.UIQrCodeScanner, nextID, retry)
              .setState(LoadingModel.State.STARTED);

        // Show the loading screen while the credentials are fetched
        findNavController(this).navigate(R.id.UILoading,
                                         null,
                                         UIMainNavigator.getNavOptionsBuilder()
                                               .setPopExitAnim(com.lanvalio.appkit.R.anim.slide_out_left)
                                               .build());

        // Navigation done, the loading screen will be in foreground during this move and update
        // his display once the service will be done.
        mCloudManager.sendCredentialsFetch(qrCode);
    }

    /**
     * Called with each new QR code value from the session, including the one set when the splash
     * finishes.
     */
    private final QrCodeObserver mQrCodeObserver = (qrCode) -> {
        Log.i(DTAG, "New QrCode -> " + qrCode);

        if (qrCode == null) {
            // Go back to welcome screen when QR code reset to null
            findNavController(this).navigate(R.id.UIWelcome);
        } else {
            onQrCodeChanged(qrCode);
        }
    };

    // endregion

    // region Authentication

    private final AuthenticationObserver mAuthenticationObserver = (state) -> {
        Log.i(DTAG, "New authentication state -> " + state);
    };

    // endregion

    // region Shaver Calibration

    private final CalibrationObserver mCalibrationObserver = (state) -> {
        Log.i(DTAG, "New shaver calibration state -> " + state);
    };

    // endregion

    // region Shaver FOTA

    private void onShaverUpdated() {
        // Runs when a shaver update reaches STATE_UPDATED. It saves the shaver address only for a
        // user-squad session with no shaver stored, then routes. A missing base wins over
        // everything and leads to UIShaverBasePairing.
        final QrCodeContent qrCode = mSession.getQrCode();
        int nextID;
        boolean saveQrCode = false;

        // Save shaver mac address in Settings when current session belong to a new shaver
        if (mSession.isForUserSquad() && mSettings.hasNoShaver()) {
            // The session's connected shaver supplies the address stored as the paired shaver.
            final String macAddress = mSession.getShaver().getAddress();
            mSettings.setShaver(macAddress);
        }

        if (mSettings.hasNoShaverBase()) {
            // New shaver but same base, request to pair
            nextID = R.id.UIShaverBasePairing;
        } else if (qrCode.isForUserSquad()) {
            // Same shaver and base but removed if for reconnection (out of bluetooth range)
            if (mSettings.hasNoFirstSession()) {
                nextID = R.id.UIShaverCalibration;
            } else if (mSettings.hasNotFilledQuestionnaireBefore()) {
                nextID = R.id.UIQuestionnaireBefore;
            } else if (mSession.isShaverCalibrationRequired()) {
                nextID = R.id.UIShaverCalibration;
            } else {
                nextID = R.id.UIShavingStart;
            }
            // The scanned code is kept only on the user-squad path and only when none is stored
            // yet, so an existing stored code is never overwritten here.
            saveQrCode = mSettings.hasNoQrCode();
        } else {
            // Previous registered shaver and base, but entered on other squad
            nextID = R.id.UIQuestionnaireBefore;
        }

        if (saveQrCode) {
            Log.i(DTAG, "Saving this new QrCode...");
            mSettings.setQrCode(qrCode);
        }

        // Pops back to UIShaverPairing, which stays on the stack because inclusive is false,
        // before pushing nextID. Screens shown during pairing and the update do not remain on the
        // back stack.
        final NavOptions options = UIMainNavigator.getNavOptionsBuilder()
              .setPopUpTo(R.id.UIShaverPairing, false)
              .build();
        findNavController(this).navigate(nextID, null, options);
    }

    private final ShaverUpdateObserver mShaverUpdateObserver = (state) -> {
        // STATE_PROGRESS_CHANGED is left out of the log; every other state is logged, but only
        // STATE_UPDATED leads to navigation.
        if (state != ShaverUpdateState.STATE_PROGRESS_CHANGED) {
            Log.i(DTAG, "Shaver update state -> " + state);
        }

        if (state == ShaverUpdateState.STATE_UPDATED) {
            onShaverUpdated();
        }
    };

    /**
     * Base counterpart of onShaverUpdated. There is no missing-device branch, so routing depends
     * only on the QR code's squad and the session flags.
     */
    private void onShaverBaseUpdated() {
        final QrCodeContent qrCode = mSession.getQrCode();
        int nextID;
        // Computed before the base address is written, and it depends only on the QR code and the
        // stored code, not on the base.
        boolean saveQrCode = qrCode.isForUserSquad() && mSettings.hasNoQrCode();

        // Save base mac address in Settings when current session belong to a new base
        if (mSession.isForUserSquad() && mSettings.hasNoShaverBase()) {
            // The session's connected base supplies the address stored as the paired base.
            final String macAddress = mSession.getShaverBase().getAddress();
            mSettings.setShaverBase(macAddress);
        }

        final NavController controller = findNavController(this);

        if (qrCode.isForUserSquad()) {
            if (mSettings.hasNoFirstSession()) {
                nextID = R.id.UIShaverCalibration;
            } else if (mSettings.hasNotFilledQuestionnaireBefore()) {
                nextID = R.id.UIQuestionnaireBefore;
            } else if (mSession.isShaverCalibrationRequired()) {
                nextID = R.id.UIShaverCalibration;
            } else {
                nextID = R.id.UIShavingStart;
            }
        } else {
            // Previous registered shaver and base, but entered on other squad
            nextID = R.id.UIQuestionnaireBefore;
        }

        if (saveQrCode) {
            Log.i(DTAG, "Saving this new QrCode...");
            mSettings.setQrCode(qrCode);
        }

        final NavOptions options = UIMainNavigator.getNavOptionsBuilder()
              .setPopUpTo(R.id.UIShaverBasePairing, false)
              .build();
        // Pops back to UIShaverBasePairing, keeping it, before showing nextID.
        controller.navigate(nextID, null, options);
    }

    private final ShaverBaseUpdateObserver mShaverBaseUpdateObserver = (state) -> {
        if (state != ShaverUpdateState.STATE_PROGRESS_CHANGED) {
            Log.i(DTAG, "Shaver base update state -> " + state);
        }

        if (state == ShaverUpdateState.STATE_UPDATED) {
            onShaverBaseUpdated();
        }
    };

    // endregion

    // region Shaver Head Mounting.

    private void onShaverHeadNew() {
        // A newly mounted head sends the user to scan a QR code, which re-enters routing through
        // mQrCodeObserver.
        final NavController controller = findNavController(this);
        controller.navigate(R.id.UIQrCodeScanner);
    }

    /**
     * Same order as the device and session checks in onQrCodeChanged, minus the QR code squad
     * tests. A missing shaver is checked before a missing base.
     */
    private void onShaverHeadCurrent() {
        final NavController controller = findNavController(this);

        if (mSettings.hasNoShaver()) {
            controller.navigate(R.id.UIShaverPairing);
        } else if (mSettings.hasNoShaverBase()) {
            controller.navigate(R.id.UIShaverBasePairing);
        } else if (mSettings.hasNoFirstSession()) {
            controller.navigate(R.id.UIShaverCalibration);
        } else if (mSettings.hasNotFilledQuestionnaireBefore()) {
            controller.navigate(R.id.UIQuestionnaireBefore);
        } else if (mSession.isShaverCalibrationRequired()) {
            controller.navigate(R.id.UIShaverCalibration);
        } else {
            controller.navigate(R.id.UIShavingStart);
        }
    }

    private final ShaverHeadObserver mShaverHeadObserver = (state) -> {
        Log.i(DTAG, "New Shaver head state -> " + state);

        // Only the NEW and CURRENT head states navigate; every other state is logged and otherwise
        // ignored.
        switch (state) {
            case SHAVER_HEAD_NEW:
                onShaverHeadNew();
                break;

            case SHAVER_HEAD_CURRENT:
                onShaverHeadCurrent();
                break;

            default:
                break;
        }
    };

    // endregion

    // region Shaving Session

    private final ShavingObserver mShavingObserver = (state) -> {
        Log.i(DTAG, "New shaving state -> " + state);
    };

    // endregion

    // region Cloud events listener

    private boolean isCurrentQrCode(final QrCodeContent qrCode) {
        // Matches by equals against the session's code. Replies for an earlier scan, or arriving
        // while the session has no code, return false and are dropped.
        final QrCodeContent currentCode = mSession.getQrCode();
        return currentCode != null && currentCode.equals(qrCode);
    }

    private boolean isCurrentQrCodeId(@Nonnull final String id) {
        final QrCodeContent currentCode = mSession.getQrCode();
        // Session-creation replies carry only an id, so matching is delegated to the code's own id
        // comparison. With no session code the result is false.
        return currentCode != null && currentCode.isCurrentQrCodeId(id);
    }

    private void onCloudCredentialsFetched() {
        // If the code is for the user's squad, both devices are stored and a different code is
        // stored, the stored code is replaced. Then, if either device is missing, a cloud session
        // is created for this code's id and loading stays STARTED until onCloudSessionCreated.
        // Otherwise loading succeeds at once.
        final QrCodeContent qrCode = mSession.getQrCode();

        // Shaver and base already paired and a QR code already stored locally
        if (qrCode.isForUserSquad() &&
            (mSettings.hasShaverBase() && mSettings.hasShaver()) &&
            mSettings.hasQrCode()) {
            if (!mSettings.qrCodeEquals(qrCode)) {
                // Case when final QRCode was not the same that the scanned one
                Log.i(DTAG, "Saving this new QrCode...");
                mSettings.setQrCode(qrCode);
            }
        }

        if (mSettings.hasNoShaver() || mSettings.hasNoShaverBase()) {
            mCloudManager.sendSessionCreate(qrCode.getQrCodeId());
        } else {
            mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
        }
    }

    private void onCloudSessionCreated() {
        // Read from the cloud manager's settings, where the created session is expected after the
        // session-created event. It is copied into the shaving session before the auth state is
        // set to AUTHENTICATED.
        final CloudSession session = mCloudManager.getSettings().getCloudSession();

        // Save cloud session into Shaving Session
        mSession.setCloudSession(session)
              .setAuthState(AuthenticationState.AUTHENTICATED);

        // Completes the loading started in onQrCodeChanged for the case where a device still had
        // to be paired.
        mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
    }

    /**
     * Every callback here is filtered to the session's current QR code, so responses to superseded
     * requests change no state.
     */
    private final CloudEventListener mCloudEventListener = new CloudEventListener() {

        @Override
        public void onCloudCredentialsFetched(final QrCodeContent qrCode) {
            if (isCurrentQrCode(qrCode)) {
                UIMain.this.onCloudCredentialsFetched();
            }
        }

        @Override
        public void onCloudSessionCreated(final String id) {
            if (isCurrentQrCodeId(id)) {
                UIMain.this.onCloudSessionCreated();
            }
        }

        @Override
        public void onServerError(Object caller) {
            Log.i(DTAG, "Service Error for " + caller);
            // A QR code the server refuses fails the loading screen, as a timeout does.
            if (caller instanceof QrCodeContent && isCurrentQrCode((QrCodeContent) caller)) {
                mLoadingModel.setState(LoadingModel.State.FAILED);
            }
        }

        @Override
        public void onServerTimeout(Object caller) {
            Log.i(DTAG, "Service Error for " + caller);
            // Handled like onServerError: only a QrCodeContent caller equal to the session's code
            // fails loading, which lets the retry prepared in onQrCodeChanged run. Any other
            // caller is only logged.
            if (caller instanceof QrCodeContent && isCurrentQrCode((QrCodeContent) caller)) {
                mLoadingModel.setState(LoadingModel.State.FAILED);
            }
        }
    };

    // endregion
}
