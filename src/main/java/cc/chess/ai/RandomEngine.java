/*
 * Picks a legal move of the side to move uniformly at random, ignoring the depth limit, moveNow
 * and progress; it returns null when there is no legal move.
 */
package cc.chess.ai;

import java.util.Random;

import cc.chess.core.Board;
import cc.chess.core.Move;

/**
 * Plays a random legal move.
 */
public class RandomEngine implements Engine {

	private final Random random = new Random();

	public void setSearchDepthLimit(int depth) {
	}

	public Move getMoveFor(Board board, boolean moveNow, AIProgress progress) {
		Board copy = board.copy();
		Move[] moves = copy.getValidMoves(copy.isWhiteActive());
		return moves.length == 0 ? null : moves[random.nextInt(moves.length)];
	}
}
