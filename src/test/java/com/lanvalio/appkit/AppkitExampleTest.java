/*
 * Drives one Robolectric activity through the calls an appkit caller makes: pages in a ViewPager,
 * a list tile built from attributes, and two permission sheets. The main looper is idled after
 * each step that posts work, so fragment commits, page changes and sheet animations finish before
 * the asserts. The pages write their selections to a shared static list. The microphone sheet's
 * answer depends on what the shadow application has granted, so the steps must run in the order
 * written.
 */
package com.lanvalio.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanvalio.appkit.view.MicrophonePermission;
import com.lanvalio.appkit.view.UIListTile;
import com.lanvalio.appkit.view.VideoPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The README's "appkit library calls" example: what a caller of these calls writes. */
@RunWith(RobolectricTestRunner.class)
public class AppkitExampleTest {

    /** A caller's page: it hears when it is selected. */
    public static class Page extends UIPage {
        /**
         * Static, so every Page instance the adapter creates appends to the same list, which the
         * test reads after paging.
         */
        static final List<String> selected = new ArrayList<>();

        @Override
        public void onUIPageSelected(boolean isSelected) {
            // Only selections are recorded, by title argument, and a false call is ignored. Moving
            // from page 0 to page 1 therefore leaves "first" then "second", as the assert below
            // expects.
            if (isSelected) selected.add(getArguments().getString(KEY_TITLE));
        }
    }

    @Test
    public void callerUsesPagesListTileAndPermissionSheet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // pages in a ViewPager (layout -1: appkit's pager_item)
        List<UIPage.UIPageInfo<? extends UIPage>> pages = new ArrayList<>();
        // Both entries use the same page class; only the title and the fourth argument (0 and 1)
        // differ.
        pages.add(new UIPage.UIPageInfo<>(activity, Page.class, "first", 0, -1, R.color.colorAccent, R.color.colorStatusBar));
        pages.add(new UIPage.UIPageInfo<>(activity, Page.class, "second", 1, -1, R.color.colorAccent, R.color.colorStatusBar));
        // The adapter serves as both the pager's adapter and its page-change listener, and
        // getUIPageInfoSelected is checked against the page the pager moved to.
        UIPage.UIPageAdapter adapter = new UIPage.UIPageAdapter(activity.getSupportFragmentManager(), pages);
        ViewPager pager = new ViewPager(activity);
        // Fragment-backed pager adapters add page fragments to their container by its id, so the
        // pager needs one.
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(adapter);
        activity.setContentView(pager);
        // Idling runs the pending fragment transactions, so page 0 exists and has reported itself
        // selected before the pager moves.
        shadowOf(Looper.getMainLooper()).idle();
        // With false the switch skips the scroll animation, so a single idle completes it.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", adapter.getUIPageInfoSelected().getName());
        assertEquals(List.of("first", "second"), Page.selected);

        // a list tile with three lines, as a layout's app:Text1..Text3 give them
        UIListTile tile = new UIListTile(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.Text1, "Shaver").addAttribute(R.attr.Text2, "Paired")
                .addAttribute(R.attr.Text3, "Battery 80%").build());
        assertEquals("Shaver", ((TextView) tile.findViewById(R.id.uilist_tile_text1)).getText().toString());
        assertEquals("Battery 80%", ((TextView) tile.findViewById(R.id.uilist_tile_text3)).getText().toString());

        // the microphone sheet asks the system, then steps aside once granted
        Fragment fragment = new Fragment();
        // The headless fragment is committed with commitNow so it is already attached when the
        // sheets use it to request permissions.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        MicrophonePermission microphone = new MicrophonePermission(activity);
        microphone.setFragment(fragment);
        // While RECORD_AUDIO is not granted, request returns false and asks the system; the shadow
        // activity records that as the last requested permission.
        assertFalse(microphone.request());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the shadow application grants the permission, the same call returns true.
        assertTrue(microphone.request());

        // the video sheet shows its pre-rationale before the system's request
        VideoPermission video = new VideoPermission(activity).setUsePreRationale(true);
        video.setFragment(fragment);
        // The video sheet is built with setUsePreRationale, which returns the sheet for chaining.
        // It is hosted in a CoordinatorLayout, and addContentView adds that layout beside the
        // pager rather than replacing it.
        CoordinatorLayout sheets = new CoordinatorLayout(activity);
        sheets.addView(video, new CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        activity.addContentView(sheets, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // With the pre-rationale on, the refused request first expands the sheet; two idle seconds
        // let it settle before isExpanded is checked.
        assertFalse(video.request());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isExpanded());
    }
}
