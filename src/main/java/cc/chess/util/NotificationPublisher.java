/*
 * Receives the alarm set by NotificationUtil, posts the notification carried in the intent and
 * counts it in the notificationsShown preference. NotificationUtil reads that counter to pick the
 * next reminder's text and delay, and to stop after four.
 */
package cc.chess.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // Defaults to 0 when absent; intents built by NotificationUtil carry 74653.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // The new count also labels the tracked event, so the first reminder shown is logged as
        // "notificationNumber1".
        int notification_show_counter = sharedPreferences.getInt("notificationsShown",0);
        notification_show_counter++;
        editor.putInt("notificationsShown",notification_show_counter);
        editor.commit();

        GameUtil.trackEvent(context, "notificationShow",
                "notificationNumber"+notification_show_counter, null, null);
    }
}
