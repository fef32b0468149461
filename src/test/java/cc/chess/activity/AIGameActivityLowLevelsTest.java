/*
 * Plays one-player games at the two lowest levels through the real UI. open builds MainActivity
 * once per test, drives its dialogs and builds AIGameActivity2 from the intent the menu starts.
 * humanMove picks a move with a short NegaScoutEngine search, taps it and settles until the
 * computer answers, and assertComputerMoved then checks legality, board images, the move list and
 * the hourglass. leave backs out and destroys the screen so that a later open finds the saved
 * game. The fields main, screen and a are set by open and read by every helper.
 */
package cc.chess.activity;

import static cc.chess.activity.AIGameActivityLevelsTest.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.ai.NegaScoutEngine;
import cc.chess.core.Board;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNUtils;
import cc.chess.core.Square;
import cc.chess.state.GameStateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** One player against MONKEY (RandomEngine) and CHILD (NegaScoutEngine, depth 1, book first). */
@RunWith(RobolectricTestRunner.class)
public class AIGameActivityLowLevelsTest {

	/**
	 * Kept across open calls within one test, so leaving and reopening go through the same menu
	 * activity and its started intents.
	 */
	private MainActivity main;
	private ActivityController<AIGameActivity2> screen;
	private AIGameActivity2 a;

	/**
	 * Runs the main looper until cond holds and no AsyncTask (the engines run in them) has been
	 * busy for a few rounds in a row. The app's AsyncTasks all go through the serial executor,
	 * whose mActive is set from execute() until the last one ends (the pool's own counts miss a
	 * task while it is handed to a worker thread that has not started yet).
	 */
	private static void settle(BooleanSupplier cond) throws InterruptedException {
		// Thirty-second deadline; the assertion fails the test instead of letting it loop forever.
		long end = System.currentTimeMillis() + 30000;
		// Needs five consecutive quiet rounds, and any busy round resets the count to zero.
		for (int quiet = 0; quiet < 5; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			boolean idle = cond.getAsBoolean() && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null;
			quiet = idle ? quiet + 1 : 0;
		}
	}

	private static void click(View v) throws InterruptedException {
		v.performClick();
		// The condition is always true, so this only waits for background work to stop.
		settle(() -> true);
	}

