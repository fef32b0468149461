// Small replacement for the org.petero.droidfish library's PgnToken, written for this app.
package org.petero.droidfish.gamelogic;

/**
 * Unlike DroidFish's PgnToken, this one has no type or token fields and no constructor.
 */
public class PgnToken {
	public static final int STRING = 0;
	public static final int INTEGER = 1;
	public static final int PERIOD = 2;
	public static final int ASTERISK = 3;
	public static final int LEFT_BRACKET = 4;
	public static final int RIGHT_BRACKET = 5;
	public static final int LEFT_PAREN = 6;
	public static final int RIGHT_PAREN = 7;
	public static final int NAG = 8;
	public static final int SYMBOL = 9;
	public static final int COMMENT = 10;
	public static final int EOF = 11;

	public interface PgnTokenReceiver {
		void processToken(GameTree.Node node, int type, String token);

		void clear();

		void setCurrent(GameTree.Node node);
	}
}
