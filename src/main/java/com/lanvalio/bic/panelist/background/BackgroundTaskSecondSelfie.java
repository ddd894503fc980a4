package com.lanvalio.bic.panelist.background;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.APPNotificationManager;
import com.lanvalio.bic.panelist.APPSettings;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Background task used to ensure all panelists have started their second session.
 */
class BackgroundTaskSecondSelfie extends BackgroundTask
{
    /**
     * Logging tag.
     */
    private static final String DTAG = "TaskSecondSelfie";
    /**
     * Unspecified time.
     */
    private static final DateTime TIME_UNDEFINED = new DateTime(0);
    /**
     * Whether the user was already notified.
     */
    private boolean mUserNotified = false;
    /**
     * Top-level settings of the application.
     */
    private final APPSettings mSettings;
    /**
     * Notification manager.
     */
    private final APPNotificationManager mNotificationManager;

    /**
     * Instantiate a background task dedicated to check if a panelist must be reminded to start
     * second shaving session.
     *
     * @param notificationManager the notification manager.
     * @param settings            the application settings.
     */
    BackgroundTaskSecondSelfie(final APPNotificationManager notificationManager,
                               final APPSettings settings)
    {
        // The settings are read again on every isPending call, so changes are seen without
        // rebuilding the task.
        mSettings = settings;
        mNotificationManager = notificationManager;
    }

    @Override
    boolean isPending()
    {
        // Pending when the first session is at least two days old and no second session exists.
        final DateTime firstSession = getFirstSessionTime();
        final DateTime secondSession = getSecondSessionTime();

        Log.i(DTAG, "First session : " + firstSession);
        Log.i(DTAG, "Second session: " + secondSession);

        // Check if user was already notified.
        if (mUserNotified)
        {
            // The notified flag is checked first, so one instance reminds the user at most once.
            // The flag is held in memory only.
            Log.i(DTAG, "User already notified...");
        }
        else if (!secondSession.equals(TIME_UNDEFINED))
        {
            // Any recorded second session ends the reminder, whatever the first session time is.
            Log.i(DTAG, "User already had its second shaving session...");
        }
        else if (firstSession.equals(TIME_UNDEFINED))
        {
            Log.i(DTAG, "N/A first selfie not yet done...");
        }
        else if (Days.daysBetween(firstSession, DateTime.now()).getDays() >= 2)
        {
            // daysBetween counts whole days only. For example, a first session 47 hours ago gives
            // 1 and is not pending; 48 hours gives 2 and is pending.
            Log.i(DTAG, "User must start a second shaving session...");
            return true;
        }

        return false;
    }

    @Override
    void start()
    {
        mNotificationManager.notifySecondSession();
        // Setting the flag makes isPending false, which lets the handler's cascade move past this
        // task.
        mUserNotified = true;
    }

    @Override
    void stop()
    {
        // Nothing to do..!
    }

    /**
     * Pending state comes entirely from the settings and the notified flag, so there is nothing to
     * arm.
     */
    @Override
    void setPending()
    {
        // Nothing to do..!
    }

    @Override
    @Nonnull
    String getName()
    {
        return DTAG;
    }

    /**
     * Access first session time from settings or initializes the date to an empty date is no
     * value is available !
     *
     * @return the first session date.
     */
    private DateTime getFirstSessionTime()
    {
        final long firstSessionMillis = mSettings.getFirstSessionTime();
        // Zero or negative millis map to TIME_UNDEFINED, which isPending treats as "no session
        // recorded".
        return (firstSessionMillis > 0) ? new DateTime(firstSessionMillis) : TIME_UNDEFINED;
    }

    /**
     * Access the second session time from settings or initializes the date to an empty date is no
     * value is available !
     *
     * @return the second session date.
     */
    private DateTime getSecondSessionTime()
    {
        final long secondSessionMillis = mSettings.getSecondSessionTime();
        return (secondSessionMillis > 0) ? new DateTime(secondSessionMillis) : TIME_UNDEFINED;
    }
}
