/*
 * Schedules reminder notifications that reopen the app, with text and delay chosen by how many
 * reminders have been shown so far. The public scheduleNotification reads the notificationsShown
 * counter, which NotificationPublisher increments, and picks a string resource and a delay from
 * it. It then builds the notification and hands it to an AlarmManager alarm that delivers it to
 * NotificationPublisher. Each scheduling call is reported through GameUtil.trackEvent.
 */
package cc.chess.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import cc.chess.R;
import cc.chess.activity.MainActivity;

public class NotificationUtil {



    public static void scheduleNotification(SharedPreferences sharedPreferences, Context passedContext, boolean fromUpdate) {
        int notification_show_counter = sharedPreferences.getInt("notificationsShown",0);

        // Once four or more reminders have been shown, nothing further is scheduled.
        if (notification_show_counter>=4)
            return;


        // A counter of 3 falls through to these defaults. 28L forces long arithmetic, because 28 *
        // 86,400,000 = 2,419,200,000 is past the int limit; the smaller multipliers below still
        // fit in an int.
        long delay = 28L * DAY;
        int notificationTextResource = R.string.notification4;

        // Delays grow with the count: 0 gives 3 days, 1 gives 7 and 2 gives 14.
        if (notification_show_counter==0) {
            delay = MILLI_SECONDS_3_DAYS;
            notificationTextResource=R.string.notification1;
        }else if (notification_show_counter==1) {
            delay = 7 * DAY;
            notificationTextResource=R.string.notification2;
        }else if (notification_show_counter==2) {
            delay = 14 * DAY;
            notificationTextResource=R.string.notification3;
        }

        Notification notification = createNotification(passedContext,notificationTextResource);
        scheduleNotification(notification, delay,passedContext, fromUpdate);
    }

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int MILLI_SECONDS_3_DAYS = 3 * DAY;


    /**
     * On Android O and later the channel is registered before it is used; registering an existing
     * channel id again does not create a second channel. The same string is used for the collapsed
     * text and for the expanded BigTextStyle text.
     */
    private static Notification createNotification(Context passedContext,int notificationTextResource) {
        NotificationManager notificationManager = (NotificationManager) passedContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(passedContext, MainActivity.class);
        // Tapping opens MainActivity in a new task and clears any existing one; auto-cancel
        // removes the notification on tap.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(passedContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(passedContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentText(passedContext.getString(notificationTextResource))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(passedContext.getString(notificationTextResource)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .build();
    }

    private static void scheduleNotification(Notification notification, long delay,Context passedContext, boolean fromUpdate) {
        // With a fixed id, a newly shown reminder replaces the previous one instead of stacking
        // beside it.
        final int FIXED_NOTIFICATION_ID = 74653;
        Intent notificationIntent = new Intent(passedContext, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID,FIXED_NOTIFICATION_ID);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Request code 0 with the same intent target returns the same PendingIntent, so scheduling
        // again replaces the pending alarm; FLAG_UPDATE_CURRENT puts the new reminder into it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(passedContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // elapsedRealtime counts time since boot, sleep included, and the WAKEUP type wakes the
        // device when the alarm is due. For a 3-day delay the alarm is due 259,200,000 ms after
        // scheduling.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) passedContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);

        if (fromUpdate)
            GameUtil.trackEvent(passedContext, "notificationScheduleFromUpdate",
                                "scheduleDelayMillis"+delay, null, null);
        else
            GameUtil.trackEvent(passedContext, "notificationSchedule",
                    "scheduleDelayMillis"+delay, null, null);
    }


    public static final String CHANNEL_ID = "cc.chess.Notifications";
    public static final CharSequence CHANNEL_NAME = "Chess Notifications channel";
}
