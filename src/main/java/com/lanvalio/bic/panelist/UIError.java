/*
 * Shows an error screen whose title, message, navigation targets and retry action come from the
 * activity-scoped UIErrorModel. Pressing retry either pops back or navigates to the model's next
 * screen, popping up to its previous one. It then runs the model's retry runnable, if there is
 * one. The system back button is intercepted and only logged, so back does not leave this screen.
 */
package com.lanvalio.bic.panelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.model.UIErrorModel;

import javax.annotation.Nonnull;

public class UIError extends UIBase
{
    private static final String DTAG = "UIError";

    // ----- Properties -----------------------------------------------------------------------------------------------

    private UIErrorModel  mModel   = null;
    private View          mView    = null;

    // ----- Overrides ------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
        FragmentActivity activity = requireActivity();
        // Registered with this fragment as owner, so the callback is active while the fragment is
        // started and is removed when it is destroyed. Because it is created enabled and only
        // logs, back presses do nothing here.
        activity.getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreateView()");
        // The first inflated view is cached and returned when the view is recreated, for example
        // on return from the back stack. onViewCreated still runs each time and rebinds the texts
        // and the listener.
        if (mView != null) return mView;
        mView = inflater.inflate(R.layout.error, container, false);

        offsetStatusBar((mView.findViewById(R.id.error_title)));

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onViewCreated()");

        // Get common data model for the activity
        FragmentActivity activity = requireActivity();
        // Scoped to the activity rather than this fragment, so every fragment of this activity
        // gets the same model instance.
        mModel = new ViewModelProvider(
                activity).get(UIErrorModel.class);


        ((TextView) view.findViewById(R.id.error_title)).setText(mModel.getTitleRes());
        ((TextView) view.findViewById(R.id.error_message)).setText(mModel.getMessageRes());
        view.findViewById(R.id.error_retry_btn).setOnClickListener(mOnClickListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(DTAG, "onResume()");
    }

    @Override
    public void onDestroy()
    {
        Log.i(DTAG, "onDestroy()");
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // ---------- Listeners -------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------

    private final View.OnClickListener mOnClickListener = (View v) -> {
        if (v.getId() == R.id.error_retry_btn) {
            onRetry();
        }
    };

    // ---------------------------------------------------------------------------------------------------------------
    // ---------- Private -------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------

    private void onRetry()
    {
        NavController navController = Navigation.findNavController(mView);
        int current  = mModel.getNextUI();
        int previous = mModel.getPrevUI();
        Runnable retryRunnable = mModel.getRetryRunnable();
        // Equal ids pop this error entry off the stack. Otherwise, with previous A and next B,
        // entries above A are popped, A is kept because inclusive is false, and B is pushed,
        // giving ... A, B.
        if (previous == current)
        {
            navController.popBackStack();
        } else {
            navController.navigate(current,
                    null,
                    UIMainNavigator.getNavOptionsBuilder()
                            .setPopUpTo(previous, false)
                            .build());
        }

        // Runs after the navigation call, using the runnable read from the model before
        // navigating.
        if (retryRunnable != null) retryRunnable.run();
    }

    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            Log.i(DTAG, "User pressed back...");
        }
    };

}
