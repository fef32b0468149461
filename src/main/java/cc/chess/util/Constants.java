/*
 * Shared numbers: side codes, search limits and the ARGB highlight colour used by the player list.
 */
package cc.chess.util;

public class Constants {
    public static final int WHITE = 1;
	public static final int BLACK = 0;
	public static final int SEARCH_TREE_DEPTH_LIMIT=3;
	public static final int MAX_BOARDS_TO_EVALUATE=5000;

	public static final int SELECT_COLOR = 0xffffbc1f;
}
