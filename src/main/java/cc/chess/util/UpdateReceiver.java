/*
 * Reschedules the next reminder when its broadcast arrives, passing fromUpdate=true so the event
 * is tracked as notificationScheduleFromUpdate; the shown counter still picks the delay.
 */
package cc.chess.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationUtil.scheduleNotification(sharedPreferences,context,true);
    }
}
