package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.transition.TransitionManager;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;

import javax.annotation.Nonnull;

/**
 * This page is the welcome page, it should be the first one to be
 * displayed when opening the application.
 */
public class UIWelcome extends UIBase {

    private static final String DTAG = "UIWelcome";

    // Settings
    private APPSettings mSettings = null;

    // Views
    private View mView = null;
    private ViewGroup mMessageContainer = null;
    private View mMessagePrivacyContainer = null;
    private TextView mMessagePrivacyText = null;
    private View mMessageHelp = null;
    private View mBtnGo = null;

    /**
     * This callback is triggered when the user press the
     * BACK button to exit the application.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // This is the first page, so back finishes the whole activity instead of popping the
            // navigation stack.
            requireActivity().finish();
        }
    };

    // Button click listener
    private final View.OnClickListener mOnClickListener = (View v) -> {
        // Save in settings that the user read and accepted
        // the privacy policy
        mSettings.setPrivacyAccepted();
        // Go to next page
        final NavController controller = Navigation.findNavController(v);
        // Acceptance is saved before navigating, so bindPrivacy shows the help message instead of
        // the checkbox on later visits.
        controller.navigate(R.id.UIQrCodeScanner);
    };

    /**
     * This callback gets triggered when the user toggles the switch
     * regarding the privacy policy.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckListener = (e, val) -> {
        // Allow to continue only when checked
        mBtnGo.setEnabled(val);
    };


    /**
     * Called when the fragment is created. This is called after onAttach and before
     * onCreateView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        final FragmentActivity act = requireActivity();
        // The callback is registered with this fragment as lifecycle owner. It therefore applies
        // only while the fragment is at least started and is removed when the fragment is
        // destroyed.
        final OnBackPressedDispatcher dispatcher = act.getOnBackPressedDispatcher();

        // Override android back press event
        dispatcher.addCallback(this, mBackPressedCallback);

        // Get local settings
        mSettings = APPSettingsManager.getInstance(requireContext()).getSettings();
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
            // Return the kept view so it is not inflated again. onViewCreated still re-binds it.
            return mView;
        }
        // Create view from resources
        mView = inflater.inflate(R.layout.welcome, container, false);

        // Account for the status bar
        final View titleView = mView.findViewById(R.id.welcome_title);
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

        // Welcome message views
        mMessageContainer = view.findViewById(R.id.welcome_message_container);
        mMessagePrivacyContainer = view.findViewById(R.id.welcome_message_privacy_container);
        mMessagePrivacyText = view.findViewById(R.id.welcome_message_privacy_text);
        mMessageHelp = view.findViewById(R.id.welcome_message);

        // Privacy switch event callback
        final CheckBox chk = view.findViewById(R.id.welcome_message_privacy_switch);
        chk.setOnCheckedChangeListener(mCheckListener);

        // Go button callback
        mBtnGo = view.findViewById(R.id.welcome_go_btn);
        mBtnGo.setOnClickListener(mOnClickListener);

        // Bind privacy and url
        bindPrivacyUrl();
        // This must run after mBtnGo is assigned, because bindPrivacy sets the button's enabled
        // state.
        bindPrivacy();
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()...");
    }

    /**
     * Called when the fragment is no longer in use. This is called after onStop()
     * and before onDetach().
     */
    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()...");
        super.onDestroy();
    }

    /**
     * Bind the privacy status according to current user settings.
     */
    private void bindPrivacy() {
        final boolean accepted = mSettings.hasPrivacyAccepted();
        // Notify container
        TransitionManager.beginDelayedTransition(mMessageContainer);

        if (accepted) {
            mMessageHelp.bringToFront();
            // bringToFront only reorders the children. requestLayout and invalidate make the
            // container lay out and redraw in the new order.
            mMessageContainer.requestLayout();
            mMessageContainer.invalidate();

            // Display the NEXT PAGE button
            mMessagePrivacyContainer.setVisibility(View.INVISIBLE);
            mMessageHelp.setVisibility(View.VISIBLE);
            // Once the policy has been accepted, Go is enabled without the checkbox being shown.
            mBtnGo.setEnabled(true);
        } else {
            mMessagePrivacyContainer.bringToFront();
            mMessageContainer.requestLayout();
            mMessageContainer.invalidate();

            // Display the PRIVACY POLICY switch
            mMessageHelp.setVisibility(View.INVISIBLE);
            mMessagePrivacyContainer.setVisibility(View.VISIBLE);
            // Go stays disabled until the checkbox is checked, which mCheckListener handles.
            mBtnGo.setEnabled(false);
        }
    }

    /**
     * Bind the privacy policy URL.
     */
    private void bindPrivacyUrl() {
        final Context ctx = mMessagePrivacyText.getContext();
        final String acceptance = ctx.getString(R.string.SHAVER_ACCEPT_PRIVACY_POLICY);

        // Prepare the hyperlink for Privacy Policy
        final String link = ctx.getString(R.string.PRIVACY_POLICY_URL);
        final String fmt = "<a href=\"%s\">%s</a>";
        // The URL becomes the href and the acceptance text becomes the anchor text. Both are
        // inserted as they are, without HTML escaping.
        final String str = String.format(fmt, link, acceptance);
        // Produce HTML string
        mMessagePrivacyText.setText(Html.fromHtml(str));

        // Bind friendly URL
        final MovementMethod method = LinkMovementMethod.getInstance();
        // Without LinkMovementMethod the anchor would only be styled, and tapping it would not
        // open the URL.
        mMessagePrivacyText.setMovementMethod(method);
    }
}
