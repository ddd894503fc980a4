/*
 * Stand-in for what a phone does around the app under Robolectric: it starts MainActivity, lets
 * time pass on the main thread, shows the splash video on its surface, and taps views as a person
 * would (only what is shown and enabled). Runs and tests drive the app through it.
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanvalio.bic.panelist.MainActivity;
import com.lanvalio.bic.panelist.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

public final class Host {

    /** The splash video plays this long. */
    private static final int SPLASH_MS = 1500;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app as the launcher does. */
    public static Host launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SPLASH_MS, 0));
        Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
        host.idle();
        return host;
    }

    /** Runs what is due on the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen shown now: the top fragment of UIMain. */
    public Fragment screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_navigation_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Gives the splash screen its display surface, then lets the video play to its end. */
    public void playSplash() {
        TextureView preview = screen().requireView().findViewById(R.id.preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        pass(SPLASH_MS + 1000);
    }

    /** A tap on the view with this id, on the current screen; nothing happens if it is hidden or disabled. */
    public void tap(int id) {
        View view = screen().requireView().findViewById(id);
        if (view.isShown() && view.isEnabled()) {
            view.performClick();
        }
        pass(1000);
    }

    /** The system back key. */
    public void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        pass(1000);
    }
}
