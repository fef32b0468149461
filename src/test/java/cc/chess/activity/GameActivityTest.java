/*
 * Plays two-player games on one device through the real UI, starting from the main menu, clicking
 * board squares and the game screen's buttons. Each test builds the `GameActivity` from the intent
 * the menu started, because the test itself has to create the started activity. Moves are clicked
 * on the board via the static `imageViews` list, and each move is followed by a looper idle so
 * posted work finishes. Assertions read the board model through `game.getBoard()`, whose
 * `getPieceAt(file, rank)` is zero based, the move list text, toasts, dialogs and saved
 * preferences.
 */
package cc.chess.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.core.Piece;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Two players on one device, started from the main menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private SharedPreferences prefs;
	private MainActivity main;

	@Before
	public void setUp() {
		// The game's AsyncTasks run at once; "neverShowUpdate" keeps the main menu off the network.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("neverShowUpdate", true).commit();
		// Every test begins on a fully created main menu.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ActivityController<GameActivity> openTwoPlayers() {
		main.findViewById(R.id.button_two_player).performClick();
		return started();
	}

	private ActivityController<GameActivity> started() {
		// The idle first runs the click's posted work, so the game intent has been started before
		// it is read.
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		// The GameActivity is created from the captured intent and taken through its setup.
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	private static ImageView square(String s) {
		// Maps a square name to the board's image index, row by row from a8: "a8" is (7-7)*8+0 =
		// 0, and "e2" is (7-1)*8+4 = 52.
		return ChessGameActivity.imageViews.get((7 - (s.charAt(1) - '1')) * 8 + s.charAt(0) - 'a');
	}

	private static void play(String... moves) {
		for (String m : moves) {
			// Each move is a click on the source square, then a click on the target square, e.g.
			// "g7h8" clicks g7 and then h8.
			square(m.substring(0, 2)).performClick();
			square(m.substring(2)).performClick();
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		// The text of nested groups is concatenated depth first and trimmed at each level.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString().trim();
	}

	@Test
	public void foolsMateIsAnnouncedAndUndoTakesBackTheMate() {
		GameActivity game = openTwoPlayers().get();
		square("f2").performClick();
		// Selecting f2 marks f3 as a possible target.
		assertEquals(R.drawable.ws_1_possible, shadowOf(square("f3").getBackground()).getCreatedFromResId());
		square("f5").performClick();
		// A click on an unreachable square shows an invalid-move toast.
		assertEquals(game.getString(R.string.invalid_move), ShadowToast.getTextOfLatestToast());
		play("f2f3");
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration is on by default and lasts 50 ms per move.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		play("e7e5", "g2g4", "d8h4");
		assertEquals(game.getString(R.string.mate), ShadowToast.getTextOfLatestToast());
		assertEquals("1. f3 e5  2. g4 \u2655\ufe0eh4#", text(game.findViewById(R.id.moves_list)));
		play("a2a3");
		// After mate, a2a3 is refused and the pawn stays on a2, at (0, 1).
		assertEquals(Piece.WHITE_PAWN, game.game.getBoard().getPieceAt(0, 1));

		game.findViewById(R.id.button_undo).performClick();
		// Undo takes back the mating move, putting the queen back on d8 at (3, 7) and leaving h4
		// at (7, 3) empty.
		assertEquals(Piece.BLACK_QUEEN, game.game.getBoard().getPieceAt(3, 7));
		assertNull(game.game.getBoard().getPieceAt(7, 3));
		assertEquals("1. f3 e5  2. g4", text(game.findViewById(R.id.moves_list)));
		play("d8h4");
		assertEquals(Piece.BLACK_QUEEN, game.game.getBoard().getPieceAt(7, 3));
	}

	@Test
	public void leavingSavesTheGameAndTheMainMenuResumesIt() {
		prefs.edit().putBoolean("vibrate", false).commit();
		ActivityController<GameActivity> first = openTwoPlayers();
		play("e2e4", "d7d5", "e4d5", "d8d5");
		Vibrator vibrator = (Vibrator) first.get().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		// Destroying the activity is what saves the unfinished game for the menu to offer.
		first.pause().stop().destroy();

		main.findViewById(R.id.button_two_player).performClick();
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		// The resume dialog shows the start date and the date of the last move; both are today's
		// date in the device's date format.
		String today = ": " + android.text.format.DateFormat.getDateFormat(main).format(new java.util.Date());
		String shown = text(resume.getWindow().getDecorView());
		assertTrue(shown.contains(main.getString(R.string.game_started) + today));
		assertTrue(shown.contains(main.getString(R.string.game_last_move) + today));
		resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameActivity game = started().get();
		// The resumed game has the queen on d5 at (3, 4), with white to move.
		assertEquals(Piece.BLACK_QUEEN, game.game.getBoard().getPieceAt(3, 4));
		assertTrue(game.game.getBoard().isWhiteActive());
		assertEquals("1. e4 d5  2. exd5 \u2655\ufe0exd5", text(game.findViewById(R.id.moves_list)));
		// Each taken-pieces row holds its spacer plus one captured pawn.
		assertEquals(2, ((ViewGroup) game.findViewById(R.id.taken_top_pieces)).getChildCount());
		assertEquals(2, ((ViewGroup) game.findViewById(R.id.taken_bottom_pieces)).getChildCount());
	}

	@Test
	public void menuSendsThePgnToTheShareChooserAndOpensSettings() {
		GameActivity game = openTwoPlayers().get();
		play("e2e4", "d7d5");
		assertEquals(game.getString(R.string.opening) + " - Scandinavian Defence", ShadowToast.getTextOfLatestToast());
		play("e4d5");
		// The taken-pieces rows hold an invisible spacer before the pieces.
		ViewGroup taken = game.findViewById(R.id.taken_top_pieces);
		assertEquals(2, taken.getChildCount());
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// Item 34892 is the menu entry titled with the send-PGN string.
		assertEquals(game.getString(R.string.send_pgn), menu.findItem(34892).getTitle());
		game.onOptionsItemSelected(menu.findItem(34892));
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared PGN ends with "*", so the game is still in progress.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1. e4 d5 2. exd5 *"));
		game.onOptionsItemSelected(menu.findItem(R.id.settings_one_player_menu_item));
		Intent settings = shadowOf(game).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("twoPlayers", false));
		game.findViewById(R.id.button_undo).performClick();
		// Undoing the capture leaves only the spacer in the top row.
		assertEquals(1, taken.getChildCount());
	}

	@Test
	public void promotionAsksForThePieceAndRestartAsksFirst() {
		GameActivity game = openTwoPlayers().get();
		play("h2h4", "g7g5", "h4g5", "g8f6", "g5g6", "f6e4", "g6g7", "e4c5", "g7h8");
		AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth item of the promotion dialog, at index 3, chooses a knight, which then stands
		// on h8 at (7, 7).
		shadowOf(promotion).clickOnItem(3);
		idle();
		assertEquals(Piece.WHITE_KNIGHT, game.game.getBoard().getPieceAt(7, 7));
		assertTrue(text(game.findViewById(R.id.moves_list)).endsWith("gxh8=\u2658\ufe0e"));

		game.findViewById(R.id.button_restart).performClick();
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.restart_game), shadowOf(restart).getTitle());
		// Declining the restart dialog leaves the position unchanged.
		restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Piece.WHITE_KNIGHT, game.game.getBoard().getPieceAt(7, 7));
		game.findViewById(R.id.button_restart).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Piece.BLACK_ROOK, game.game.getBoard().getPieceAt(7, 7));
		assertEquals("", text(game.findViewById(R.id.moves_list)));
		// Restarting also clears the saved game under "two_pgn".
		assertNull(prefs.getString("two_pgn", null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void flipTopPiecesTurnsTheUpperSidesPieces() throws Exception {
		prefs.edit().putBoolean("flip_top_pieces", true).commit();
		GameActivity game = openTwoPlayers().get();
		play("e2e4", "d7d5", "e4d5");
		// With flipping on, the upper side's queen on d8 shows a drawable not created from a
		// resource id, while the lower side's queen on d1 keeps its resource drawable.
		assertEquals(0, shadowOf(square("d8").getDrawable()).getCreatedFromResId());
		assertNotEquals(0, shadowOf(square("d1").getDrawable()).getCreatedFromResId());
		View root = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The drawn screen is written as a PNG under target/ to be looked at by eye; nothing is
		// asserted on it.
		try (FileOutputStream out = new FileOutputStream("target/two-player-board.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void theHourglassFollowsItsViewThroughTwoResizes() {
		View hourglass = openTwoPlayers().get().findViewById(R.id.timeglass_anim);
		// Two layouts of different sizes must not throw; the test makes no assertions.
		hourglass.layout(0, 0, 80, 40);
		hourglass.layout(0, 0, 40, 20);
	}

	@Test
	public void checkAndStalemateAreAnnounced() {
		GameActivity game = openTwoPlayers().get();
		play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6", "c7d7");
		// The queen's move to d7 gives check and raises the check toast.
		assertEquals(game.getString(R.string.check), ShadowToast.getTextOfLatestToast());
		play("e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6");
		assertEquals(game.getString(R.string.stale_mate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedGameThatCannotBeReadStartsAFreshGame() {
		// The saved game starts with a move white cannot make, so loading it fails.
		prefs.edit().putString("two_pgn", "1. e5 Zz9 *").commit();
		main.findViewById(R.id.button_two_player).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameActivity game = started().get();
		assertEquals(game.getString(R.string.failed_to_load_saved_game), ShadowToast.getTextOfLatestToast());
		// A move index of -1 means the fresh game has no moves, and the unreadable save is
		// removed.
		assertEquals(-1, game.game.getCurrentMoveIndex());
		assertNull(prefs.getString("two_pgn", null));
		play("e2e4");
		assertEquals(Piece.WHITE_PAWN, game.game.getBoard().getPieceAt(4, 3));
	}
}
