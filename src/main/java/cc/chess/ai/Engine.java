package cc.chess.ai;

import cc.chess.core.Board;
import cc.chess.core.Move;

/**
 * A computer player. getMoveFor runs on a background thread and returns a legal move for the side
 * to move of the given board (null only when there is none), without changing that board.
 */
public interface Engine {

	void setSearchDepthLimit(int depth);

	/**
	 * moveNow is false only at MASTER, a level these engines never play; progress may be null.
	 */
	Move getMoveFor(Board board, boolean moveNow, AIProgress progress);
}
