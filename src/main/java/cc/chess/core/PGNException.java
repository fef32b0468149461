/*
 * Thrown by PGNUtils.toGame on a read failure or an unmatched move.
 */
package cc.chess.core;

public class PGNException extends Exception {

	public PGNException(String message) {
		super(message);
	}
}
