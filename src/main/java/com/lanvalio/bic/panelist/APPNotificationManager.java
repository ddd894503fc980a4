package com.lanvalio.bic.panelist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIUtils;

import javax.annotation.Nonnull;

/**
 * Manages the notifications throughout the app. The first step is to create a {@link
 * NotificationChannel} of {@link NotificationManager#IMPORTANCE_HIGH}. From there you can request
 * to be notified when something happens.
 */
@SuppressWarnings("WeakerAccess")
public final class APPNotificationManager {

    //region Constants
    private static final String DTAG = "RemoteNotificationManager";
    private static final String APP_NOTIFY_DEFAULT_KEY = "com.lanvalio.bic.panelist.notification.default";

    /**
     * Every call uses this same id, so a new notification replaces the previous one instead of
     * stacking.
     */
    private static final int APP_NOTIFY_SELFIE_ID = 0;

    private static final String APP_CHANNEL_ID = "com.lanvalio.bic.panelist.Channel.01";
    private static final String APP_GROUP_ID = "com.lanvalio.bic.panelist.group.01";

    //endregion

    //region Attributes
    private static APPNotificationManager instance = null;
    private final NotificationManager mNotificationManager;
    private final Context mContext;
    //endregion

    //region Constructors
    private APPNotificationManager(@Nonnull Context context, @Nonnull String caller) {
        Log.i(DTAG, "Initializing from " + caller + " ...");
        // Only the application context is kept, so the singleton never holds on to an activity.
        mContext = context.getApplicationContext(); // Application level context.

        mNotificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        String appName = context.getString(R.string.APP_NAME);

        final NotificationChannel channel = new NotificationChannel(APP_CHANNEL_ID, appName, importance);
        // Configure the notification channel.
        channel.setDescription(appName);
        channel.enableLights(true);
        channel.enableVibration(true);
        // If the channel id already exists, only the name and description are updated. The
        // importance set when the channel was first created stays.
        mNotificationManager.createNotificationChannel(channel);
    }
    //endregion

    public static synchronized APPNotificationManager getInstance(@Nonnull Context context) {
        // The instance is created lazily under a lock. Only the first caller's context is used;
        // later contexts are ignored.
        if (instance == null) {
            instance = new APPNotificationManager(context, Log.getCaller());
        }

        return instance;
    }

    /**
     * Notify the user that they can perform a second shave session
     */
    public void notifySecondSession() {
        Log.i(DTAG, "Request to notify second shaving session...");

        final String title = mContext.getString(R.string.SHAVER_SECOND_SHAVE_NOTIFICATION_TITLE);
        final String body = mContext.getString(R.string.SHAVER_SECOND_SHAVE_NOTIFICATION_BODY);

        final NotificationMeta notifyMeta =
            new NotificationMeta.Builder(mContext)
                .setTitle(title)
                .setMsgText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIconColorRes(R.color.colorAccent)
                .setIntentAction(APP_NOTIFY_DEFAULT_KEY)
                .build();

        this.notify(APP_NOTIFY_SELFIE_ID, this.generateNotification(notifyMeta));
    }

    /**
     * Pushes the notification through the notification manager.
     *
     * @param id           the id of the notification, used as a key
     * @param notification the notification to push to the user
     */
    private void notify(int id, Notification notification) {
        mNotificationManager.notify(id, notification);
    }

