/*
 * Drives the watch flow against StandInServer. Two scripted guest clients start an unrated game of
 * 3 minutes plus a 5 s increment. The app logs in as a guest, picks white's game from the
 * ongoing-games list and opens WatchGameActivity. The test then checks the clock and the game-info
 * dialog. It relays fool's mate one move at a time, waiting each time for the last-move label, and
 * checks the end dialog and that back closes the screen. logIn, dialog, next, press, await, square
 * and logOut come from the static imports.
 */
package cc.chess.activity;

import static cc.chess.activity.Online.*;
import static cc.chess.activity.OnlineLoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchGameActivityTest {

	@BeforeClass
	public static void server() {
		// The server starts only once per JVM; later calls return the port already recorded.
		StandInServer.start();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void aGameBetweenTwoOthersIsWatchedToItsEnd() throws Exception {
		// try-with-resources closes both clients, and each sends "exit" on closing, even when an
		// assertion fails.
		try (StandInServer.Client w = new StandInServer.Client(); StandInServer.Client b = new StandInServer.Client()) {
			w.send("match " + b.name + " unrated 3 5");
			b.waitFor("Challenge:", 5000);
			b.send("accept");
			// b accepts only after the challenge arrives, and w then waits for a "<12>" board
			// line, so the game exists before the app lists it.
			w.waitFor("<12>", 5000);
			FICSActivity lobby = logIn("guest", "");
			lobby.findViewById(R.id.button_all_games).performClick();
			ListView list = dialog(lobby, R.string.ongoing_games).findViewById(android.R.id.list);
			View row = null;
			// The loop has no upper bound; it stops at the first row whose white player is w.
			for (int i = 0; row == null; i++) {
				View v = list.getAdapter().getView(i, null, list);
				row = text(v, R.id.white_player).equals(w.name) ? v : null;
			}
			row.performClick();
			row.findViewById(R.id.watch_button).performClick();
			WatchGameActivity a = next(lobby, WatchGameActivity.class);
			// "3:00" is the 3-minute base time from the match command.
			assertEquals("3:00", text(a.getWindow().getDecorView(), R.id.white_player_time));

			a.findViewById(R.id.button_game_info).performClick();
			AlertDialog info = dialog(a, R.string.game_info);
			// A 3-minute game is shown as "Blitz", and rated shows "no" because the match was
			// unrated.
			assertEquals("Blitz", text(info.getWindow().getDecorView(), R.id.game_type));
			assertEquals(a.getString(R.string.no), text(info.getWindow().getDecorView(), R.id.rated));
			assertEquals("3:00", text(info.getWindow().getDecorView(), R.id.time_at_start));
			press(info, AlertDialog.BUTTON_NEGATIVE);

			// Each pair holds the command a client sends and the SAN the label then shows. Even
			// indices are sent by w and odd ones by b: the first three moves of fool's mate.
			String[][] moves = { { "f2-f3", "f3" }, { "e7-e5", "e5" }, { "g2-g4", "g4" } };
			for (int i = 0; i < 3; i++) {
				(i % 2 == 0 ? w : b).send(moves[i][0]);
				String last = a.getString(R.string.last_move) + ": " + moves[i][1];
				await(() -> text(a.getWindow().getDecorView(), R.id.last_move).equals(last));
			}
			// The watched board now has a piece on g4 and none on g2.
			assertTrue(Online.square("g4").getDrawable() != null && Online.square("g2").getDrawable() == null);
			// Advances the main looper's clock by 200 ms so the clock display refreshes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// white's second move earned the 5 s increment
			assertTrue(text(a.getWindow().getDecorView(), R.id.white_player_time).matches("3:0[45]"));
			// Qh4 mates, which ends the game.
			b.send("d8-h4");
			AlertDialog end = dialog(a, R.string.game_ended);
			// The message is the mate text, a blank line, then x_wins filled with b's name.
			assertEquals(a.getString(R.string.mate) + "\n\n" + String.format(a.getString(R.string.x_wins), b.name),
					shadowOf(end).getMessage().toString());
			press(end, AlertDialog.BUTTON_POSITIVE);
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(a.isFinishing());
			logOut(lobby);
		}
	}
}
