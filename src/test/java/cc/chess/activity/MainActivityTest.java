/*
 * Checks that the first launch of the main menu writes its first-start preferences and gives each
 * menu button its string resource as label.
 */
package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.Button;

import cc.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartWritesDefaultsAndShowsTheMenu() {
		// setup() runs create, start and resume, so the first-start code has already written to
		// the default shared preferences by this point.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Each fallback differs from the expected value ("no" against "yes", false against true, 0
		// against 1), so a key that was never written fails the assertion.
		assertEquals("yes", prefs.getString("chessStarted", "no"));
		assertTrue(prefs.getBoolean("show_possible_moves", false));
		assertEquals(1, prefs.getInt("pieces", 0));
		// buttons and texts are parallel arrays: index i pairs a button id with the string its
		// label must show, so both need the same order and length.
		int[] buttons = {R.id.button_one_player, R.id.button_two_player, R.id.button_play_online, R.id.button_options, R.id.button_stats};
		int[] texts = {R.string.one_player, R.string.two_players, R.string.play_online, R.string.settings, R.string.statistics};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(activity.getString(texts[i]), ((Button) activity.findViewById(buttons[i])).getText().toString());
		}
	}
}
