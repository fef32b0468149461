/*
 * Checks the online profile screen against StandInServer: ratings and results, game history,
 * missing rating charts, tells that arrive as toasts, switching the profile to another player, the
 * help links and a password change. The games are played directly between two server clients
 * before the app logs in, so the profile reads history that only the server holds. Each test logs
 * the app in through the main menu, opens the profile from the lobby, and waits with await on the
 * main looper until the server's replies have filled the views. The password test sets the old
 * password again through a direct client at the end, so later logins with it still work.
 */
package cc.chess.activity;

import static cc.chess.activity.Online.*;
import static cc.chess.activity.OnlineLoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(ProfileActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Erin (registered) and a guest play three blitz games: the guest resigns, a draw is agreed, Erin is mated. */
	private static void threeGames(StandInServer.Client erin, StandInServer.Client h) throws Exception {
		// Five minutes with no increment makes each game blitz, which is why only the blitz row
		// counts them.
		erin.send("match " + h.name + " unrated 5 0");
		h.waitFor("Challenge:", 5000);
		h.send("accept");
		// Waiting for the first board line (<12>) makes sure the game has started before the guest
		// resigns.
		h.waitFor("<12>", 5000);
		h.send("resign");
		erin.waitFor("resigns}", 5000);
		// The guest waits for every challenge before it accepts, so each command reaches a game
		// that exists.
		erin.send("rematch");
		h.waitFor("Challenge:", 5000);
		h.send("accept");
		h.waitFor("<12>", 5000);
		erin.send("draw");
		h.waitFor("offers you a draw", 5000);
		h.send("draw");
		erin.waitFor("mutual agreement}", 5000);
		erin.send("rematch");
		h.waitFor("Challenge:", 5000);
		h.send("accept");
		erin.waitFor("<12>", 5000);
		// Fool's mate: moves from rank 2 are sent by the registered player as white and the rest
		// by the guest. Each move waits until the other connection echoes its from-square, so the
		// fourth move mates the registered player.
		for (String m : new String[] { "f2-f3", "e7-e5", "g2-g4", "d8-h4" }) {
			(m.charAt(1) == '2' ? erin : h).send(m);
			(m.charAt(1) == '2' ? h : erin).waitFor(m.substring(0, 2), 5000);
		}
		erin.waitFor("checkmated}", 5000);
	}

	@Test
	public void fingerHistoryNoRatingChartsChangePlayerAndHelp() throws Exception {
		try (StandInServer.Client h = new StandInServer.Client()) {
			// The inner try closes the registered player's own connection before the app logs in
			// under the same name.
			try (StandInServer.Client erin = new StandInServer.Client("Erin", "pw")) {
				threeGames(erin, h);
			}
			FICSActivity lobby = logIn("Erin", "pw");
			lobby.findViewById(R.id.button_profile).performClick();
			ProfileActivity a = next(lobby, ProfileActivity.class);
			// Waits until the history block is visible before any profile text is read.
			await(() -> shown(a, R.id.history_online));
			assertEquals("Erin", text(a, R.id.player_name));
			// One win, one draw and one loss from the three blitz games, with the rating still
			// 1500 because the games were unrated.
			assertEquals("1500|1|1|1", text(a, R.id.blitz_rating) + "|" + text(a, R.id.blitz_wins) + "|" + text(a, R.id.blitz_draws) + "|"
					+ text(a, R.id.blitz_losses));
			assertTrue(shown(a, R.id.time_online) && !shown(a, R.id.lightning_rating_container));
			// the stand-in's time online has no days part yet ("n mins, s secs")
			assertTrue(text(a, R.id.time_online), text(a, R.id.time_online).matches(a.getString(R.string.time_online) + " \\d+ minutes?"));
			// newest first
			String[][] rows = { { "Erin - " + h.name, "0-1" }, { h.name + " - Erin", "1/2-1/2" }, { "Erin - " + h.name, "1-0" } };
			// ids pairs row i of the history views with rows[i], so rows[0] lands in history_*_1,
			// the newest game: the mate the registered player lost as white.
			int[][] ids = { { R.id.history_players_1, R.id.history_result_1 }, { R.id.history_players_2, R.id.history_result_2 },
					{ R.id.history_players_3, R.id.history_result_3 } };
			for (int i = 0; i < 3; i++) {
				assertEquals(rows[i][0] + " " + rows[i][1], text(a, ids[i][0]) + " " + text(a, ids[i][1]));
			}
			// Exactly three games were played, so a fourth history row stays hidden while the
			// third has an end text.
			assertTrue(shown(a, R.id.history_item3) && !shown(a, R.id.history_item4) && !text(a, R.id.history_ended_3).isEmpty());
			// the stand-in has no rating history: every chart stays hidden
			await(() -> !shown(a, R.id.rating_chart_progress));
			assertTrue(!shown(a, R.id.lightning_rating_chart_container) && !shown(a, R.id.blitz_rating_chart_container)
					&& !shown(a, R.id.standard_rating_chart_container));

			// a tell while the profile is shown comes as a toast
			h.send("tell Erin hello");
			// The expected toast is the chat_explanation prefix followed by the sender's name and
			// the message.
			String toast = a.getString(R.string.chat_explanation) + h.name + ": hello";
			await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));

			a.findViewById(R.id.button_change_player).performClick();
			AlertDialog change = dialog(a, R.string.change_player_profile);
			((EditText) change.findViewById(R.id.player_to_change_to)).setText(" " + h.name + " ");
			press(change, AlertDialog.BUTTON_POSITIVE);
			// The guest has no ratings, so the wait ends once rating_none is shown together with
			// the guest's name.
			await(() -> shown(a, R.id.rating_none) && text(a, R.id.player_name).equals(h.name));
			// back to Erin: her time online and life online are shown again
			a.findViewById(R.id.button_change_player).performClick();
			change = dialog(a, R.string.change_player_profile);
			((EditText) change.findViewById(R.id.player_to_change_to)).setText("Erin");
			press(change, AlertDialog.BUTTON_POSITIVE);
			await(() -> text(a, R.id.player_name).equals("Erin"));
			assertTrue(shown(a, R.id.time_online) && shown(a, R.id.life_online));

			lobby.findViewById(R.id.button_help).performClick();
			FICSHelpActivity help = next(lobby, FICSHelpActivity.class);
			for (int id : new int[] { R.id.fics_more_help, R.id.fics_help_rating_explanation }) {
				Spanned s = (Spanned) ((TextView) help.findViewById(id)).getText();
				URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
				assertEquals(1, links.length);
				assertTrue(links[0].getURL(), links[0].getURL().startsWith("http://www.freechess.org/Help/"));
			}
			logOut(lobby);
		}
	}

	@Test
	public void aChangedPasswordLogsIn() throws Exception {
		FICSActivity lobby = logIn("Erin", "pw");
		lobby.findViewById(R.id.button_profile).performClick();
		ProfileActivity a = next(lobby, ProfileActivity.class);
		// In the first try the two new passwords differ and must raise the error dialog; in the
		// second they match and the password changes.
		String[][] tries = { { "pw", "new", "other" }, { "pw", "new", "new" } };
		for (String[] t : tries) {
			a.findViewById(R.id.button_change_password).performClick();
			AlertDialog d = dialog(a, R.string.change_password);
			int[] fields = { R.id.old_password, R.id.new_password1, R.id.new_password2 };
			for (int i = 0; i < 3; i++) {
				((EditText) d.findViewById(fields[i])).setText(t[i]);
			}
			press(d, AlertDialog.BUTTON_POSITIVE);
			// Comparing t with tries[0] by reference picks out the mismatched try.
			if (t == tries[0]) {
				AlertDialog error = dialog(a, R.string.error_changing_password);
				assertEquals(a.getString(R.string.incorrect_password_does_not_match), shadowOf(error).getMessage().toString());
				press(error, AlertDialog.BUTTON_POSITIVE);
			}
		}
		// The success toast only comes after the server replies, hence the wait.
		await(() -> a.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
		logOut(lobby);
		// Logging in with the new password shows that the change reached the server.
		FICSActivity again = logIn("Erin", "new");
		assertEquals("Erin", text(again, R.id.text_header));
		logOut(again);
		// A direct client changes the password back to pw so that other tests logging in with it
		// still succeed.
		try (StandInServer.Client erin = new StandInServer.Client("Erin", "new")) {
			erin.send("password new pw");
			erin.waitFor("Password changed", 5000);
		}
	}
}
