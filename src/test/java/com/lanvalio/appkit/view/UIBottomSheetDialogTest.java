/*
 * Hosts a UIBottomSheetDialog in a CoordinatorLayout inside a real activity and records each
 * listener callback in order. Clicking accept and cancel must produce onDialogAccept and
 * onDialogDismiss. After expand, collapse and hide, the main looper is idled for two seconds so
 * the sheet settles before its state is checked. Drag offsets go to a separate slot instead of the
 * list, so the list holds only the button and state events.
 */
package com.lanvalio.appkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lanvalio.appkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIBottomSheetDialogTest {

    @Test
    public void listenerHearsButtonsAndSheetStates() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CoordinatorLayout root = new CoordinatorLayout(activity);
        UIBottomSheetDialog dialog = new UIBottomSheetDialog(activity);
        root.addView(dialog, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);

        List<String> heard = new ArrayList<>();
        // NaN marks that no drag has been heard, since any real offset is a number; the expand
        // step requires it to be replaced.
        float[] slide = {Float.NaN};
        dialog.setListener(new UIBottomSheetDialogListener() {
            @Override public void onDialogAccept(UIBottomSheetDialog d) { heard.add("accept"); }
            @Override public void onDialogDismiss(UIBottomSheetDialog d) { heard.add("dismiss"); }
            @Override public void onBottomSheetExpanded(UIBottomSheetDialog d) { heard.add("expanded"); }
            @Override public void onBottomSheetCollapsed(UIBottomSheetDialog d) { heard.add("collapsed"); }
            @Override public void onBottomSheetHidden(UIBottomSheetDialog d) { heard.add("hidden"); }
            @Override public void onBottomSheetDragging(UIBottomSheetDialog d, float offset) { slide[0] = offset; }
        });

        // The cancel button must report as a dismiss, which the final list checks as its second
        // entry.
        dialog.findViewById(R.id.appkit_bottomsheet_dialog_btn_accept_text).performClick();
        dialog.findViewById(R.id.appkit_bottomsheet_dialog_btn_cancel_text).performClick();

        dialog.expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isExpanded());
        assertFalse("dragging heard", Float.isNaN(slide[0]));

        dialog.collapse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isCollapsed());

        dialog.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isHidden());
        // The two button events come first, then each of the three state changes, each heard
        // exactly once.
        assertEquals(List.of("accept", "dismiss", "expanded", "collapsed", "hidden"), heard);
    }
}
