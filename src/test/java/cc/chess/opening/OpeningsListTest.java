/*
 * Checks the opening book. Both lists load, and each line replays legally from the start position.
 * Basic lines have at least two moves, and OpeningHandler both supplies book moves and names the
 * opening a game has reached.
 */
package cc.chess.opening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.Square;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OpeningsListTest {

	private static Move play(Game game, String from, String to) {
		// The piece is left null, as the screens do, for moveFromCurrent to fill in.
		Move move = new Move(null, Square.valueOf(from.charAt(0) - 'a', from.charAt(1) - '1'),
				Square.valueOf(to.charAt(0) - 'a', to.charAt(1) - '1'));
		game.moveFromCurrent(move);
		return move;
	}

	/** Every line replays legally, each book move matching exactly one legal move. */
	private static void assertLegal(List<Opening> openings) {
		for (Opening opening : openings) {
			Game game = new Game();
			for (Move book : opening.getMoveList()) {
				List<Move> matches = new ArrayList<Move>();
				for (Move m : game.getBoard().getValidMoves(game.getBoard().isWhiteActive())) {
					if (m.getPiece() == book.getPiece() && m.getTo() == book.getTo()
							&& (book.getFrom().getFile() < 0 || book.getFrom().getFile() == m.getFrom().getFile())
							&& (book.getFrom().getRank() < 0 || book.getFrom().getRank() == m.getFrom().getRank())) {
						matches.add(m);
					}
				}
				// The index is -1 before the first move, so the message names move 1 for it.
				assertEquals(opening.getName() + " at move " + (game.getCurrentMoveIndex() + 2), 1, matches.size());
				// The matched legal move is played, not the book one, so the game gets the move as
				// the board generated it.
				game.moveFromCurrent(matches.get(0));
			}
		}
	}

	@Test
	public void bothListsLoadWithLegalLines() {
		OpeningsList list = new OpeningsList();
		assertTrue(list.getOpeningList().size() > 30);
		assertLegal(list.getOpeningList());
		assertLegal(list.getBasicOpeningList());
		for (Opening opening : list.getBasicOpeningList()) {
			assertTrue(opening.getName(), opening.getMoveList().size() >= 2);
		}
		assertTrue(list.getBasicOpeningList().size() >= 10);
	}

	@Test
	public void handlerPlaysBookMovesAndNamesOpenings() {
		OpeningHandler handler = OpeningHandler.getInstance();
		// The shared handler is reset before each fresh game, so its tracking starts from the
		// initial position.
		handler.reset();
		Game game = new Game();
		Move first = handler.getOpeningMove(game, true);
		assertNotNull(first);
		game.moveFromCurrent(first);
		Move reply = handler.getOpeningMove(game, true);
		assertNotNull(reply);
		game.moveFromCurrent(reply);

		handler.reset();
		game = new Game();
		play(game, "e2", "e4");
		play(game, "e7", "e5");
		assertEquals("King's Pawn Game", handler.getMatchingOpeningByName(game));
		play(game, "g1", "f3");
		play(game, "b8", "c6");
		Move book = handler.getOpeningMove(game, true);
		game.moveFromCurrent(book);
		// SAN index 4 is white's third move; after 1.e4 e5 2.Nf3 Nc6 the book may give any of
		// these four.
		assertTrue(game.getSANStrings()[4], game.getSANStrings()[4].matches("Bb5|Bc4|d4|Nc3"));
		// Steps back and plays Bb5 in place of the book move, which drops it, so the name becomes
		// "Ruy Lopez".
		game.goPrevious();
		play(game, "f1", "b5");
		assertEquals("Ruy Lopez", handler.getMatchingOpeningByName(game));
	}
}
