/*
 * Checks which startup prompt each launch of the main menu shows, as set by the stored appStarts
 * counter and the don't-show-again choices. The start() helper compares the latest alert dialog
 * before and after a launch to tell whether that launch opened a prompt. Other tests cover the
 * rate prompt's positive button when no store app can handle it, an installed app-of-the-day
 * package turning ads off, and the share item in the options menu along with the corner taps that
 * mail the debug log. Preferences persist across launches within one test, so each launch builds
 * on the counter the one before it left.
 */
package cc.chess.activity;

import static cc.chess.activity.OptionsActivityTest.follow;
import static cc.chess.activity.OptionsActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;

import cc.chess.R;
import cc.chess.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuPromptsTest {

	/** Starts the app once more; returns the title of the prompt this start showed, or null. */
	private static String start() {
		// ShadowAlertDialog keeps only the latest dialog, so a launch that shows none leaves the
		// same instance (or null both times), and the identity check then returns null.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		startMain();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown == before ? null : shadowOf(shown).getTitle().toString();
	}

	@Test
	public void fullVersionAndRatePromptsFollowTheStoredStartCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String full = RuntimeEnvironment.getApplication().getString(R.string.get_full_version_title);
		String rate = RuntimeEnvironment.getApplication().getString(R.string.rate_the_game_title);
		// The first start's count is stored along with its defaults.
		String[] prompts = {null, null, full, null, rate};
		// Launches 1 to 5 expect nothing, nothing, the full-version prompt on the third, nothing,
		// and the rate prompt on the fifth; the message names the launch that diverged.
		for (int start = 1; start <= 5; start++) {
			assertEquals("start " + start, prompts[start - 1], start());
		}
		// Each launch adds one to appStarts, so five launches leave it at 5.
		assertEquals(5, prefs.getInt("appStarts", 0));
		// The latest dialog is still the rate prompt from launch 5; ticking don't-show-again and
		// pressing its negative button sets up the later launch that is expected to show nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check_dont_show_again)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs whatever the click posted to the main looper before the counter is
		// rewritten.
		shadowOf(Looper.getMainLooper()).idle();
		// Setting the counter to 9 makes the next launch the tenth, which must show no prompt and
		// only raise the count to 10.
		prefs.edit().putInt("appStarts", 9).commit();
		assertEquals(null, start());
		assertEquals(10, prefs.getInt("appStarts", 0));
	}

	@Test
	public void rateOkWithoutAMarketAppShowsAMessageAndSavesTheChoice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		startMain();
		// startMain has already run once and stored the defaults; a count of 4 makes the next
		// launch the fifth, which shows the rate prompt.
		prefs.edit().putInt("appStarts", 4).commit();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_the_game_title), start());
		// With checkActivities(true), starting an activity that no installed app handles throws,
		// so the positive button has no store app to open and shows the no_android_market toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check_dont_show_again)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_android_market), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("showRateDialog", true));
	}

	@Test
	public void anAppOfTheDayPackageTurnsAdsOffOnceAndHidesTheFullVersionButton() {
		// Registering a package under this name in the shadow package manager makes the first
		// launch show the app-of-the-day dialog and store showads as false.
		PackageInfo turbo = new PackageInfo();
		turbo.packageName = "com.appturbo.appoftheday2015";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(turbo);
		MainActivity main = startMain();
		assertEquals(main.getString(R.string.app_of_the_day_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showads", true));
		// A second launch with the package still installed shows no new prompt.
		assertEquals(null, start());
		main.findViewById(R.id.button_options).performClick();
		assertFalse(follow(main, OptionsActivity.class).findViewById(R.id.button_get_full_version).isShown());
	}

	@Test
	public void inviteSharesTheStoreLinkAndTheCornerTapsMailTheDebugLog() {
		MainActivity main = startMain();
		// clickMenuItem returns true when item 1 is handled; the started intent carries the
		// ACTION_SEND share under EXTRA_INTENT, as a chooser does.
		assertTrue(shadowOf(main).clickMenuItem(1));
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.try_this), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("details?id=cc.chess"));

		// With debug logging off beforehand, the test can check both the DEBUG ENABLED toast from
		// the taps and that the flag is off again after the mail intent.
		Logger.debugEnabled = false;
		int w = main.getWindowManager().getDefaultDisplay().getWidth(), h = main.getWindowManager().getDefaultDisplay().getHeight();
		// Each round taps the bottom-left corner three times, then the bottom-right once, each as
		// an ACTION_UP one pixel inside the screen edge; two rounds of this pattern trigger the
		// debug toast and the mail intent.
		for (int round = 0; round < 2; round++) {
			for (float x : new float[] {1, 1, 1, w - 1}) {
				assertTrue(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, h - 1, 0)));
			}
		}
		assertEquals("DEBUG ENABLED", ShadowToast.getTextOfLatestToast());
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("DEBUG_LOG", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(Logger.debugEnabled);
	}
}
