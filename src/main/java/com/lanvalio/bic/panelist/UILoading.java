/*
 * Shows a loading screen driven by the activity-scoped LoadingModel. Its title is set once, and
 * observers react to the model's state and progress. On success it pops back when next equals
 * previous, or otherwise navigates to the model's next screen. On failure it posts the model's
 * error runnable half a second later. Progress values set the visibility and level of a layered
 * progress drawable.
 */
package com.lanvalio.bic.panelist;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.model.LoadingModel;

import javax.annotation.Nonnull;

public class UILoading extends UIBase
{
    private static final String DTAG = "UILoading";

    // ----- Properties -----------------------------------------------------------------------------------------------

    private LoadingModel  mModel                   = null;
    private View          mView                    = null;
    private View          mLoadingProgressContainer = null;
    private ImageView     mLoadingProgress         = null;

    // ----- Overrides ------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onCreateView()");
        // The first inflated view is cached and returned on later calls, so onViewCreated runs
        // again on the same View object.
        if (mView != null) return mView;
        mView = inflater.inflate(R.layout.loading, container, false);

        offsetStatusBar(mView.findViewById(R.id.loading_title));
        offsetStatusBar(mView.findViewById(R.id.loading_animation));

        return mView;
    }


    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState)
    {
        Log.i(DTAG, "onViewCreated()");

        // Get common data model for the activity
        FragmentActivity activity = requireActivity();
        mModel = new ViewModelProvider(
                activity).get(LoadingModel.class);


        ((TextView) view.findViewById(R.id.loading_title)).setText(mModel.getTitle());
        mLoadingProgressContainer = view.findViewById(R.id.loading_progress_container);
        mLoadingProgress          = view.findViewById(R.id.loading_progress);

        mModel.observeState(UILoading.this, mStateObserver);
        mModel.observeProgress(UILoading.this, mProgressObserver);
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
    // ---------- Observers -------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------

    private final Observer<LoadingModel.State> mStateObserver = (@Nonnull LoadingModel.State state) -> {
        Log.i(DTAG, "Loading state: " + state);
        // Each listed state maps to one handler; any other value falls through with no action.
        switch (state)
        {
            case STARTED:   onLoadingStarted();   break;
            case SUCCEEDED: onLoadingSucceeded(); break;
            case FAILED:    onLoadingFailed();    break;
        }
    };


    /**
     * The Float is unboxed when passed to onProgressChanged, so a null progress value would throw
     * NullPointerException.
     */
    private final Observer<Float> mProgressObserver = this::onProgressChanged;

    // ---------------------------------------------------------------------------------------------------------------
    // ---------- Private -------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------

    private void onLoadingStarted() {
        // nothing to do ATM
    }

    private void onLoadingSucceeded() {
        NavController navController = Navigation.findNavController(mView);
        int current =  mModel.getNextUI();
        int previous = mModel.getPrevUI();
        // Equal ids pop this loading entry. Otherwise popUpTo(previous, false) clears the entries
        // above previous and pushes next, turning ... A, Loading into ... A, B.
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
    }

    private void onLoadingFailed() {
        Runnable runnable = mModel.getErrorRunnable();
        // postDelayed on a view runs the runnable on the main thread after 500 ms. With no error
        // runnable set, a failure leaves this screen showing.
        if (runnable != null)  mLoadingProgressContainer.postDelayed(runnable,500);
    }

    private void onProgressChanged(float progress)
    {
        // Exactly 0 hides the container but keeps its layout space, since INVISIBLE is used rather
        // than GONE. Any other value, even a tiny one, shows it.
        if (progress == 0) {
            mLoadingProgressContainer.setVisibility(View.INVISIBLE);
        } else {
            mLoadingProgressContainer.setVisibility(View.VISIBLE);
        }
        // Drawable levels run from 0 to 10000, so progress is expected as a fraction from 0 to 1:
        // 0.25 gives 2500. A progress of 0.00004 gives level 0 yet leaves the container visible.
        final int level = Math.round( progress * 10000);

        // Requires the ImageView's drawable to be a LayerDrawable with a layer whose id is
        // progress_custom_horizontal_level; otherwise the cast or the setLevel call fails.
        LayerDrawable ld = (LayerDrawable) mLoadingProgress.getDrawable();

        final Drawable drawable = ld.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel returns true only when the new level changed the drawable, so a repeated level
        // causes no redraw.
        if ( drawable.setLevel(level)) drawable.invalidateSelf();
    }
}
