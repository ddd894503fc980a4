package com.lanvalio.appkit.view;

import android.view.View;

/**
 * <p>Click listener for a {@link UIListItem}.</p>
 */
@SuppressWarnings("unused")
public abstract class UIListItemListener {

    /**
     * Only a flag: this class does not gate onClick() or onLongClick(), so whoever dispatches the
     * events must check isDisabled() first.
     */
    private boolean disabled = false;

    /**
     * Action to take when this {@link UIListItem} is clicked.
     *
     * @param listItem item clicked.
     */
    public abstract void onClick(View listItem);

    /**
     * Action to take when this {@link UIListItem} is long clicked.
     *
     * @param listItem item clicked.
     * @return {@code false} if the callback did not consume the long click, {@code true} otherwise.
     */
    public abstract boolean onLongClick(View listItem);

    /**
     * Set this if {@link UIListItem} associated to this listener is disabled or not.
     *
     * @param disabled {@code true} to set this {@link UIListItem} disabled (and so prevent user interaction), otherwise {@code false}.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Check if this listener handle clicked item events or not.
     *
     * @return {@code true} if {@link UIListItem} is disabled and so won't received clicks, otherwise {@code false}.
     */
    public boolean isDisabled() {
        return disabled;
    }
}
