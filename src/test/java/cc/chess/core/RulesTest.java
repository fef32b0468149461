/*
 * Checks Board's move generation and rule handling on FEN positions. It covers perft counts,
 * castling conditions, en passant, promotion, pins and check, insufficient material, FEN field
 * parsing and copy independence. sq is also used by GameTest's play helper.
 */
package cc.chess.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;

public class RulesTest {

	static Square sq(String s) {
		// "e4" gives file 4, rank 3.
		return Square.valueOf(s.charAt(0) - 'a', s.charAt(1) - '1');
	}

	static String targets(Board board, String from) {
		// The TreeSet sorts the names, so the string is fixed whatever order the targets come in,
		// for example "[c1, d1, d2, e2, f1, f2, g1]".
		TreeSet<String> names = new TreeSet<String>();
		for (Square s : board.getValidTargets(sq(from))) {
			names.add(s.getFENString());
		}
		return names.toString();
	}

	static Move find(Board board, String from, String to) {
		for (Move m : board.getValidMoves(board.isWhiteActive())) {
			// Squares are compared by identity, so this relies on Square.valueOf giving one
			// instance per square. Returns null when no legal move matches, which later tests use
			// to assert that a move is absent.
			if (m.getFrom() == sq(from) && m.getTo() == sq(to)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Counts leaf positions: at depth 1 the number of legal moves, otherwise the sum over each
	 * move played on a copy. For the start position, depth 1 gives 20, and depth 0 or less gives 0
	 * because the loop never runs.
	 */
	static long perft(Board board, int depth) {
		Move[] moves = board.getValidMoves(board.isWhiteActive());
		long n = depth == 1 ? moves.length : 0;
		for (int i = 0; depth > 1 && i < moves.length; i++) {
			Board next = board.copy();
			next.doMove(moves[i]);
			n += perft(next, depth - 1);
		}
		return n;
	}

	@Test
	public void moveCountsMatchKnownPerftResults() throws FENException {
		// 8902 and 97862 are the standard depth-3 leaf counts for these two positions.
		assertEquals(8902, perft(FENUtils.toBoard(FENUtils.START), 3));
		// castling, en passant, promotions and pins all occur in this position
		assertEquals(97862, perft(FENUtils.toBoard("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1"), 3));
	}

	@Test
	public void castlingNeedsRightsAndNoAttackOnTheKingsWay() throws FENException {
		Board board = FENUtils.toBoard("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		// c1 and g1 are the castling targets when both rights are present.
		assertEquals("[c1, d1, d2, e2, f1, f2, g1]", targets(board, "e1"));
		// Without white's KQ rights only ordinary king moves remain.
		assertEquals("[d1, d2, e2, f1, f2]", targets(FENUtils.toBoard("r3k2r/8/8/8/8/8/8/R3K2R w kq - 0 1"), "e1"));
		// a rook on f8 covers f1 (the king would pass through check); b1 attacked does not matter
		assertEquals("[c1, d1, d2, e2]", targets(FENUtils.toBoard("1r2kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "e1"));
		// no castling out of check
		assertEquals("[d1, d2, f1, f2]", targets(FENUtils.toBoard("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "e1"));
		// castling moves the rook; moving a rook or the king takes the rights away
		Board castled = board.copy();
		// Long castling moves the a1 rook to d1.
		castled.doMove(find(castled, "e1", "c1"));
		assertEquals(Piece.WHITE_ROOK, castled.getPieceAt(sq("d1")));
		assertEquals(null, castled.getPieceAt(sq("a1")));
		castled.doMove(find(castled, "a8", "a7"));
		// long castling is gone with the rook; d7 and d8 are covered by the rook on d1
		assertEquals("[e7, f7, f8, g8]", targets(castled, "e8"));
	}

	@Test
	public void enPassantOnlyRightAfterTheDoubleStepAndNotWhenPinned() throws FENException {
		Board board = FENUtils.toBoard("4k3/2p5/8/3P4/8/8/8/4K3 b - - 0 1");
		// The double step passes c6, so d5xc6 becomes legal and records the c5 pawn as captured.
		board.doMove(find(board, "c7", "c5"));
		Move ep = find(board, "d5", "c6");
		assertEquals(Piece.BLACK_PAWN, ep.getCaptured());
		Board taken = board.copy();
		taken.doMove(ep);
		assertEquals(null, taken.getPieceAt(sq("c5")));
		assertEquals(Piece.WHITE_PAWN, taken.getPieceAt(sq("c6")));
		board.doMove(find(board, "e1", "e2"));
		board.doMove(find(board, "e8", "e7"));
		// After one king move by each side the en passant right has lapsed.
		assertEquals(null, find(board, "d5", "c6"));
		// Taking en passant would clear the fifth rank and expose the king on a5 to the rook on
		// h5, so only b6 remains.
		assertEquals("[b6]", targets(FENUtils.toBoard("8/8/8/KPp4r/8/8/8/4k3 w - c6 0 1"), "b5"));
	}

	@Test
	public void promotionGivesFourPiecesAndQueenByDefault() throws FENException {
		Board board = FENUtils.toBoard("1n2k3/P7/8/8/8/8/8/4K3 w - - 0 1");
		int promotions = 0;
		for (Move m : board.getValidMoves(true)) {
			if (m.getPromotion() != null) {
				promotions++;
			}
		}
		// Two target squares (a8, and b8 by capture) times four promotion pieces make 8.
		assertEquals(8, promotions);
		assertEquals("[a8, b8]", targets(board, "a7"));
		// A Move with no promotion set still promotes, to a queen, and the capture resets
		// halfMoves to 0.
		board.doMove(new Move(Piece.WHITE_PAWN, sq("a7"), sq("b8")));
		assertEquals(Piece.WHITE_QUEEN, board.getPieceAt(sq("b8")));
		assertEquals(0, board.halfMoves);
	}

	@Test
	public void checkAndPinnedPieces() throws FENException {
		// The bishop on b4 pins the knight on d2 to the king on e1: no check, yet the knight has
		// no moves.
		Board board = FENUtils.toBoard("4k3/8/8/8/1b6/8/3N4/4K3 w - - 0 1");
		assertFalse(board.isInCheck(true));
		assertEquals("[]", targets(board, "d2"));
		// A knight on d3 attacks e1.
		assertTrue(FENUtils.toBoard("4k3/8/8/8/8/3n4/8/4K3 w - - 0 1").isInCheck(true));
	}

	@Test
	public void insufficientMaterial() throws FENException {
		// Bishops on c1 and f8 stand on squares of the same colour, so no mate is possible. With a
		// bishop on d1 they are on opposite colours, which counts as not drawn, as do two knights
		// or a pawn.
		String[] draws = { "4k3/8/8/8/8/8/8/4K3 w - - 0 1", "4k3/8/8/8/8/8/8/4KN2 w - - 0 1",
				"4kb2/8/8/8/8/8/8/2B1K3 w - - 0 1" };
		String[] notDraws = { "4k3/8/8/8/8/8/P7/4K3 w - - 0 1", "4kb2/8/8/8/8/8/8/3BK3 w - - 0 1",
				"4k3/8/8/8/8/8/8/3NKN2 w - - 0 1" };
		for (String fen : draws) {
			assertTrue(fen, FENUtils.toBoard(fen).isDrawByImpossibilityOfCheckmate());
		}
		for (String fen : notDraws) {
			assertFalse(fen, FENUtils.toBoard(fen).isDrawByImpossibilityOfCheckmate());
		}
	}

	@Test
	public void fenFieldsAreRead() throws FENException {
		// "Kq" gives WHITE_SHORT | BLACK_LONG, with en passant on c6, a halfmove clock of 3 and
		// move 7. getPieceAt(2, 4) is c5, and a placement-only FEN yields the same squares.
		Board board = FENUtils.toBoard("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w Kq c6 3 7");
		assertEquals(Piece.BLACK_PAWN, board.getPieceAt(2, 4));
		assertTrue(board.isWhiteActive());
		assertEquals(Board.WHITE_SHORT | Board.BLACK_LONG, board.castling);
		assertEquals(sq("c6").getIndex(), board.epSquare);
		assertEquals(3, board.halfMoves);
		assertEquals(7, board.moveNumber);
		assertArrayEquals(board.squares, FENUtils.toBoard("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR").squares);
	}

	@Test(expected = FENException.class)
	public void badFenThrows() throws FENException {
		// The second rank lists nine pawns, one more than a rank holds.
		FENUtils.toBoard("rnbqkbnr/ppppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
	}

	@Test
	public void copyIsIndependent() throws FENException {
		Board board = FENUtils.toBoard(FENUtils.START);
		// A move made on the copy must leave the original's pieces and side to move as they were.
		Board copy = board.copy();
		copy.doMove(find(copy, "e2", "e4"));
		assertTrue(board.isWhiteActive());
		assertEquals(Piece.WHITE_PAWN, board.getPieceAt(sq("e2")));
	}
}
