/*
 * Holds the moving piece, its from and to squares, the captured piece and the promotion piece
 * (null when none). Board.getValidMoves fills captured with the removed piece, which is the pawn
 * beside the target for en passant. Game.moveFromCurrent reads only the squares and promotion type
 * of a move it is given.
 */
package cc.chess.core;

public class Move {

	private final Piece piece;
	private final Square from;
	private final Square to;
	private Piece captured;
	private Piece promotion;

	public Move(Piece piece, Square from, Square to) {
		this(piece, from, to, null, null);
	}

	public Move(Piece piece, Square from, Square to, Piece captured) {
		this(piece, from, to, captured, null);
	}

	public Move(Piece piece, Square from, Square to, Piece captured, Piece promotion) {
		this.piece = piece;
		this.from = from;
		this.to = to;
		this.captured = captured;
		this.promotion = promotion;
	}

	public Piece getPiece() {
		return piece;
	}

	public Square getFrom() {
		return from;
	}

	public Square getTo() {
		return to;
	}

	public Piece getCaptured() {
		return captured;
	}

	public void setCaptured(Piece captured) {
		this.captured = captured;
	}

	/** Null when the move is no promotion. */
	public Piece getPromotion() {
		return promotion;
	}

	public void setPromotion(Piece promotion) {
		this.promotion = promotion;
	}
}
