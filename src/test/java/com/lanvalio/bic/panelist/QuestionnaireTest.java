/*
 * Opens MainActivity at a questionnaire destination in its navigation graph and checks how the
 * questionnaire's WebView drives navigation. The open helper finds the nav host, navigates, idles
 * the main looper and returns the WebView of the host's primary navigation fragment. The loaded
 * helper sets a URL and then reports progress through the chrome client the screen installed. A
 * URL ending in "finished/" at full progress moves the before-questionnaire to the selfie and the
 * after-questionnaire to the done screen, which clears the cloud session.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.bic.panelist.cloud.CloudManager;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.WebPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /**
     * Kept in a field so tearDown can take the activity through pause, stop and destroy after each
     * test.
     */
    private ActivityController<MainActivity> mActivity;
    private NavController mNav;

    private WebView open(int questionnaire) {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        final Fragment host = mActivity.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_navigation_host_fragment);
        mNav = NavHostFragment.findNavController(host);
        mNav.navigate(questionnaire);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the navigation has been idled, the questionnaire fragment is the host's primary
        // navigation fragment; requireView throws if its view was not created.
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView()
                .findViewById(R.id.questionnaire_webview);
    }

    @After
    public void tearDown() {
        mActivity.pause().stop().destroy();
    }

    private static void loaded(WebView view, String url, int progress) {
        view.loadUrl(url);
        // The shadow exposes the chrome client the questionnaire registered, so progress reaches
        // the same code a real load would call.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, progress);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beforeGoesOnToTheSelfieOnceTheFinishedPageIsLoaded() {
        final WebView view = open(R.id.UIQuestionnaireBefore);
        final String url = CloudManager.getInstance(view.getContext()).getSettings().getQuestionnaireBeforeUrl();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        loaded(view, url, 100);
        // At 60 the finished page is not yet fully loaded, so the destination must not change.
        loaded(view, url + "finished/", 60);
        assertEquals(R.id.UIQuestionnaireBefore, mNav.getCurrentDestination().getId());

        loaded(view, url + "finished/", 100);
        assertEquals(R.id.UISelfie, mNav.getCurrentDestination().getId());
    }

    @Test
    public void afterClearsTheSessionAndDoneFinishes() {
        final WebView view = open(R.id.UIQuestionnaireAfter);
        final ShavingSession session = new ViewModelProvider(mActivity.get()).get(ShavingSession.class);
        session.setCloudSession(new CloudSession());
        final String url = CloudManager.getInstance(view.getContext()).getSettings().getQuestionnaireAfterUrl();

        // Without the trailing slash the URL does not count as the finished page, and the
        // destination stays.
        loaded(view, url + "finished", 100);
        assertEquals(R.id.UIQuestionnaireAfter, mNav.getCurrentDestination().getId());

        loaded(view, url + "finished/", 100);
        assertEquals(R.id.UIShavingDone, mNav.getCurrentDestination().getId());
        // Arriving at the done screen clears the session's cloud session.
        assertNull(session.getCloudSessionValue());

        mActivity.get().findViewById(R.id.shaving_done_btn).performClick();
        assertTrue(mActivity.get().isFinishing());
    }

    /** Offline: the loading page and a toast, then the questionnaire again once the network is back. */
    @Test
    public void offlineShowsTheLoadingPageThenLoadsAgain() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final int closed;
        // Opening a server socket on port 0 and closing it again yields a local port with nothing
        // listening, so the cloud URL built from it refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        APPSettingsManager.getInstance(app).getSettings().setCloudUrl("http://127.0.0.1:" + closed + "/");
        final WebView view = open(R.id.UIQuestionnaireBefore);
        final String url = shadowOf(view).getLastLoadedUrl();

        assertNull(WebPages.open(view));
        // Within 200 ms the view must have switched to the bundled loading page and shown the
        // network error toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("file:///android_asset/www/loading.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(app.getString(R.string.SHAVER_ERROR_NETWORK_MESSAGE), ShadowToast.getTextOfLatestToast());

        // After six more seconds the view must have loaded the questionnaire URL again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }
}
