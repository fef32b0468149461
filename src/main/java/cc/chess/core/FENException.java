/*
 * Thrown by FENUtils.toBoard for unreadable FEN; the message repeats the input.
 */
package cc.chess.core;

public class FENException extends Exception {

	public FENException(String message) {
		super(message);
	}
}
