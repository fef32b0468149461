package cc.chess.activity;

import static cc.chess.activity.OptionsActivityTest.follow;
import static cc.chess.activity.OptionsActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import cc.chess.R;
import cc.chess.util.AdMobFullScreenAdHelper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAppActivityTest {

	@Test
	public void restartingATwoPlayerGameWithAdsOnOpensTheUpgradeScreenAfterTheAd() throws Exception {
		// At most one ad per 20 s, timed in a static: forget an ad another test class showed.
		Field last = AdMobFullScreenAdHelper.class.getDeclaredField("lastTimeAdWasShown");
		last.setAccessible(true);
		// Setting it to 0 makes the time since the last ad large, so the 20 s limit does not hold
		// the ad back.
		last.setLong(null, 0);
		MainActivity main = startMain();
		main.findViewById(R.id.button_two_player).performClick();
		GameActivity game = follow(main, GameActivity.class);
		// Counting squares from a8 row by row, 52 is row 6, file 4 (e2) and 36 is row 4, file 4
		// (e4).
		game.imageViews.get(52).performClick(); // e2
		game.imageViews.get(36).performClick(); // e4
		// Lets the move's queued UI work finish before restart is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		game.findViewById(R.id.button_restart).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		UpgradeAppActivity upgrade = follow(game, UpgradeAppActivity.class);
		upgrade.findViewById(R.id.upgrade_button).performClick();
		Intent store = shadowOf(upgrade).getNextStartedActivity();
		// The upgrade button's intent is the store page for the package id cc.chess.full.
		assertEquals("market://details?id=cc.chess.full", store.getDataString());
		upgrade.findViewById(R.id.dont_upgrade_button).performClick();
		assertTrue(upgrade.isFinishing());
	}
}
