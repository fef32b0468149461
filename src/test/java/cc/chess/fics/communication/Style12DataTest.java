/*
 * Checks that Style12Data turns FICS style-12 board lines into a full FEN string and game fields,
 * once for a line from one's own game and once for an observed game.
 */
package cc.chess.fics.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Style12DataTest
{
	@Test
	public void ownGameLineGivesFullFENClocksInSecondsAndGameMoveKind()
	{
		Style12Data data = new Style12Data();
		// after 1.e4 c5 2.e5 d5 with white's kingside pieces gone: e.p. on d6, white may castle long only
		data.parseStyle12Line(" rnbqkbnr pp--pppp -------- --ppP--- -------- -------- PPPP-PPP RNBQK--- W 3 0 1 1 1 0 7 Ann Bob 1 5 2 39 39 290 301 3 P/d7-d5 (0:03) d5 0 0 0\n\rfics% ");
		// The d-file double push with white to move gives d6; the flags 0 1 1 1 give Qkq; the move
		// number 3 becomes the FEN fullmove field.
		assertEquals("rnbqkbnr/pp2pppp/8/2ppP3/8/8/PPPP1PPP/RNBQK3 w Qkq d6 0 3", data.getBoardFEN());
		assertEquals(1, data.getGameType());
		assertEquals("W", data.getCurrentPlayer());
		// The initial time is given in minutes in the line (5) and returned in seconds: 5 * 60 =
		// 300.
		assertEquals(300, data.getInitialTime());
		assertEquals(2, data.getIncrement());
		assertEquals(290, data.getWhiteTime());
		assertEquals(301, data.getBlackTime());
		assertEquals(3, data.getNextMoveNumber());
	}

	@Test
	public void observedLineGivesObserveKindAndBlackToMove()
	{
		Style12Data data = new Style12Data();
		// Relation 0 (an observed game) maps to game type 2.
		data.parseStyle12Line(" rnbqkbnr pppppppp -------- -------- ----P--- -------- PPPP-PPP RNBQKBNR B 4 0 0 0 0 0 7 Ann Bob 0 5 0 39 39 300 300 1 P/e2-e4 (0:00) e4 0");
		// An e-file double push with black to move gives e3, and all-zero castling flags give "-".
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b - e3 0 1", data.getBoardFEN());
		assertEquals(2, data.getGameType());
		assertEquals("B", data.getCurrentPlayer());
	}
}
