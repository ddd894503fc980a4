/*
 * Questionnaire shown after a shaving session: it loads the after-questionnaire URL and, once a
 * page whose URL contains /finished/ has fully loaded, clears the activity-scoped ShavingSession
 * and navigates to the dashboard or to the shaving-done screen.
 */
package com.lanvalio.bic.panelist;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.model.ShavingSession;

public class UIQuestionnaireAfter
        extends UIQuestionnaire {

    private static final String DTAG = "UIQuestionnaireAfter";

    /**
     * Matched as a substring, trailing slash included.
     */
    private static final String mEndUrl = "/finished/";

    private APPSettings mAppSettings = null;
    private ShavingSession mShavingSession = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()...");

        mAppSettings = APPSettingsManager.getInstance(requireContext()).getSettings();

        final FragmentActivity owner = requireActivity();
        mShavingSession = new ViewModelProvider(owner).get(ShavingSession.class);
    }

    @Override
    String getUrl() {
        return getSettings().getQuestionnaireAfterUrl();
    }

    @Override
    void onLoadingUrl(String url, int progress) {
        Log.i(DTAG, "Loading " + url + " progress: " + progress);
        // Only fully loaded pages are checked.
        if (progress != 100) {
            return;
        }

        if (url.contains(mEndUrl)) {
            mShavingSession.clear();

            // The app settings choose the destination, e.g. user squad goes to the dashboard.
            final @IdRes int dest = mAppSettings.isForUserSquad()
                    ? R.id.UIDashboard
                    : R.id.UIShavingDone;

            final NavController navCtl = NavHostFragment.findNavController(UIQuestionnaireAfter.this);
            // Popping up to dest, inclusive, removes any existing dest entry and everything above
            // it before navigating.
            navCtl.navigate(
                    dest, null,
                    UIMainNavigator.getNavOptionsBuilder()
                            .setPopUpTo(dest, true)
                            .build());
        }
    }

    /**
     * Only logs, so once the web history is empty a back press stays on this screen.
     */
    @Override
    void onBackPressed() {
        Log.i(DTAG, "Back pressed...");
    }
}
