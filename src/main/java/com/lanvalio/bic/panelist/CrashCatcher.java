/*
 * Sets up crash reporting once per process. The first getInstance call reads whether this is a
 * release build and starts the appkit log. It then turns Crashlytics collection on, adding
 * country, language, hour offset and install ID keys, or turns it off for other builds. The static
 * isRelease flag it sets gates reportException and setAccessoryKey, so both do nothing until
 * getInstance has run in a release build.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

final class CrashCatcher
{
    private static final String DTAG = "CrashCatcher";

    // ----- Properties -----------------------------------------------------------------------------------------------

    private static boolean isRelease = false;

    // ----- Singleton ------------------------------------------------------------------------------------------------

    private CrashCatcher(Context context, String caller)
    {
        final GenericSettings settings = GenericSettingsManager.getInstance(context).getSettings();

        // Static so that reportException can read it without an instance; it stays false until
        // this constructor runs.
        isRelease = settings.isReleaseVersion();

        Log.init(context);
        Log.i(DTAG, "Initializing from " + caller + "...");

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        if (isRelease)
        {
            Log.i(DTAG, "Initializing Crashlytics");

            firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

            // Offset for the current instant, so a daylight saving shift in effect now is
            // included.
            final int offsetInMillis = DateTimeZone.getDefault().getOffset(DateTime.now().getMillis());
            // Integer division truncates toward zero, so half-hour zones lose their fraction:
            // +5:30 is 19800000 ms and reports 5, and -3:30 reports -3.
            final int offsetInHours  = offsetInMillis / (1000 * 60 * 60);

            Locale locale = Locale.getDefault();
            final String country = locale.getCountry();
            final String language = locale.getLanguage();

            firebaseCrashlytics.setCustomKey("country_code",  country);
            firebaseCrashlytics.setCustomKey("GMT",           offsetInHours);
            firebaseCrashlytics.setCustomKey("language_tag",  language);
            firebaseCrashlytics.setCustomKey("android_id", settings.installID());

        } else {
            Log.i(DTAG, "Crashlytics not initialized - Debug version");
            firebaseCrashlytics.setCrashlyticsCollectionEnabled(false);
        }

        Log.i(DTAG, "Initialization from " + caller + " End...");
    }

    private static CrashCatcher instance = null;

    public static synchronized CrashCatcher getInstance(Context context)
    {
        if (instance == null) instance = new CrashCatcher(context, Log.getCaller());
        return instance;
    }


    // ----------------------------------------------------------------------------------------------------------------
    // ---------- Public ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------

    static public void reportException(Throwable ex)
    {
        if (isRelease) FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public void setAccessoryKey(String key, String value)
    {
        if (isRelease)
        {
            // A pair is set only when key and value are both non-null and non-empty; other pairs
            // are dropped silently.
            if (key != null && !key.isEmpty() && value !=null && !value.isEmpty()) {

                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            }
        }
    }
}
