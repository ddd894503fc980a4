/*
 * Initializes the process on start. Crash reporting comes first, then the settings singleton,
 * whose creation gives APPSettings the context it needs for resource lookups. Library version
 * strings are then attached as Crashlytics keys and logged. Finally the audio helper singleton is
 * obtained and the background job is scheduled.
 */
package com.lanvalio.bic.panelist;

import android.app.Application;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.core.utils.AudioUtils;
import com.lanvalio.bic.panelist.background.BackgroundService;

public class MainApplication extends Application
{
    private final String DTAG = "MainApplication";

    // ----- Overrides ------------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();

        final CrashCatcher crashCatcher = CrashCatcher.getInstance(MainApplication.this);
        final APPSettings settings = APPSettingsManager.getInstance(MainApplication.this).getSettings();

        final String appkitCoreVersion = getString(com.lanvalio.appkit.core.R.string.appkit_core_version);
        final String appkitVersion = getString(com.lanvalio.appkit.R.string.appkit_version);
        final String pupstreamVersion = getString(com.lanvalio.ble.upuzz.R.string.pupstream_version);
        final String bleCoreVersion = getString(com.lanvalio.ble.core.R.string.ble_core_version);

        // AppKitCore's version is only logged, not attached; in non-release builds these calls set
        // nothing.
        crashCatcher.setAccessoryKey("APPKIT", appkitVersion);
        crashCatcher.setAccessoryKey("PUPStream", pupstreamVersion);
        crashCatcher.setAccessoryKey("BleCore", bleCoreVersion);

        Log.i(DTAG, "--------- Versions ---------");
        Log.i(DTAG, "APP        v"+settings.getVersion());
        Log.i(DTAG, "AppKitCore v"+appkitCoreVersion);
        Log.i(DTAG, "APPKIT     v"+appkitVersion);
        Log.i(DTAG, "PUPStream  v"+pupstreamVersion);
        Log.i(DTAG, "BleCore    v"+bleCoreVersion);

        // The returned instance is discarded, so this line runs only for what getInstance does on
        // its first call.
        AudioUtils.getInstance(MainApplication.this);

        BackgroundService.schedule(MainApplication.this);
    }

    @Override
    public void onTerminate()
    {
        Log.i(DTAG, "onTerminated()");
        super.onTerminate();
    }
}
