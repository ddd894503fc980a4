/*
 * Shows the final page of a shaving session, clearing the shared ShavingSession each time it
 * resumes. The done button and the back button both finish the activity.
 */
package com.lanvalio.bic.panelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.model.ShavingSession;

import javax.annotation.Nonnull;

/**
 * Shaver/Shaving: Done page.
 *  - Notify the user that the current shaving session is completed.
 *  - Allow the user to prepare for a new session.
 */
public class UIShavingDone extends UIBase {

    private final static String DTAG = "UIShavingDone";

    /**
     * Activity-scoped, so clearing it here resets the state every other screen of the activity
     * reads.
     */
    private ShavingSession mShavingSession = null;

    private View mView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        // ViewModel
        FragmentActivity activity = requireActivity();
        ViewModelProvider provider = new ViewModelProvider(activity);
        mShavingSession = provider.get(ShavingSession.class);

        // Callback
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        dispatcher.addCallback(this, mBackPressedCallback);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        // Reuses the view built the first time instead of inflating it again.
        if (mView != null) {
            return mView;
        }

        mView = inflater.inflate(R.layout.shaving_done, container, false);
        View title = mView.findViewById(R.id.shaving_done_title);
        offsetStatusBar(title);

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");
        // One listener serves the button; it checks the view id before acting.
        view.findViewById(R.id.shaving_done_btn).setOnClickListener(mOnClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()...");
        // Cleared on every resume, not only the first, so nothing from the finished session
        // survives a return to this page.
        mShavingSession.clear();
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()...");
        super.onDestroy();
    }

    private void onDone() {
        // Finishing the activity ends the whole flow rather than going back to an earlier screen.
        requireActivity().finish();
    }

    /** Listener: done button click. */
    private final View.OnClickListener mOnClickListener = (v) -> {
        final int id = v.getId();
        if ( id == R.id.shaving_done_btn ) {
            onDone();
        }
    };

    /** OnBackPressedCallback: user press back. */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back is routed to the same handler as the button, so returning to earlier session
            // screens is not possible from here.
            UIShavingDone.this.onDone();
        }
    };

}
