package cc.chess.activity;

import static cc.chess.activity.Online.*;
import static cc.chess.activity.OnlineLoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;
import cc.chess.fics.communication.FICSCommunicationImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameActivityTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	private static String text(OnlineGameActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a move and confirms it in the confirm-move dialog. */
	private static void confirmed(OnlineGameActivity a, String m) {
		move(m);
		press(dialog(a, R.string.confirm_move), AlertDialog.BUTTON_POSITIVE);
	}

	private static String endMessage(OnlineGameActivity a) {
		return shadowOf(dialog(a, R.string.game_ended)).getMessage().toString();
	}

	/** Actions: 0 abort, 1 draw, 2 flag, 3 resign. */
	private static void action(OnlineGameActivity a, int item) {
		a.findViewById(R.id.button_actions).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Rematch from the end dialog; the opponent accepts. */
	private static void rematch(OnlineGameActivity a, StandInServer.Client g) throws Exception {
		press(dialog(a, R.string.game_ended), AlertDialog.BUTTON_NEGATIVE);
		g.waitFor("Challenge: Frank", 5000);
		g.send("accept");
		await(() -> a.game.getCurrentMoveIndex() < 0);
		// the last game's moves and captured pieces are gone (each row keeps its one blank slot)
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.moves_list)).getChildCount());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.taken_top_pieces)).getChildCount());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.taken_bottom_pieces)).getChildCount());
	}

	/** Hands the app's connection one read from the server, as its reader thread does. */
	private static void fromServer(OnlineGameActivity a, String read) throws Exception {
		Field f = OnlineGameActivity.class.getDeclaredField("ficsCommunication");
		f.setAccessible(true);
		Method m = FICSCommunicationImpl.class.getDeclaredMethod("newCommandFromFICS", String.class);
		m.setAccessible(true);
		m.invoke(f.get(a), read);
	}

	@Test
	public void gamesEndByMateResignationAndAgreedDrawWithRematches() throws Exception {
		sounds();
		FICSActivity lobby = logIn("Frank", "pw");
		PreferenceManager.getDefaultSharedPreferences(lobby).edit().putBoolean("confirm_every_move", true).commit();
		try (StandInServer.Client g = new StandInServer.Client()) {
			// the opponent challenges (2 min + 12 s, opponent white); the lobby's offer is accepted
			g.send("match Frank unrated 2 12");
			press(dialog(lobby, R.string.challenge_title), AlertDialog.BUTTON_POSITIVE);
			OnlineGameActivity a = next(lobby, OnlineGameActivity.class);
			assertEquals("2:00", text(a, R.id.white_player_time));

			// game 1: fool's mate, the user mates as black
			g.send("f2-f3");
			await(() -> a.game.getBoard().getPieceAt(5, 2) != null);
			confirmed(a, "e7e5");
			g.waitFor("P/e7-e5", 5000);
			g.send("g2-g4");
			await(() -> a.game.getBoard().getPieceAt(6, 3) != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// white got its 12 s increment for its second move; its clock is shown beside its name (top)
			assertTrue(text(a, R.id.black_player_time), text(a, R.id.black_player_time).startsWith("2:1"));
			confirmed(a, "d8h4");
			g.waitFor("checkmated", 5000);
			assertEquals(a.getString(R.string.mate) + "\n\n" + String.format(a.getString(R.string.x_wins), "Frank"), endMessage(a));

			// game 2 (rematch, user white): promotion sent as =Q, a declined draw request, the opponent resigns
			rematch(a, g);
			String[] black = { "d7-d5", "c7-c6", "g8-f6", "b8-d7" };
			String[] white = { "e2e4", "e4d5", "d5c6", "c6b7" };
			for (int i = 0; i < 4; i++) {
				confirmed(a, white[i]);
				g.waitFor("P/" + white[i].substring(0, 2) + "-" + white[i].substring(2), 5000);
				g.send(black[i]);
				int plies = 2 * i + 1;
				await(() -> a.game.getCurrentMoveIndex() == plies);
			}
			move("b7a8");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			g.waitFor("P/b7-a8=Q", 5000);
			g.send("draw");
			press(dialog(a, R.string.draw_request), AlertDialog.BUTTON_NEGATIVE);
			g.waitFor("declines the draw request", 5000);
			g.send("resign");
			assertEquals(String.format(a.getString(R.string.player_resigned), g.name) + "\n\n"
					+ String.format(a.getString(R.string.x_wins), "Frank"), endMessage(a));

			// game 3 (user black): paused and resumed before the first move, the server is still polled;
			// flag too early, then the user's draw offer is accepted
			rematch(a, g);
			new Instrumentation().callActivityOnPause(a);
			new Instrumentation().callActivityOnResume(a);
			Field handler = OnlineGameActivity.class.getDeclaredField("mHandler"), refresh = OnlineGameActivity.class.getDeclaredField("mRefreshTask");
			handler.setAccessible(true);
			refresh.setAccessible(true);
			assertTrue(((Handler) handler.get(a)).hasCallbacks((Runnable) refresh.get(a)));
			g.send("e2-e4");
			await(() -> a.game.getCurrentMoveIndex() == 0);
			action(a, 2);
			assertEquals(a.getString(R.string.opponent_not_out_of_time), ShadowToast.getTextOfLatestToast());
			action(a, 1);
			g.waitFor("offers you a draw", 5000);
			g.send("draw");
			assertEquals(a.getString(R.string.draw_agreement), endMessage(a));

			// game 4 (user white): abort requests both ways are declined; chat, Send PGN; the user resigns
			rematch(a, g);
			confirmed(a, "e2e4");
			// one read holds the reply to e4 and the opponent's e5 (a slow connection): both boards are taken
			String e4 = g.waitFor("P/e2-e4", 5000);
			String[] board = (e4.substring(e4.lastIndexOf("<12>")) + g.waitFor("\n", 5000)).trim().split(" ");
			String first = String.join(" ", board);
			board[2] = "pppp-ppp";
			board[4] = "----p---";
			board[9] = "W";
			board[26] = "2";
			board[27] = "P/e7-e5";
			board[29] = "e5";
			fromServer(a, "\u00151\u00161\u0016\n" + first + "\n\u0017\n" + String.join(" ", board) + "\n");
			await(() -> a.game.getCurrentMoveIndex() == 1);
			g.send("e7-e5");
			g.send("abort");
			press(dialog(a, R.string.abort_request), AlertDialog.BUTTON_NEGATIVE);
			g.waitFor("declines the abort request", 5000);
			action(a, 0);
			g.waitFor("would like to abort", 5000);
			g.send("decline");
			await(() -> a.getString(R.string.abort_declined).equals(ShadowToast.getTextOfLatestToast()));
			a.findViewById(R.id.button_chat).performClick();
			Intent chat = shadowOf(a).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(g.name, chat.getStringExtra("createOrShow"));
			shadowOf(a).clickMenuItem(34892);
			Intent pgn = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, pgn.getAction());
			assertTrue(pgn.getStringExtra(Intent.EXTRA_TEXT), pgn.getStringExtra(Intent.EXTRA_TEXT).contains("1. e4 e5"));
			action(a, 3);
			press(dialog(a, R.string.resign), AlertDialog.BUTTON_POSITIVE);
			assertEquals(String.format(a.getString(R.string.player_resigned), "Frank") + "\n\n"
					+ String.format(a.getString(R.string.x_wins), g.name), endMessage(a));

			// game 5: back before the first move aborts and leaves
			rematch(a, g);
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			press(dialog(a, R.string.really_exit_game), AlertDialog.BUTTON_POSITIVE);
			g.waitFor("Game aborted on move 1", 5000);
			assertTrue(a.isFinishing());
		}
		logOut(lobby);
	}
}
