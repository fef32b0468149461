/*
 * Checks NegaScoutEngine's choice on short tactical positions at a fixed search depth. It also
 * checks that NegaScoutEngine and RandomEngine both return null when the side to move has no legal
 * move.
 */
package cc.chess.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.chess.core.Board;
import cc.chess.core.FENUtils;
import cc.chess.core.Move;

import org.junit.Test;

public class NegaScoutEngineTest {

	/**
	 * Returns the chosen move as from and to square names, for example "h5f7"; the depth limit is
	 * set before the search.
	 */
	private static String play(String fen, int depth) throws Exception {
		NegaScoutEngine engine = new NegaScoutEngine();
		engine.setSearchDepthLimit(depth);
		Board board = FENUtils.toBoard(fen);
		Move m = engine.getMoveFor(board, false, null);
		return m.getFrom().getFENString() + m.getTo().getFENString();
	}

	@Test
	public void findsMateInOneForBothSidesAndTakesAHangingQueen() throws Exception {
		// Depth 2 finds white's Qxf7 mate, depth 1 is enough for black's Qh4 mate, and depth 2
		// takes the unguarded queen on d5 with the e-pawn.
		assertEquals("h5f7", play("r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 0 4", 2));
		assertEquals("d8h4", play("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2", 1));
		assertEquals("e4d5", play("rnb1kbnr/ppp1pppp/8/3q4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 3", 2));
	}

	@Test
	public void noMoveWhenMatedOrStalemated() throws Exception {
		Board mated = FENUtils.toBoard("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3");
		assertNull(new NegaScoutEngine().getMoveFor(mated, false, null));
		// Black's king on h8, with a queen on f7 and a king on g6, is not in check but has no
		// move: stalemate.
		assertNull(new RandomEngine().getMoveFor(FENUtils.toBoard("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), false, null));
	}
}
