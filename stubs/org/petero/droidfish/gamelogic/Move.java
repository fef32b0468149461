// Small replacement for the org.petero.droidfish library's Move, written for this app.
// Squares are rank * 8 + file (a1 = 0); promoteTo is 0 or the piece code (white Q R B N = 2..5,
// black 8..11).
package org.petero.droidfish.gamelogic;

public class Move {
	public int from;
	public int to;
	public int promoteTo;

	public Move(int from, int to, int promoteTo) {
		this.from = from;
		this.to = to;
		this.promoteTo = promoteTo;
	}
}
