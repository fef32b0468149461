/*
 * Plays one game through the UI and checks the statistics it leaves behind. It seeds a saved
 * one-player game at the "monkey" level, one move from mate, and opens it from the main screen. It
 * then mates by tapping two squares and waits for the statistics to be written in the background.
 * Last, it checks the stats screen and that resetting clears it. Default shared preferences are
 * the state the two screens share: the game writes the counts and then "rank", and the stats
 * screen reads them.
 */
package cc.chess.activity;

import static cc.chess.activity.OptionsActivityTest.follow;
import static cc.chess.activity.OptionsActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNUtils;
import cc.chess.core.Square;
import cc.chess.state.GameStateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

	@Test
	public void aMateAgainstTheMonkeyShowsInTheStatisticsAndResetClearsThem() throws Exception {
		// A saved monkey game, white (the player) to move and mate with Qxf7.
		Game saved = new Game();
		for (String m : "e2e4 e7e5 f1c4 b8c6 d1h5 g8f6".split(" ")) {
			// Letters count from 'a' and digits from '1', so "e2" gives file 4, rank 1.
			Square from = Square.valueOf(m.charAt(0) - 'a', m.charAt(1) - '1'), to = Square.valueOf(m.charAt(2) - 'a', m.charAt(3) - '1');
			// The moving piece is read from the board before the move is made, so each Move
			// carries the real mover.
			saved.moveFromCurrent(new Move(saved.getBoard().getPieceAt(from), from, to));
		}
		// Saved under "monkey", the level whose counts are checked below; the players are "Player"
		// as white and "Computer" as black.
		new GameStateHandler(RuntimeEnvironment.getApplication()).saveGameStateOnePlayer("monkey", PGNUtils.toPGN(saved, "Player", "Computer", false));

		// Sounds load as on a device, so the applause for the win plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MainActivity main = startMain();
		main.findViewById(R.id.button_one_player).performClick();
		// The positive button of the dialog that the one-player button opens leads on to
		// AIGameActivity2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AIGameActivity2 game = follow(main, AIGameActivity2.class);
		Thread.sleep(400); // lets the start's 300 ms computer-turn check run first, as it does for a user
		shadowOf(Looper.getMainLooper()).idle();
		// imageViews counts squares row by row from a8, so h5 (row 3, file 7) is 3 * 8 + 7 = 31
		// and f7 (row 1, file 5) is 8 + 5 = 13.
		game.imageViews.get(31).performClick(); // h5
		game.imageViews.get(13).performClick(); // f7
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
		// The win's counts and then the new rank are written in the background.
		for (int i = 0; i < 200 && !prefs.contains("rank"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		main.findViewById(R.id.button_stats).performClick();
		StatsActivity stats = follow(main, StatsActivity.class);
		// ids and won pair up by index: rank shows the monkey level name, one game played, one
		// win, no draws or losses, and 100%.
		int[] ids = {R.id.rank, R.id.games_played, R.id.monkey_wins, R.id.monkey_draws, R.id.monkey_lost, R.id.monkey_win_percent};
		String[] won = {stats.getString(R.string.level_monkey), "1", "1", "0", "0", "100%"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(won[i], ((TextView) stats.findViewById(ids[i])).getText().toString());
		}
		stats.findViewById(R.id.button_reset_stats).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : ids) {
			assertEquals("-", ((TextView) stats.findViewById(id)).getText().toString());
		}
		// The -1 default proves the key was written back as 0, not removed.
		assertEquals(0, prefs.getInt("MONKEY_PLAYER_WON", -1));
	}
}
