/*
 * Questionnaire shown before a session: it loads the before-questionnaire URL, moves to the selfie
 * screen once a fully loaded page's URL contains /finished, and pops the navigation back stack on
 * back.
 */
package com.lanvalio.bic.panelist;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;

public class UIQuestionnaireBefore
        extends UIQuestionnaire {

    private static final String DTAG = "UIQuestionnaireBefore";
    /**
     * No trailing slash, so any URL containing /finished matches, including /finished/.
     */
    private static final String mEndUrl = "/finished";

    @Override
    String getUrl() {
        return getSettings().getQuestionnaireBeforeUrl();
    }

    @Override
    void onLoadingUrl(String url, int progress) {
        Log.i(DTAG, "Loading: " + url + " progress: " + progress);
        if (progress != 100) {
            return;
        }

        if (url.contains(mEndUrl)) {
            // The controller is found from the cached container view.
            final NavController navCtl = Navigation.findNavController(getContainer());
            navCtl.navigate(R.id.UISelfie);
        }
    }

    @Override
    void onBackPressed() {
        Log.i(DTAG, "onBackPressed...");
        // Reached only after the web history is exhausted.
        final NavController navCtl = Navigation.findNavController(getContainer());
        navCtl.popBackStack();
    }
}
