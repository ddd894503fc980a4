/*
 * Wraps the appkit GenericSettingsManager in a process-wide singleton and returns its settings as
 * APPSettings. The first getInstance call builds it, attaches the application context to the
 * settings and stores a default cloud URL when none is saved. Later calls return the same instance
 * and ignore their argument.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;

import com.lanvalio.appkit.GenericSettingsManager;

public final class APPSettingsManager
{
    private static final String DTAG = "APPSettingsManager";

    // ----- Propreties -----------------------------------------------------------------------------------------------

    private final GenericSettingsManager mGenericSettingsManager;

    // ----- Singleton ------------------------------------------------------------------------------------------------

    private APPSettingsManager(Context context)
    {
        mGenericSettingsManager = GenericSettingsManager.getInstance(context);
    }

    private static APPSettingsManager instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance. initCustoms receives
     * the application context so the settings keep no reference to an activity.
     */
    public static synchronized APPSettingsManager getInstance(Context context) {

        if (instance == null) {
            instance = new APPSettingsManager(context);

            instance.initCustoms(context.getApplicationContext());
        }

        return instance;
    }

    private void initCustoms(Context context)
    {
        final APPSettings settings = getSettings().setContext(context);
        // The given host is the default; a stored cloud URL stays.
        if (settings.getCloudUrl() == null) {
            settings.setCloudUrl("https://api.cloud-service.example");
        }
    }

    // ----- Public ---------------------------------------------------------------------------------------------------

    public APPSettings getSettings() {
        // The cast throws ClassCastException if the held settings object is not an APPSettings.
        return (APPSettings) mGenericSettingsManager.getSettings();
    }
}
