/*
 * Exercises Game over whole games. It covers SAN output, end states (mate, stalemate, threefold
 * repetition, the fifty-move rule), PGN export and re-import, and stepping back through the
 * history. play feeds moves as bare squares, the way the screens do, and read parses PGN, so
 * several tests check a state and then round-trip it through PGNUtils.
 */
package cc.chess.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GameTest {

	/** Plays moves given as "e2e4" the way the screens do: bare from and to, promotion letter optional. */
	static Game play(Game game, String moves) {
		for (String m : moves.split(" ")) {
			// The piece is left null, as from the screens; the tests rely on moveFromCurrent
			// taking it from the board.
			Move move = new Move(null, RulesTest.sq(m.substring(0, 2)), RulesTest.sq(m.substring(2, 4)));
			if (m.length() > 4) {
				// Only 'n' picks a knight; any other fifth letter gives a queen.
				move.setPromotion(m.charAt(4) == 'n' ? Piece.WHITE_KNIGHT : Piece.WHITE_QUEEN);
			}
			game.moveFromCurrent(move);
		}
		return game;
	}

	static Game read(String pgn) throws PGNException {
		return PGNUtils.toGame(new BufferedReader(new StringReader(pgn)));
	}

	@Test
	public void foolsMate() throws PGNException {
		Game game = play(new Game(), "f2f3 e7e5 g2g4 d8h4");
		assertArrayEquals(new String[] { "f3", "e5", "g4", "Qh4#" }, game.getSANStrings());
		assertEquals(Game.State.BLACK_MATES, game.getState());
		String pgn = PGNUtils.toPGN(game, null, "Computer", false);
		// A null white name with "Computer" as black; the black mate gives the result 0-1.
		assertTrue(pgn, pgn.contains("[Black \"Computer\"]") && pgn.contains("[Result \"0-1\"]"));
		assertTrue(pgn, pgn.endsWith("1. f3 e5 2. g4 Qh4# 0-1\n"));
		assertEquals(Game.State.BLACK_MATES, read(pgn).getState());
	}

	@Test
	public void gameWithEnPassantPromotionAndCastling() throws PGNException {
		Game game = new Game();
		game.getPlayer(true).setName("Player");
		play(game, "e2e4 g8f6 e4e5 d7d5 e5d6 e7e6 d6c7 d8d7 c7b8 a8b8 g1f3 f8d6 f1e2 e8g8 e1g1");
		// Game's own SAN writes en passant as "exd6e.p." and castling with zeros, while the PGN
		// checked below has "exd6" and "O-O", so export rewrites both.
		String[] sans = { "e4", "Nf6", "e5", "d5", "exd6e.p.", "e6", "dxc7", "Qd7", "cxb8=Q", "Rxb8", "Nf3", "Bd6",
				"Be2", "0-0", "0-0" };
		assertArrayEquals(sans, game.getSANStrings());
		// Move 4 is the en passant capture, which takes a black pawn; move 9, Rxb8, takes the
		// queen promoted on b8.
		assertEquals(Piece.BLACK_PAWN, game.getMovesToCurrent()[4].getCaptured());
		assertEquals(Piece.WHITE_QUEEN, game.getMovesToCurrent()[9].getCaptured());
		// getPieceAt(5, 0) is f1, where white's rook stands after short castling.
		assertEquals(Piece.WHITE_ROOK, game.getBoard().getPieceAt(5, 0));
		assertEquals(Game.State.IN_PROGRESS, game.getState());

		String pgn = PGNUtils.toPGN(game, null, null, false);
		assertTrue(pgn, pgn.contains("[White \"Player\"]") && pgn.contains("[Black \"?\"]") && pgn.contains("[Result \"*\"]"));
		assertTrue(pgn, pgn.contains("3. exd6 e6") && pgn.contains("7. Be2 O-O") && pgn.endsWith("8. O-O *\n"));
		// The Date tag must hold a four-digit year, then month and day separated by dots.
		assertTrue(pgn, pgn.matches("(?s).*\\[Date \"\\d{4}\\.\\d\\d\\.\\d\\d\"\\].*"));
		assertTrue(!pgn.contains("1-0") && !pgn.contains("0-1") && !pgn.contains("1/2-1/2"));
		Game back = read(pgn);
		assertArrayEquals(sans, back.getSANStrings());
		// Fifteen moves read back, with the current index zero-based on the last one: 14.
		assertEquals(14, back.getCurrentMoveIndex());
		assertEquals("Player", back.getPlayer(true).getName());
		assertArrayEquals(game.getBoard().squares, back.getBoard().squares);
	}

	@Test
	public void underPromotionAndDisambiguation() throws FENException {
		// The last move promotes on g8 with the 'n' letter, so a knight appears at file 6, rank 7.
		Game game = play(new Game(), "h2h4 g7g5 h4g5 h7h6 g5h6 g8f6 h6h7 h8g8 h7g8n");
		assertEquals("hxg8=N", game.getSANStrings()[8]);
		assertEquals(Piece.WHITE_KNIGHT, game.getBoard().getPieceAt(6, 7));
		// Rooks on a1 and a5 both reach a3, so they need ranks (R1a3, R5a3). Knights on d1 and f1
		// both reach e3, so they need files (Nde3, Nfe3). Rb5 and Nc3 have one candidate each and
		// stay plain.
		Board board = FENUtils.toBoard("4k3/8/8/R7/8/8/8/R2NKN2 w - - 0 1");
		Move[] legal = board.getValidMoves(true);
		Set<String> sans = new HashSet<String>();
		for (Move m : legal) {
			sans.add(Game.san(board, m, legal));
		}
		assertTrue(sans.toString(), sans.containsAll(Arrays.asList("R1a3", "R5a3", "Nde3", "Nfe3", "Rb5", "Nc3")));
	}

	@Test
	public void stalemate() throws PGNException {
		// The game is parsed from bare movetext ending in 1/2-1/2; the state is worked out from
		// the position itself.
		Game game = read("1. e3 a5 2. Qh5 Ra6 3. Qxa5 h5 4. h4 Rah6 5. Qxc7 f6 6. Qxd7+ Kf7 7. Qxb7 Qd3 8. Qxb8 Qh7 "
				+ "9. Qxc8 Kg6 10. Qe6 1/2-1/2");
		assertEquals(Game.State.STALEMATE, game.getState());
		assertTrue(PGNUtils.toPGN(game, null, null, false).contains("[Result \"1/2-1/2\"]"));
	}

	@Test
	public void threefoldRepetition() {
		// Knights shuttle out and back. After seven half-moves the start position has occurred
		// twice, and f6g8 brings it about a third time.
		Game game = play(new Game(), "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1");
		assertEquals(Game.State.IN_PROGRESS, game.getState());
		play(game, "f6g8");
		assertEquals(Game.State.DRAWN_BY_TRIPLE_REPETITION, game.getState());
	}

	@Test
	public void fiftyMoveRule() {
		Game game = play(new Game(), "e2e4 e7e5 d2d4 d7d5");
		// seen holds the key of every position reached, so the loop never steps into a repetition
		// that would end the game first.
		Set<String> seen = new HashSet<String>();
		// 100 half-moves without pawn moves or captures, never repeating a position
		for (int i = 0; i < 100; i++) {
			// Checked before every move, so the draw must not be declared before the 100th quiet
			// half-move.
			assertEquals(Game.State.IN_PROGRESS, game.getState());
			Board board = game.getBoard();
			for (Move m : board.getValidMoves(board.isWhiteActive())) {
				Board next = board.copy();
				next.doMove(m);
				if (m.getCaptured() == null && m.getPiece().getType() != PieceType.PAWN && !next.isInCheck(next.isWhiteActive())
						&& seen.add(next.key())) {
					game.moveFromCurrent(m);
					break;
				}
			}
		}
		assertEquals(104, game.getMovesCount());
		assertEquals(Game.State.DRAWN_BY_50_MOVE_RULE, game.getState());
	}

	@Test
	public void goPreviousKeepsMovesUntilTheNextMove() {
		Game game = play(new Game(), "e2e4 e7e5 g1f3");
		// Two steps back go from index 2 to index 0. The later moves stay in the count, SAN covers
		// only up to the current move, and black is to move after e4.
		game.goPrevious();
		game.goPrevious();
		assertEquals(0, game.getCurrentMoveIndex());
		assertEquals(3, game.getMovesCount());
		assertArrayEquals(new String[] { "e4" }, game.getSANStrings());
		assertFalse(game.getBoard().isWhiteActive());
		// A new move from index 0 drops e5 and Nf3, so the count becomes 2.
		play(game, "c7c5");
		assertEquals(2, game.getMovesCount());
		assertEquals("c5", game.getSANStrings()[1]);
		game.goPrevious();
		game.goPrevious();
		// Index goes 1 to 0 to -1; the third call, at the start, leaves it at -1 with no current
		// move.
		game.goPrevious();
		assertNull(game.getCurrentMove());
		assertEquals(-1, game.getCurrentMoveIndex());
	}

	@Test(expected = PGNException.class)
	public void illegalPgnMoveThrows() throws PGNException {
		// After 1.e4 e5 a king on e1 cannot reach e3, so reading the PGN must throw.
		read("[White \"a\"]\n\n1. e4 e5 2. Ke3 *");
	}
}