	/** The main menu's one-player button, then the dialog's own views (or its resume dialog's Yes). */
	private void open(int levelRadio, boolean white) throws InterruptedException {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		click(main.findViewById(R.id.button_one_player));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A levelRadio of 0 means resume, so the first dialog's positive button is pressed as it
		// is. A nonzero level that meets the resume dialog declines it first.
		if (levelRadio != 0 && d.findViewById(levelRadio) == null) {
			click(d.getButton(DialogInterface.BUTTON_NEUTRAL)); // "No" to the resume dialog
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		if (levelRadio != 0) {
			click(d.findViewById(white ? R.id.radio_white : R.id.radio_black));
			click(d.findViewById(levelRadio));
		}
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		screen = Robolectric.buildActivity(AIGameActivity2.class, shadowOf(main).getNextStartedActivity()).setup();
		a = screen.get();
		settle(() -> true);
	}

	private void leave() throws InterruptedException {
		// The back press comes before the lifecycle teardown, and the later resume tests rely on
		// the game being saved on the way out.
		a.onBackPressed();
		screen.pause().stop().destroy();
		settle(() -> true);
	}

	private void clickMove(Move m) {
		square(m.getFrom().getFile(), m.getFrom().getRank()).performClick();
		square(m.getTo().getFile(), m.getTo().getRank()).performClick();
	}

	/** The human's move: a short search's choice, or else any move after which the game goes on. */
	private Move humanChoice(Board b) {
		// A fresh shallow search supplies the preferred move. All legal moves follow it in
		// generation order as fallbacks.
		NegaScoutEngine engine = new NegaScoutEngine();
		engine.setSearchDepthLimit(2);
		engine.setRandomness(30, 3);
		List<Move> moves = new ArrayList<>(Arrays.asList(b.getValidMoves(b.isWhiteActive())));
		moves.add(0, engine.getMoveFor(b, true, null));
		for (Move m : moves) {
			if (goesOn(b, m)) {
				return m;
			}
		}
		// Reached only if every candidate fails goesOn.
		throw new AssertionError();
	}

	/** True when m is no promotion and neither it nor any reply ends the game at once. */
	private static boolean goesOn(Board b, Move m) {
		// Plays m on a copy. m passes if it is no promotion, the opponent has a reply, and after
		// each reply the mover still has a move, so a move that allows an immediate mate or
		// stalemate is refused.
		Board c = b.copy();
		c.doMove(m);
		boolean ok = m.getPromotion() == null && c.getValidMoves(c.isWhiteActive()).length > 0;
		for (Move r : c.getValidMoves(c.isWhiteActive())) {
			Board d = c.copy();
			d.doMove(r);
			ok &= d.getValidMoves(d.isWhiteActive()).length > 0;
		}
		return ok;
	}

	/** Checks the computer's last move: legal in before, shown on the board and in the move list. */
	private void assertComputerMoved(Board before, int moves) {
		assertEquals(moves, played());
		Move m = a.game.getCurrentMove();
		boolean legal = false;
		// Only origin and target indices are compared, against the moves legal in the position the
		// computer answered.
		for (Move v : before.getValidMoves(before.isWhiteActive())) {
			legal |= v.getFrom().getIndex() == m.getFrom().getIndex() && v.getTo().getIndex() == m.getTo().getIndex();
		}
		assertTrue(legal);
		assertNull(square(m.getFrom().getFile(), m.getFrom().getRank()).getDrawable());
		assertNotNull(square(m.getTo().getFile(), m.getTo().getRank()).getDrawable());
		assertEquals(String.join(" ", a.game.getSANStrings()), String.join(" ", a.movesAdapter.getMoves()));
		// The hourglass must be hidden again once the computer has answered.
		assertEquals(View.GONE, a.findViewById(R.id.timeglass_anim).getVisibility());
	}

	/** The human plays a move by tapping two squares; the computer's answer must land. */
	private void humanMove() throws InterruptedException {
		// The target counts both the human move and the computer's answer.
		int moves = played() + 2;
		Board before = a.game.getBoard().copy();
		Move m = humanChoice(before);
		// before is advanced by the human move so that it becomes the position the computer
		// answers.
		before.doMove(m);
		clickMove(m);
		// The hourglass must show right after the taps, before anything settles, while the
		// computer is thinking.
		assertEquals(View.VISIBLE, a.findViewById(R.id.timeglass_anim).getVisibility());
		settle(() -> played() == moves);
		assertComputerMoved(before, moves);
	}

	private int played() {
		return a.game.getCurrentMoveIndex() + 1;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(main);
	}

	@Test
	public void computerAnswersTenMovesAtMonkeyAndChildAsWhiteAndBlackAndUndoGivesTheTurnBack() throws Exception {
		// radio0 is MONKEY and radio1 is CHILD, as the shown player name checks.
		for (int level : new int[] {R.id.radio0, R.id.radio1}) {
			for (boolean white : new boolean[] {true, false}) {
				open(level, white);
				assertEquals(level == R.id.radio0 ? "Computer - Monkey" : "Computer - Child",
						((TextView) a.findViewById(R.id.black_player_name)).getText().toString());
				// getPlayer(white) is the human's side, named "Player".
				assertEquals("Player", a.game.getPlayer(white).getName());
				if (!white) {
					// With the human on black, the computer has already opened from the starting
					// position.
					assertComputerMoved(new Game().getBoard(), 1);
				}
				for (int i = 0; i < 10; i++) {
					humanMove();
				}
				int moves = played();
				// Undo removes the computer's answer and the human's move, and the turn returns to
				// the human's colour.
				click(a.findViewById(R.id.button_undo));
				assertEquals(moves - 2, played());
				assertEquals(white, a.game.getBoard().isWhiteActive());
				assertEquals(String.join(" ", a.game.getSANStrings()), String.join(" ", a.movesAdapter.getMoves()));
				humanMove();
				leave();
			}
		}
	}

	@Test
	public void restartDialogStartsOverAtTheLevel() throws Exception {
		open(R.id.radio1, false);
		humanMove();
		click(a.findViewById(R.id.button_restart));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		settle(() -> played() == 1);
		assertComputerMoved(new Game().getBoard(), 1);
		assertEquals(ChessGameActivity.Level.CHILD, a.theLevel);
		humanMove();
	}

	@Test
	public void sendPgnSharesTheGameAndResignCountsALoss() throws Exception {
		open(R.id.radio0, true);
		humanMove();
		shadowOf(a).clickMenuItem(34892);
		// The menu item's started intent wraps, under EXTRA_INTENT, the send intent that carries
		// the PGN text.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String[] sans = a.game.getSANStrings();
		String pgn = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(pgn, pgn.contains("[White \"Player\"]") && pgn.contains("1. " + sans[0] + " " + sans[1]));
		// The second menu item resigns after confirmation; the game counts as a MONKEY loss and
		// undo is disabled.
		shadowOf(a).clickMenuItem(34249);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, prefs().getInt("MONKEY_PLAYER_LOST", 0));
		assertFalse(a.findViewById(R.id.button_undo).isEnabled());
		leave();
		// A resigned game is not offered for resume: the menu opens the new-game dialog.
		click(main.findViewById(R.id.button_one_player));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio0));
	}

	@Test
	public void leavingSavesTheGameAndResumeBringsItBackWithItsLevelAndColour() throws Exception {
		open(R.id.radio1, false);
		humanMove();
		humanMove();
		List<String> moves = new ArrayList<>(a.movesAdapter.getMoves());
		leave();
		open(0, false);
		// With open(0, false) the resume dialog's Yes is pressed, and that dialog's level label is
		// still the latest one to read.
		TextView level = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resume_one_player_level);
		assertEquals("Difficulty: Child", level.getText().toString());
		assertEquals(ChessGameActivity.Level.CHILD, a.theLevel);
		assertEquals("Player", a.game.getPlayer(false).getName());
		assertEquals(moves, a.movesAdapter.getMoves());
		humanMove();
	}

	private static Move move(String m) {
		// Builds a move from four characters with no piece attached: "h5f7" goes from file 7, rank
		// 4 to file 5, rank 6.
		return new Move(null, Square.valueOf(m.charAt(0) - 'a', m.charAt(1) - '1'), Square.valueOf(m.charAt(2) - 'a', m.charAt(3) - '1'));
	}

	@Test
	public void mateByTheHumanRecordsAWinRaisesTheRankAndOffersTheNextLevel() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Game g = new Game();
		// After these six half-moves, white's queen takes on f7 with mate.
		for (String m : "e2e4 e7e5 f1c4 b8c6 d1h5 g8f6".split(" ")) {
			g.moveFromCurrent(move(m));
		}
		g.getPlayer(true).setName("Player");
		g.getPlayer(false).setName("Random");
		// Saved under the monkey level, so open(0, true) resumes it with the human on white.
		new GameStateHandler(main).saveGameStateOnePlayer("monkey", PGNUtils.toPGN(g, null, null, false));
		open(0, true);
		clickMove(move("h5f7"));
		settle(() -> true);
		assertEquals(Game.State.WHITE_MATES, a.game.getState());
		assertEquals(1, prefs().getInt("MONKEY_PLAYER_WON", 0));
		assertEquals("MONKEY", prefs().getString("rank", ""));
		AlertDialog rank = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rank.isShowing());
		assertEquals("Child", rank.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(rank.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(ChessGameActivity.Level.CHILD, a.theLevel);
		// Accepting the next level starts an empty game with the human on white, so no computer
		// move is made.
		assertEquals(0, played());
		leave();
		// The won level now has its tick in the one-player dialog.
		click(main.findViewById(R.id.button_one_player));
		ImageView tick = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.check_monkey);
		assertEquals(R.drawable.checkok, shadowOf(tick.getDrawable()).getCreatedFromResId());
	}
}
