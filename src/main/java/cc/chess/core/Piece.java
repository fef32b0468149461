/*
 * Lists the twelve chess pieces, each pairing a PieceType with its FEN letter. Colour is not
 * stored as a field; it is read from the letter's case, so the letter alone decides which side a
 * piece belongs to.
 */
package cc.chess.core;

public enum Piece {
	WHITE_PAWN(PieceType.PAWN, 'P'), WHITE_KNIGHT(PieceType.KNIGHT, 'N'), WHITE_BISHOP(PieceType.BISHOP, 'B'),
	WHITE_ROOK(PieceType.ROOK, 'R'), WHITE_QUEEN(PieceType.QUEEN, 'Q'), WHITE_KING(PieceType.KING, 'K'),
	BLACK_PAWN(PieceType.PAWN, 'p'), BLACK_KNIGHT(PieceType.KNIGHT, 'n'), BLACK_BISHOP(PieceType.BISHOP, 'b'),
	BLACK_ROOK(PieceType.ROOK, 'r'), BLACK_QUEEN(PieceType.QUEEN, 'q'), BLACK_KING(PieceType.KING, 'k');

	private final PieceType type;
	private final char fenLetter;

	Piece(PieceType type, char fenLetter) {
		this.type = type;
		this.fenLetter = fenLetter;
	}

	/**
	 * The colour comes from the letter's case: WHITE_QUEEN's 'Q' gives true and BLACK_QUEEN's 'q'
	 * gives false.
	 */
	public boolean isWhite() {
		return Character.isUpperCase(fenLetter);
	}

	public PieceType getType() {
		return type;
	}

	/** Upper case for white, lower case for black. */
	public char getFENLetter() {
		return fenLetter;
	}
}
