package com.lanvalio.appkit.view;

/**
 * Hears the buttons of a {@link CriticalPermissions} sheet; each call does nothing unless overridden.
 */
public abstract class CriticalPermissionsListener
{
    /** The dismiss button was pressed. */
    public void onPermissionsAck() {}

    /** The settings button was pressed. */
    public void onPermissionsSettingsShow() {}

    /** The pre-rationale's request button was pressed. */
    public void onPermissionsRequest() {}
}
