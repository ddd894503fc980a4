package com.lanvalio.appkit.view;

/**
 * Listener of the {@link UIBottomSheetDialog} events; each call does nothing unless overridden.
 */
public abstract class UIBottomSheetDialogListener {

    /** The accept button was pressed. */
    public void onDialogAccept(UIBottomSheetDialog dialog) {
    }

    /** The cancel button was pressed. */
    public void onDialogDismiss(UIBottomSheetDialog dialog) {
    }

    /** The dialog is completely shown. */
    public void onBottomSheetExpanded(UIBottomSheetDialog dialog) {
    }

    /** The dialog has been collapsed. */
    public void onBottomSheetCollapsed(UIBottomSheetDialog dialog) {
    }

    /** The dialog has been hidden. */
    public void onBottomSheetHidden(UIBottomSheetDialog dialog) {
    }

    /** The dialog is being moved; slideOffset is its current slide offset. */
    public void onBottomSheetDragging(UIBottomSheetDialog dialog, float slideOffset) {
    }
}
