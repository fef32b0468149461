/*
 * Drives the online lobby against a running StandInServer, with a scripted client named Bob, Carol
 * or Dave playing the other side over the same server. Each test logs in through `logIn`, clicks
 * lobby buttons and then waits for the dialogs or started activities that the server's answers
 * cause. The scripted client's `send` and `waitFor` let a test sequence the server side against
 * the app. The helpers measure dialog lists so their rows exist, check the intent that starts a
 * game, and poll the server until a player has left. Most tests end with `logOut` so the next
 * login starts fresh.
 */
package cc.chess.activity;

import static cc.chess.activity.OnlineLoginTest.await;
import static cc.chess.activity.OnlineLoginTest.logIn;
import static cc.chess.activity.OnlineLoginTest.logOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.StandInServer;
import cc.chess.fics.communication.Style12Data;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The online lobby against the stand-in server, with a scripted second player. */
@RunWith(RobolectricTestRunner.class)
public class FICSActivityTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	private static void idle() {
		// Runs all tasks queued on the main looper, such as work posted from button handlers,
		// before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the lobby shows a new alert dialog that is not a progress dialog. */
	private static AlertDialog nextAlert(Dialog before) {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog equal to `before` is skipped, so the caller can wait for a replacement
			// while an older dialog object is still the latest one shown.
			return d != before && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? d : null;
		});
	}

	/** The rows of a dialog's list, laid out as shown. */
	private static ListView list(Dialog d, int id) {
		ListView lv = (ListView) d.findViewById(id);
		// The list is measured and laid out at 720 by 1280 pixels because a ListView creates its
		// child rows only during layout; without this, `getChildCount` would be zero.
		lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 720, 1280);
		return lv;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Presses "play game" and then one of the play dialog's buttons. */
	private static void play(FICSActivity lobby, int button) {
		lobby.findViewById(R.id.button_play_game).performClick();
		// The latest alert dialog is taken to be the play dialog that the button just opened.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
	}

	/** Fills the create-game dialog (player to challenge, rating range) and presses OK. */
	private static void create(FICSActivity lobby, String player, String range) {
		play(lobby, R.id.button_create_game);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.text_player_to_challenge)).setText(player);
		((EditText) d.findViewById(R.id.text_rating_interval)).setText(range);
		// An empty player field creates an open seek, while a name sends a challenge to that
		// player, as the tests below show.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the online game screen; returns its game data after checking who the app plays. */
	private static Style12Data game(FICSActivity lobby, String user, boolean white) {
		// The lobby's started-activity intent is polled, because it appears only after the server
		// answers.
		Intent i = await(() -> shadowOf(lobby).getNextStartedActivity());
		assertEquals(OnlineGameActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(user, i.getStringExtra("username"));
		// The default is the opposite of the expected value, so a missing extra fails the check
		// instead of passing.
		assertEquals(white, i.getBooleanExtra("userIsWhite", !white));
		return (Style12Data) i.getSerializableExtra("gameData");
	}

	/** Waits until the server no longer lists the player. */
	static void gone(StandInServer.Client client, String name) throws Exception {
		// Asks the server "who" every 100 ms until the name is gone, and fails once five seconds
		// have passed with the name still listed.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100)) {
			client.send("who");
			// `waitFor` returns the text received, which is searched for the name.
			if (!client.waitFor("\u0017", 5000).contains(name)) {
				return;
			}
			assertTrue(name + " still logged in", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void headerHelpProfilePlayersAndBackKeyLogOut() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			FICSActivity lobby = logIn("Alice", "secret");
			assertEquals("Alice", text(lobby.getWindow().getDecorView(), R.id.text_header));
			lobby.findViewById(R.id.button_help).performClick();
			Intent help = shadowOf(lobby).getNextStartedActivity();
			assertEquals(FICSHelpActivity.class.getName(), help.getComponent().getClassName());
			lobby.findViewById(R.id.button_profile).performClick();
			Intent profile = shadowOf(lobby).getNextStartedActivity();
			assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals("Alice", profile.getStringExtra("username"));
			assertEquals("secret", profile.getStringExtra("password"));

			// with no conversation going, chat opens the list of players
			lobby.findViewById(R.id.button_chat).performClick();
			AlertDialog players = nextAlert(null);
			assertEquals(lobby.getString(R.string.players), shadowOf(players).getTitle().toString());
			ListView lv = list(players, R.id.list_players);
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < lv.getChildCount(); i++) {
				names.append(text(lv.getChildAt(i), R.id.fics_player_name)).append(' ');
			}
			assertTrue(names.toString(), names.toString().contains("Bob"));
			players.cancel();

			// The back key asks for confirmation; only the positive button logs out, which
			// finishes the lobby and shows a toast with the user name.
			lobby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(lobby.getString(R.string.really_log_out), shadowOf(really).getMessage().toString());
			really.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(lobby.isFinishing());
			assertEquals(lobby.getString(R.string.logged_out) + " Alice", ShadowToast.getTextOfLatestToast());
			// The server side confirms the logout: Bob's "who" no longer lists Alice.
			gone(bob, "Alice");
		}
	}

	@Test
	public void seekOfAnotherPlayerIsListedAndPlayed() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			bob.send("seek 5 0 unrated 0-9999 formula");
			// Waiting for Bob's reply makes sure the seek exists before the app logs in and asks
			// for offers.
			bob.waitFor("\u0017", 5000);
			FICSActivity lobby = logIn("guest", "");
			play(lobby, R.id.button_offers);
			AlertDialog offers = nextAlert(null);
			assertEquals(lobby.getString(R.string.game_offers), shadowOf(offers).getTitle().toString());
			View row = list(offers, android.R.id.list).getChildAt(0);
			assertEquals("Bob", text(row, R.id.player));
			// Clicking a row expands it, and the list is laid out again to fetch the redrawn row
			// with its visible bottom part and play button.
			row.performClick();
			row = list(offers, android.R.id.list).getChildAt(0);
			assertEquals(View.VISIBLE, row.findViewById(R.id.bottom_part).getVisibility());
			row.findViewById(R.id.play_button).performClick();
			// Guest names are assigned by the server, so the name is cut out of Bob's "Creating:
			// Bob (1500) NAME (++++) unrated" line, with NAME as the captured word.
			String guest = bob.waitFor(" (++++) unrated", 5000).replaceAll("(?s).*Creating: Bob \\(1500\\) (\\w+) \\(\\+\\+\\+\\+\\) unrated$", "$1");
			// Bob's seek is played by the app, so the app gets black and Bob is white.
			Style12Data data = game(lobby, guest, false);
			assertEquals("Bob", data.getWhiteName());
			assertEquals(guest, data.getBlackName());
			logOut(lobby);
		}
	}

	@Test
	public void createdSeekChecksTheRatingRangeAndIsPlayedByAnother() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			FICSActivity lobby = logIn("guest", "");
			// A range whose lower bound is above its upper bound is rejected with a toast before
			// anything is sent.
			create(lobby, "", "2000-1000");
			assertEquals(lobby.getString(R.string.invalid_rating_range), ShadowToast.getTextOfLatestToast());
			create(lobby, "", "0-9999");
			String sought = "";
			// Bob polls "sought" every 100 ms until the guest's seek is listed, failing after five
			// seconds.
			for (long end = System.currentTimeMillis() + 5000; !sought.contains("Guest"); Thread.sleep(100)) {
				assertTrue(sought, System.currentTimeMillis() < end);
				bob.send("sought");
				sought = bob.waitFor("\u0017", 5000);
			}
			// The line is cut from ten characters before "Guest" and split on spaces; field 0 is
			// the seek's number for "play", field 2 the guest's name, and fields 3 to 5 give a
			// default seek of 5 0 unrated.
			String[] seek = sought.substring(sought.indexOf("Guest") - 10).trim().split(" +");
			assertEquals("5 0 unrated", seek[3] + " " + seek[4] + " " + seek[5]);
			bob.send("play " + seek[0]);
			// The guest created the seek and plays white against Bob.
			Style12Data data = game(lobby, seek[2], true);
			assertEquals(seek[2], data.getWhiteName());
			assertEquals("Bob", data.getBlackName());
			logOut(lobby);
		}
	}

	@Test
	public void challengeByNameIsDeclinedThenAccepted() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			FICSActivity lobby = logIn("Alice", "secret");
			create(lobby, "Bob", "0-9999");
			// The exact challenge text shows the defaults the app sends: unrated blitz, 5 minutes
			// with no increment.
			bob.waitFor("Challenge: Alice (1500) Bob (1500) unrated blitz 5 0.", 5000);
			bob.send("decline");
			AlertDialog declined = nextAlert(null);
			// After Bob declines, the app shows an alert with Bob's name filled into the
			// declined-offer message.
			assertEquals(String.format(lobby.getString(R.string.user_declined_match_offer), "Bob"), shadowOf(declined).getMessage().toString());
			declined.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			create(lobby, "Bob", "0-9999");
			bob.waitFor("Challenge: Alice", 5000);
			bob.send("accept");
			Style12Data data = game(lobby, "Alice", true);
			assertEquals("Bob", data.getBlackName());
			logOut(lobby);
		}
	}

	@Test
	public void incomingChallengesAreDeclinedWithdrawnAndAccepted() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			FICSActivity lobby = logIn("Alice", "secret");
			bob.send("match Alice unrated 5 0");
			AlertDialog challenge = nextAlert(null);
			assertEquals(lobby.getString(R.string.challenge_title), shadowOf(challenge).getTitle().toString());
			assertTrue(shadowOf(challenge).getMessage().toString().startsWith(lobby.getString(R.string.challenge_message) + " Bob"));
			// The negative button declines, and the server passes the decline on to Bob.
			challenge.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			bob.waitFor("Alice declines the match offer.", 5000);

			bob.send("match Alice unrated 5 0");
			// The lobby shows the same dialog object again for the next challenge, so the test
			// waits on that dialog rather than a new one.
			await(() -> challenge.isShowing());
			bob.send("withdraw");
			// After a withdrawal, the challenge dialog is closed and a new alert replaces it;
			// passing `challenge` skips the old dialog while it is still the latest.
			AlertDialog withdrawn = nextAlert(challenge);
			assertEquals(lobby.getString(R.string.offer_withdrawn_message), shadowOf(withdrawn).getMessage().toString());
			assertFalse(challenge.isShowing());
			withdrawn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			bob.send("match Alice unrated 5 0");
			await(() -> challenge.isShowing());
			challenge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Bob issued the match, so Bob is white and the app plays black.
			assertEquals("Bob", game(lobby, "Alice", false).getWhiteName());
			logOut(lobby);
		}
	}

	@Test
	public void quickGamePlaysAnOpenSeek() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			bob.send("seek 3 2 unrated 0-9999 formula");
			bob.waitFor("\u0017", 5000);
			FICSActivity lobby = logIn("Alice", "secret");
			play(lobby, R.id.button_quick_game);
			// The quick-game button takes Bob's open seek, so the app plays black.
			Style12Data data = game(lobby, "Alice", false);
			assertEquals("Bob", data.getWhiteName());
			// The 3 minute seek becomes 180 seconds of initial time.
			assertEquals(180, data.getInitialTime());
			logOut(lobby);
		}
	}

	@Test
	public void quickGameWithNobodySeekingWaitsUntilCancelled() throws Exception {
		FICSActivity lobby = logIn("Alice", "secret");
		play(lobby, R.id.button_quick_game);
		AlertDialog finding = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lobby.getString(R.string.finding_game), shadowOf(finding).getMessage().toString());
		// The real sleep lets the server's answer arrive on the reader thread, and then three
		// seconds of looper time pass without the dialog closing.
		Thread.sleep(1000); // the server's answer arrives
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(finding.isShowing());
		// Cancelling the search leaves the lobby open.
		finding.cancel();
		idle();
		assertFalse(lobby.isFinishing());
		logOut(lobby);
	}

	@Test
	public void watchListShowsGamesInProgress() throws Exception {
		FICSActivity lobby = logIn("guest", "");
		lobby.findViewById(R.id.button_all_games).performClick();
		AlertDialog none = nextAlert(null);
		// With no games in progress, the watch dialog shows its "no games" text.
		assertEquals(View.VISIBLE, none.findViewById(R.id.text_no_available_games).getVisibility());
		none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Thread.sleep(2100); // the list is rebuilt when the dialog is shown again later than 2 s after its creation
		try (StandInServer.Client carol = new StandInServer.Client("Carol", "pw"); StandInServer.Client dave = new StandInServer.Client("Dave", "pw")) {
			carol.send("match Dave unrated 5 0");
			dave.waitFor("Challenge: Carol", 5000);
			dave.send("accept");
			// Carol's first "<12>" line shows that the game has started on the server before the
			// lobby lists games.
			carol.waitFor("<12>", 5000);
			lobby.findViewById(R.id.button_all_games).performClick();
			AlertDialog games = nextAlert(null);
			assertEquals(lobby.getString(R.string.ongoing_games), shadowOf(games).getTitle().toString());
			View row = list(games, android.R.id.list).getChildAt(0);
			assertEquals("Carol", text(row, R.id.white_player));
			assertEquals("Dave", text(row, R.id.black_player));
			// As with the offers list, the click expands the row, which is fetched again after
			// layout to press its watch button.
			row.performClick();
			list(games, android.R.id.list).getChildAt(0).findViewById(R.id.watch_button).performClick();
			Intent watch = shadowOf(lobby).getNextStartedActivity();
			assertEquals(WatchGameActivity.class.getName(), watch.getComponent().getClassName());
			logOut(lobby);
		}
	}

	@Test
	@Config(instrumentedPackages = "cc.chess.activity") // the lobby's clock then follows the idled looper
	public void thirtyMinutesIdleLogsOut() throws Exception {
		try (StandInServer.Client bob = new StandInServer.Client("Bob", "pw")) {
			FICSActivity lobby = logIn("Alice", "secret");
			// Thirty-two minutes of looper time pass, which is past the 30 minutes in the test's
			// name.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(32));
			// The server drops Alice, which Bob's "who" then shows.
			gone(bob, "Alice");
			lobby.findViewById(R.id.button_all_games).performClick();
			// The lost connection shows up only on the next server action, as an alert that
			// finishes the lobby when confirmed.
			AlertDialog lost = nextAlert(null);
			assertEquals(lobby.getString(R.string.connection_lost_inactivity), shadowOf(lost).getMessage().toString());
			lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(lobby.isFinishing());
		}
	}
}
