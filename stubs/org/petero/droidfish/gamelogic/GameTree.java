// Small replacement for the org.petero.droidfish library's GameTree, written for this app; the
// controller keeps no move tree and sends no PGN tokens, so no node is ever made.
package org.petero.droidfish.gamelogic;

public class GameTree {
	public static class Node {
		public static String nagStr(int nag) {
			return "$" + nag;
		}

		public Node getParent() {
			return null;
		}
	}
}
