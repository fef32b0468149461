package cc.chess.core;

/**
 * A board square; file 0..7 = a..h, rank 0..7 = 1..8. Board squares are shared instances, while
 * squares with an unknown (-1) coordinate are made on demand.
 */
public final class Square {

	private static final Square[] SQUARES = new Square[64];

	static {
		for (int i = 0; i < 64; i++) {
			SQUARES[i] = new Square(i & 7, i >> 3);
		}
	}

	private final int file;
	private final int rank;

	private Square(int file, int rank) {
		this.file = file;
		this.rank = rank;
	}

	public static Square valueOf(int file, int rank) {
		if (file >= 0 && file < 8 && rank >= 0 && rank < 8) {
			return SQUARES[rank * 8 + file];
		}
		return new Square(file, rank);
	}

	static Square at(int index) {
		return SQUARES[index];
	}

	public int getFile() {
		return file;
	}

	public int getRank() {
		return rank;
	}

	public int getIndex() {
		return rank * 8 + file;
	}

	/** For example "e2". */
	public String getFENString() {
		return "" + (char) ('a' + file) + (char) ('1' + rank);
	}
}
