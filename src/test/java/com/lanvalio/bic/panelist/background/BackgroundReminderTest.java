/*
 * Checks the second-session reminder. squadFirstSession writes a squad QR code and a first-session
 * time into the APPSettings object held by APPSettingsManager. One test then runs
 * BackgroundService as a scheduled job and inspects the notification it posts. The other checks
 * when BackgroundTaskSecondSelfie counts as pending. In both tests the settings are written before
 * the job runs or isPending is called, since those are what read them.
 */
package com.lanvalio.bic.panelist.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.bic.panelist.APPNotificationManager;
import com.lanvalio.bic.panelist.APPSettings;
import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.MainActivity;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.stubs.Jobs;
import com.lanvalio.stubs.QrCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write the first-session time into this settings instance, and the job and the task
     * are expected to see it.
     */
    private final APPSettings settings = APPSettingsManager.getInstance(app).getSettings();

    /** A squad panelist whose first session started at the given time, with no second session. */
    private void squadFirstSession(long firstSession) {
        QrCodeContent qrCode = GsonUtils.mGson.fromJson(
                QrCodes.json("qr-7f3a", "panelist-042", "SQUAD", "set-A", "Smart Shaver 5 MvB"), QrCodeContent.class);
        // The setters are called by name through reflection, so renaming setQrCode or
        // setFirstSessionTime, or changing a parameter type, fails only at run time. For that
        // reason long.class must match the primitive long parameter.
        ReflectionHelpers.callInstanceMethod(settings, "setQrCode", ClassParameter.from(QrCodeContent.class, qrCode));
        ReflectionHelpers.callInstanceMethod(settings, "setFirstSessionTime", ClassParameter.from(long.class, firstSession));
    }

    @Test
    public void scheduledJobPostsTheReminderThatOpensMainActivity() {
        // Three days back is past the two-day point checked in the second test, so the reminder is
        // due.
        squadFirstSession(DateTime.now().minusDays(3).getMillis());

        BackgroundService job = Jobs.run(BackgroundService.class);

        // Robolectric's shadow NotificationManager keeps every posted notification, and exactly
        // one is expected.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.SHAVER_SECOND_SHAVE_NOTIFICATION_TITLE),
                posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The saved intent of the content PendingIntent is what a tap on the notification would
        // start.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.lanvalio.bic.panelist.notification.default", tap.getAction());
        // The job must also report itself finished.
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void pendingFromTwoDaysAfterTheFirstSession() {
        BackgroundTaskSecondSelfie task = new BackgroundTaskSecondSelfie(APPNotificationManager.getInstance(app), settings);

        // One minute short of two days is not yet pending, while two days back (plus the few
        // milliseconds until isPending runs) is pending, which puts the boundary at two days.
        squadFirstSession(DateTime.now().minusDays(2).plusMinutes(1).getMillis());
        assertFalse(task.isPending());
        squadFirstSession(DateTime.now().minusDays(2).getMillis());
        assertTrue(task.isPending());
    }
}