    /**
     * Generate the actual notification that can be sent to the mNotificationManager.
     *
     * @param meta data needed to push the notification
     * @return the notification that can be pushed
     */
    private Notification generateNotification(@Nonnull NotificationMeta meta) {

        // From Android 8, the channel's settings decide how this shows, and the priority and
        // defaults set here are used only on older versions. Auto-cancel removes the notification
        // when it is tapped.
        final NotificationCompat.Builder notifyBuilder =
            new NotificationCompat.Builder(mContext, APP_CHANNEL_ID)
                .setContentIntent(meta.getPendingIntent())
                .setContentTitle(meta.getTitle())
                .setContentText(meta.getMsgText())
                .setLargeIcon(meta.getLargeIcon())
                .setSmallIcon(meta.getSmallIconRes())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(meta.getMsgText()))
                .setAutoCancel(true)
                .setGroup(APP_GROUP_ID)
                .setColor(UIUtils.getColor(mContext, R.color.colorAccent))
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_MESSAGE);

        // Only a notification posted while none of this app's notifications are active is marked
        // as the group summary.
        if (mNotificationManager.getActiveNotifications().length == 0) {
            notifyBuilder.setGroupSummary(true);
        }

        // Get the image from the notifyMeta if any
        final Bitmap bitmap;
        // BigPictureStyle replaces the BigTextStyle set above, and the message text becomes its
        // summary line.
        if ((bitmap = meta.getMsgBitmap()) != null) {
            notifyBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(meta.getMsgText())
            );
        }

        return notifyBuilder.build();
    }

    //region Inner Classes


    /**
     * Model class that stores the title, message text, message image, the large and small icons
     * and the pending intent of a notification.
     */
    private static class NotificationMeta {

        String getTitle() {
            return mTitle;
        }

        String getMsgText() {
            return mMsgText;
        }

        Bitmap getMsgBitmap() {
            return mMsgBitmap;
        }

        int getSmallIconRes() {
            return mSmallIconRes;
        }

        Bitmap getLargeIcon() {
            return mLargeIcon;
        }

        PendingIntent getPendingIntent() {
            return mPendingIntent;
        }

        private final String mTitle;
        private final String mMsgText;
        private final Bitmap mMsgBitmap;
        private final int mSmallIconRes;
        private final Bitmap mLargeIcon;
        private final PendingIntent mPendingIntent;

        /**
         * Constructor used by the Builder.
         *
         * @param title         main title
         * @param msgText       main body
         * @param msgBitmap     body image
         * @param smallIconRes  small icon resource
         * @param largeIcon     large icon
         * @param pendingIntent intent launched when the notification is tapped
         */
        @SuppressWarnings("SameParameterValue")
        NotificationMeta(String title, String msgText, Bitmap msgBitmap, int smallIconRes,
                         Bitmap largeIcon, PendingIntent pendingIntent) {
            mTitle = title;
            mMsgText = msgText;
            mMsgBitmap = msgBitmap;
            mSmallIconRes = smallIconRes;
            mLargeIcon = largeIcon;
            mPendingIntent = pendingIntent;
        }

        /**
         * {@link NotificationMeta} builder class that stores the intent, context, title, message,
         * etc.
         */
        static class Builder {
            private final Intent mIntent;
            private final Context mContext;
            /**
             * Title and text default to empty, and their setters skip null, so the getters never
             * return null.
             */
            private String mTitle = "";
            private String mMsgText = "";
            private Bitmap mMsgBitmap = null;
            private int mLargeIconRes = R.drawable.empty;
            /**
             * 0 means no tint. build applies a tint only when this id is positive.
             */
            private int mLargeIconColorRes = 0;
            private int mSmallIconRes = R.drawable.empty;

            Builder(Context context) {
                mContext = context;

                // CLEAR_TOP reuses a running MainActivity and finishes the activities above it.
                // setIntentAction can overwrite the default action set here.
                mIntent = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction(APP_NOTIFY_DEFAULT_KEY);
            }

            NotificationMeta build() {

                final Bitmap largeIcon;
                // Any failure loading the large icon falls back to a 1x1 transparent bitmap, so
                // build always returns a NotificationMeta.
                try {
                    largeIcon = (mLargeIconColorRes > 0) ?
                        UIUtils.getBitmap(mContext, mLargeIconRes, mLargeIconColorRes) :
                        UIUtils.getBitmap(mContext, mLargeIconRes);
                } catch (Throwable ignore) {
                    return new NotificationMeta(mTitle, mMsgText, mMsgBitmap, mSmallIconRes,
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444),
                        PendingIntent.getActivity(mContext, 0, mIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                }

                // Request code 0 is always used. An intent with the same action and component
                // matches the existing PendingIntent, and extras are not part of that match.
                // FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE is required from Android 12.
                return new NotificationMeta(mTitle, mMsgText, mMsgBitmap, mSmallIconRes, largeIcon,
                    PendingIntent.getActivity(mContext, 0, mIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            }

            Builder setIntentAction(String action) {
                // An empty action keeps the current one, and a null action throws.
                if (!action.isEmpty()) {
                    mIntent.setAction(action);
                }

                return this;
            }

            Builder putIntentExtra(String key, String value) {

                // The extra is added only when both key and value are non-empty.
                if (!key.isEmpty() && !value.isEmpty()) {
                    mIntent.putExtra(key, value);
                }

                return this;
            }

            Builder setLargeIcon(int drawableRes) {
                mLargeIconRes = drawableRes;
                return this;
            }

            Builder setLargeIconColorRes(int colorRes) {
                mLargeIconColorRes = colorRes;
                return this;
            }

            Builder setMsgBitmap(Bitmap bitmap) {
                mMsgBitmap = bitmap;
                return this;
            }

            Builder setMsgText(String msgText) {
                if (msgText != null) {
                    mMsgText = msgText;
                }
                return this;
            }

            Builder setSmallIcon(int drawableRes) {
                mSmallIconRes = drawableRes;
                return this;
            }

            Builder setTitle(String title) {
                if (title != null) {
                    mTitle = title;
                }
                return this;
            }
        }

    }

    //endregion
}
