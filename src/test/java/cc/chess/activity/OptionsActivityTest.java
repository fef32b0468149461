/*
 * Holds the launch helpers that the other activity tests import, and checks that choices made on
 * the settings screen carry over to the two-player board. startMain sets the no-update flag before
 * it launches, follow builds whichever activity the previous one started, and res reads the
 * drawable resource id a view shows. The test turns off possible-move hints, picks the second
 * piece set and turns on fullscreen, then opens a two-player game to see each choice applied.
 */
package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;

import cc.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

	/**
	 * The flag is written on every call, so each launch in any test finds it set.
	 */
	static MainActivity startMain() {
		// The user's own "never show update" choice keeps the store version check off the network.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("neverShowUpdate", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
		// If nothing was started, next is null and getComponent() throws; the class-name check
		// makes a wrong screen fail here rather than later.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Only works for drawables that were loaded from a resource id; it returns that id so tests
	 * can compare it with R.drawable constants.
	 */
	static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static boolean fullscreen(android.app.Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void possibleMovesOffWoodPiecesAndFullscreenChangeTheTwoPlayerScreen() {
		MainActivity main = startMain();
		main.findViewById(R.id.button_options).performClick();
		OptionsActivity options = follow(main, OptionsActivity.class);
		// The stored default is on, so a single click turns possible-move hints off.
		options.findViewById(R.id.option_show_possible_moves).performClick();
		((Spinner) options.findViewById(R.id.pieces_spinner)).setSelection(1);
		// The spinner's selection is delivered through the main looper, so idling lets the
		// bottom_left preview redraw with the second piece set.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.white_queen_2, res(((ImageView) options.findViewById(R.id.bottom_left)).getDrawable()));
		options.findViewById(R.id.option_fullscreen).performClick();
		assertTrue(fullscreen(options));
		options.findViewById(R.id.button_get_full_version).performClick();
		assertEquals("market://details?id=cc.chess.full", shadowOf(options).getNextStartedActivity().getDataString());
		options.findViewById(R.id.button_back_settings).performClick();
		assertTrue(options.isFinishing());

		main.findViewById(R.id.button_two_player).performClick();
		GameActivity game = follow(main, GameActivity.class);
		// imageViews counts from the top row: 52 is 6*8+4 and 36 is 4*8+4, which are the e2 and e4
		// squares with white at the bottom.
		ImageView e2 = game.imageViews.get(52), e4 = game.imageViews.get(36);
		assertTrue(fullscreen(game));
		assertEquals(R.drawable.white_pawn_2, res(e2.getDrawable()));
		e2.performClick();
		assertEquals(R.drawable.ws_1, res(e4.getBackground()));
	}
}
