// Small replacement for the org.petero.droidfish library's Game, written for this app: only its
// game states; the game itself is kept in cc.chess.core.
package org.petero.droidfish.gamelogic;

public class Game {
	public enum GameState {
		ALIVE, WHITE_MATE, BLACK_MATE, STALEMATE, DRAW_REP, DRAW_50, DRAW_NO_MATE
	}
}
