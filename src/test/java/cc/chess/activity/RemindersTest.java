/*
 * Checks the reminder chain through Robolectric shadows. Starting the main screen schedules an
 * alarm about three days ahead, and firing it posts the first reminder notification. A later
 * start, and likewise a package-replaced broadcast, schedules a second reminder seven days out.
 * Trigger times are compared against SystemClock.elapsedRealtime, so they are measured on that
 * clock.
 */
package cc.chess.activity;

import static cc.chess.activity.OptionsActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import cc.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void theFirstReminderIsPostedAndTheNextStartSchedulesTheSecond() {
		Context app = startMain().getApplicationContext();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		// The 1000 ms tolerance absorbs the time that passes between scheduling and this check.
		assertEquals(3 * DAY, first.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
		alarms.fireAlarm(first);
		// Idling the main looper runs the work the fired alarm queued, so the notification exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(74653);
		assertEquals(app.getString(R.string.notification1), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A second start after the first reminder moves the chain on to the second reminder.
		startMain();
		assertReminder(alarms, app.getString(R.string.notification2), 7 * DAY);

		// An update schedules the next reminder as well.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertReminder(alarms, app.getString(R.string.notification2), 7 * DAY);
	}

	/**
	 * getNextScheduledAlarm removes the alarm from the shadow's queue, unlike
	 * peekNextScheduledAlarm above. The second call therefore sees the alarm scheduled by the
	 * update broadcast, not the one left by the start.
	 */
	private static void assertReminder(ShadowAlarmManager alarms, String text, long delay) {
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(delay, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
		// The notification to post rides in the alarm's PendingIntent as the "notification" extra,
		// so its text is checked without firing the alarm.
		Notification n = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("notification");
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
