/*
 * Drives AIGameActivity2 through Robolectric at the stronger levels. start and resume open the
 * screen from MainActivity's dialogs, and reply taps one human move and then waits for the
 * computer's answer. await and inStep poll the main looper and check that the game, the move list,
 * the board images and the static ctrl state all agree. The tests keep one order: tap a move, let
 * await reach the target half-move count with nothing pending, then let inStep confirm after a
 * quiet pause that no further move arrived.
 */
package cc.chess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import cc.chess.R;
import cc.chess.core.Move;
import cc.chess.state.GameStateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The one-player screen at the controller levels (BEGINNER and up), started from MainActivity's
 * one-player dialog. The controller searches on its own thread and posts back to the main looper,
 * so the tests idle the looper in a polling loop until the move lands.
 */
@RunWith(RobolectricTestRunner.class)
public class AIGameActivityLevelsTest {

	/**
	 * Radio view ids of the level choices in the one-player dialog.
	 */
	private static final int BEGINNER = R.id.radio2, ADEPT = R.id.radio4, EXPERT = R.id.radio5, GRANDMASTER = R.id.radio7;

	/** Main menu, one player; picks level and colour in the dialog (after declining a resume) and starts. */
	private static ActivityController<AIGameActivity2> start(int level, boolean black) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_one_player).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When a saved game exists, the first dialog is the resume prompt, which lacks the level
		// radios. Its neutral button declines, and the new-game dialog follows.
		if (dialog.findViewById(level) == null) {
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		dialog.findViewById(level).performClick();
		dialog.findViewById(black ? R.id.radio_black : R.id.radio_white).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button only records a started intent on main, and the game screen is built
		// from that intent.
		return Robolectric.buildActivity(AIGameActivity2.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Main menu, one player, "resume" yes. */
	private static ActivityController<AIGameActivity2> resume() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_one_player).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(AIGameActivity2.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Idles the main looper until the game holds n half-moves and no computer move or AsyncTask is pending. */
	private static void await(AIGameActivity2 a, int n, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Requires five consecutive rounds, 20 ms apart, in which the target is met. Any busy
		// round resets the count, so a late computer move is not missed; at the deadline the loop
		// stops and the assertion below decides.
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			// The move index is zero based, so index 2 means three half-moves have been played.
			boolean done = a.game.getCurrentMoveIndex() + 1 >= n && !(Boolean) ReflectionHelpers.getField(a, "onGoingComputerMove");
			quiet = done && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null ? quiet + 1 : 0;
		}
		// A last idle delivers anything posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, a.game.getCurrentMoveIndex() + 1);
	}

	/** Board, move list and controller agree with the game's n half-moves, and nothing more arrives. */
	private static void inStep(AIGameActivity2 a, int n, long quiet) throws InterruptedException {
		// Sleeping first gives a stray extra computer move time to appear before await counts the
		// half-moves.
		Thread.sleep(quiet);
		await(a, n, 1000);
		List<String> shown = new ArrayList<>();
		// Each adapter row holds a move pair separated by spaces, such as "e4 e5", so splitting
		// yields one SAN per half-move.
		for (String row : a.movesAdapter.getMoves()) {
			shown.addAll(Arrays.asList(row.split(" ")));
		}
		List<String> sans = new ArrayList<>();
		for (String san : a.game.getSANStrings()) {
			// Keeps what follows the first dot, trimmed, so "1. e4" becomes "e4"; an entry without
			// a dot stays whole because indexOf gives -1 and the substring starts at 0.
			sans.add(san.substring(san.indexOf('.') + 1).trim());
		}
		assertEquals(sans, shown);
		// The controller stores three bytes per half-move, so four half-moves give 12 bytes.
		assertEquals(3 * n, AIGameActivity2.ctrl.toByteArray().length);
		Move last = a.game.getCurrentMove();
		if (last != null) {
			// The last move's origin square must show no piece image and its target square must
			// show one.
			assertNull(square(last.getFrom().getFile(), last.getFrom().getRank()).getDrawable());
			assertNotNull(square(last.getTo().getFile(), last.getTo().getRank()).getDrawable());
		}
	}

	/**
	 * Finds the board ImageView whose SquareView tag has these coordinates;
	 * AIGameActivityLowLevelsTest uses it too.
	 */
	static ImageView square(int file, int rank) {
		for (ImageView v : ChessGameActivity.imageViews) {
			ChessGameActivity.SquareView s = (ChessGameActivity.SquareView) v.getTag();
			if (s.x == file && s.y == rank) {
				return v;
			}
		}
		throw new AssertionError();
	}

	/**
	 * Two taps, origin then target, as a user would make them.
	 */
	private static void tap(AIGameActivity2 a, Move m) {
		a.onClick(square(m.getFrom().getFile(), m.getFrom().getRank()));
		a.onClick(square(m.getTo().getFile(), m.getTo().getRank()));
	}

	/**
	 * Only origin and target indices are compared, so a promotion piece does not affect the match.
	 */
	private static boolean legal(Move[] moves, Move m) {
		for (Move v : moves) {
			if (v.getFrom().getIndex() == m.getFrom().getIndex() && v.getTo().getIndex() == m.getTo().getIndex()) {
				return true;
			}
		}
		return false;
	}

	/** Taps the human's k-th legal move; the computer answers once, legally, within time ms. */
	private static void reply(AIGameActivity2 a, int k, long time) throws InterruptedException {
		// n is the half-move count before the tap. The tap must add exactly one half-move at once,
		// and the computer's answer then brings the count to n + 2.
		int n = a.game.getCurrentMoveIndex() + 1;
		Move[] mine = a.game.getBoard().getValidMoves(a.game.getBoard().isWhiteActive());
		long t = System.currentTimeMillis();
		// k is taken modulo the number of legal moves, so any k selects a move: k = 5 with 20
		// legal moves picks the sixth.
		tap(a, mine[k % mine.length]);
		assertEquals(n + 1, a.game.getCurrentMoveIndex() + 1);
		// Snapshot of the moves legal after the human's move, against which the computer's reply
		// is checked.
		Move[] replies = a.game.getBoard().copy().getValidMoves(a.game.getBoard().isWhiteActive());
		await(a, n + 2, time + 4000);
		// The whole exchange must finish within the level's time plus 4000 ms.
		assertTrue(System.currentTimeMillis() - t < time + 4000);
		assertTrue(legal(replies, a.game.getCurrentMove()));
		// The quiet pause is the level's time capped at 1000 ms, plus 300 ms: 500 ms for ADEPT and
		// 1300 ms for GRANDMASTER.
		inStep(a, n + 2, Math.min(time, 1000) + 300);
	}

	@Test
	public void everyHumanMoveGetsOneLegalReplyInTheLevelsTime() throws Exception {
		// Each pair is a level radio and the reply time in ms that the test allows that level.
		// GRANDMASTER is run separately below, once as white, with 10000 ms.
		int[][] runs = {{BEGINNER, 1}, {ADEPT, 200}, {EXPERT, 400}};
		for (int[] run : runs) {
			for (boolean black : new boolean[] {false, true}) {
				ActivityController<AIGameActivity2> c = start(run[0], black);
				AIGameActivity2 a = c.get();
				// As black, the human first waits for the computer's opening move.
				if (black) {
					await(a, 1, run[1] + 4000);
					inStep(a, 1, run[1] + 300);
				}
				reply(a, 3, run[1]);
				reply(a, 5, run[1]);
				c.pause().stop().destroy();
			}
		}
		ActivityController<AIGameActivity2> c = start(GRANDMASTER, false);
		reply(c.get(), 0, 10000);
		c.pause().stop().destroy();
	}

	@Test
	public void undoGoesBackToTheHumansTurnInStepWithTheController() throws Exception {
		// With ADEPT and the human on black, the opening plus two exchanges make five half-moves.
		// One undo removes the computer's reply and the human's move, leaving three half-moves
		// with the human to move.
		AIGameActivity2 a = start(ADEPT, true).get();
		await(a, 1, 4200);
		reply(a, 0, 200);
		reply(a, 1, 200);
		a.findViewById(R.id.button_undo).performClick();
		inStep(a, 3, 0);
		reply(a, 2, 200);
		a.findViewById(R.id.button_undo).performClick();
		// Two more undos from five half-moves leave one, the computer's opening alone.
		a.findViewById(R.id.button_undo).performClick();
		inStep(a, 1, 0);
		// Taking back the computer's opening move lets it open again.
		a.findViewById(R.id.button_undo).performClick();
		await(a, 1, 4200);
		inStep(a, 1, 500);
		reply(a, 0, 200);
	}

	@Test
	public void hintBlinksALegalMoveOfTheHumanAndLeavesTheGame() throws Exception {
		AIGameActivity2 a = start(BEGINNER, true).get();
		await(a, 1, 4000);
		a.findViewById(R.id.button_hint).performClick();
		// The hint button stays disabled while the hint search runs. The loop polls up to 300
		// rounds of 20 ms until it is enabled again.
		assertFalse(a.findViewById(R.id.button_hint).isEnabled());
		for (int i = 0; i < 300 && !a.findViewById(R.id.button_hint).isEnabled(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(a.findViewById(R.id.button_hint).isEnabled());
		// The hint must not have changed the game, which still holds one half-move.
		inStep(a, 1, 0);
		ChessGameActivity.SquareView from = (ChessGameActivity.SquareView) a.lastHintFrom.getTag();
		ChessGameActivity.SquareView to = (ChessGameActivity.SquareView) a.lastHintTo.getTag();
		Move hint = new Move(null, cc.chess.core.Square.valueOf(from.x, from.y), cc.chess.core.Square.valueOf(to.x, to.y));
		// getValidMoves(false) lists black's moves, and black is the human's side here.
		assertTrue(legal(a.game.getBoard().getValidMoves(false), hint));
		for (ImageView v : new ImageView[] {a.lastHintFrom, a.lastHintTo}) {
			// Both hinted squares must carry one of the two hint drawables as background.
			int res = shadowOf(v.getBackground()).getCreatedFromResId();
			assertTrue(res == R.drawable.ws_1_move_hint || res == R.drawable.bs_1_move_hint);
		}
		reply(a, 0, 1);
	}

	@Test
	public void winningOffersTheNextLevelWhichPlaysAndRestarts() throws Exception {
		// A saved CHILD game, human on black, who mates in one (1. f3 e5 2. g4 Qh4#).
		new GameStateHandler(RuntimeEnvironment.getApplication()).saveGameStateOnePlayer("child",
				"[White \"CPU\"]\n[Black \"Player\"]\n\n1. f3 e5 2. g4 *\n");
		AIGameActivity2 a = resume().get();
		Thread.sleep(400); // past the screen's delayed check for a computer move after a start

		// The three saved half-moves load first. The taps from (3,7) to (7,3), d8 to h4, then play
		// the mating Qh4.
		await(a, 3, 1000);
		a.onClick(square(3, 7));
		a.onClick(square(7, 3));
		await(a, 4, 2000);
		// The win brings up a dialog offering the next level; its positive button switches the
		// screen to BEGINNER.
		AlertDialog rank = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rank.isShowing());
		rank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ChessGameActivity.Level.BEGINNER, a.theLevel);
		// BEGINNER's controller opens the new game for white: one move.
		await(a, 1, 4000);
		inStep(a, 1, 500);
		reply(a, 0, 1);
		// Restart asks for confirmation. After it, the computer opens again, so the new game
		// starts at one half-move.
		a.findViewById(R.id.button_restart).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(a, 1, 4000);
		inStep(a, 1, 500);
		reply(a, 1, 1);
	}

	@Test
	public void leavingAndResumingKeepBoardAndControllerInStep() throws Exception {
		// Four half-moves are played as white before the screen is destroyed, and resuming from
		// the menu must restore the same SAN list.
		ActivityController<AIGameActivity2> c = start(ADEPT, false);
		reply(c.get(), 0, 200);
		reply(c.get(), 1, 200);
		List<String> sans = Arrays.asList(c.get().game.getSANStrings());
		c.pause().stop().destroy();
		c = resume();
		AIGameActivity2 a = c.get();
		await(a, 4, 1000);
		assertEquals(sans, Arrays.asList(a.game.getSANStrings()));
		inStep(a, 4, 0);
		reply(a, 2, 200);
		// recreate rebuilds the activity as on a configuration change, and the new instance must
		// hold all six half-moves.
		c.recreate();
		a = c.get();
		await(a, 6, 1000);
		inStep(a, 6, 0);
		reply(a, 3, 200);
	}

	@Test
	public void repetitionEndsTheGameAsADrawWithoutReply() throws Exception {
		// A saved BEGINNER game, human on white, whose Nf3 repeats the position a third time:
		// the PGN and the controller's state as the app stores them (from, to, promotion per
		// move, two letters per byte).
		int[] moves = {6, 21, 0, 62, 45, 0, 21, 6, 0, 45, 62, 0};
		StringBuilder state = new StringBuilder();
		// Each value becomes two letters, 'A' plus its high and its low nibble, so 21 gives "BF".
		// The array is walked twice, giving the PGN's eight half-moves.
		for (int i = 0; i < 2 * moves.length; i++) {
			state.append((char) ('A' + moves[i % moves.length] / 16)).append((char) ('A' + moves[i % moves.length] % 16));
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gameState", state.toString()).commit();
		new GameStateHandler(RuntimeEnvironment.getApplication()).saveGameStateOnePlayer("beginner",
				"[White \"Player\"]\n[Black \"CPU\"]\n\n1. Nf3 Nf6 2. Ng1 Ng8 3. Nf3 Nf6 4. Ng1 Ng8 *\n");
		AIGameActivity2 a = resume().get();
		await(a, 8, 1000);
		inStep(a, 8, 0);
		// The tap from (6,0) to (5,2) plays Ng1-f3, which repeats the position a third time.
		a.onClick(square(6, 0));
		a.onClick(square(5, 2));
		// A 1000 ms quiet pause confirms that no computer reply follows the draw.
		inStep(a, 9, 1000);
		assertTrue(a.gameEnded);
		assertEquals(a.getString(R.string.threefold_rep_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("BEGINNER_DRAW", 0));
	}
}
