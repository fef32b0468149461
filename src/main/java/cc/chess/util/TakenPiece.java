/*
 * Records a captured piece's type and the half-move number at which it was taken.
 */
package cc.chess.util;

import cc.chess.core.PieceType;

public class TakenPiece {
	public PieceType type;
	public int halfMoveThisPieceWasTaken;
}
