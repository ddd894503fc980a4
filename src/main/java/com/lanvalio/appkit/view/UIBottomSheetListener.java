package com.lanvalio.appkit.view;

/**
 * <p>Callback for reacting to {@link UIBottomSheet} events.</p>
 */
@SuppressWarnings("unused")
public abstract class UIBottomSheetListener {

    /**
     * Triggered while user (or app) is modifying the {@link UIBottomSheet} position.
     *
     * @param slideOffset current slide offset of the {@link UIBottomSheet}.
     * @param bottomSheet sender of the event.
     */
    public void onBottomSheetDragging(UIBottomSheet bottomSheet, float slideOffset) {
    }

    /**
     * Triggered when {@link UIBottomSheet} is completely shown.
     *
     * @param bottomSheet sender of the event.
     */
    public void onBottomSheetExpanded(UIBottomSheet bottomSheet) {
    }

    /**
     * Triggered when {@link UIBottomSheet} has been half shown.
     *
     * @param bottomSheet sender of the event.
     */
    public void onBottomSheetHalfExpanded(UIBottomSheet bottomSheet) {
    }

    /**
     * Triggered when {@link UIBottomSheet} is shown partially (not hidden nor expanded).
     *
     * @param bottomSheet sender of the event.
     */
    public void onBottomSheetCollapsed(UIBottomSheet bottomSheet) {
    }

    /**
     * Triggered when {@link UIBottomSheet} is hidden (not visible to the user).
     *
     * @param bottomSheet sender of the event.
     */
    public void onBottomSheetHidden(UIBottomSheet bottomSheet) {
    }
}
