// Small replacement for the org.petero.droidfish library's GameMode, written for this app.
package org.petero.droidfish;

public class GameMode {
	public static final int PLAYER_WHITE = 1;
	public static final int PLAYER_BLACK = 2;

	private final int mode;

	public GameMode(int mode) {
		this.mode = mode;
	}

	public boolean playerWhite() {
		return mode == PLAYER_WHITE;
	}
}
