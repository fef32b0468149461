// Small replacement for the org.petero.droidfish library's TextIO, written for this app; the app
// writes its own move text, so the piece names are not needed.
package org.petero.droidfish.gamelogic;

public class TextIO {
	public static void setPieceNames(String pieceNames) {
	}
}
