/*
 * Parses a FEN string into a new Board by writing its package fields directly. The placement field
 * must give eight ranks of exactly eight files. A missing side field means white, and a missing
 * castling or en passant field leaves none. Both clocks are read only when all six fields are
 * present.
 */
package cc.chess.core;

public class FENUtils {

	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	/** Reads a FEN; fields after the piece placement may be left out. */
	public static Board toBoard(String fen) throws FENException {
		String[] fields = fen.trim().split("\\s+");
		String[] ranks = fields[0].split("/");
		if (ranks.length != 8) {
			throw new FENException("Bad FEN: " + fen);
		}
		Board board = new Board();
		for (int r = 0; r < 8; r++) {
			int f = 0;
			// FEN lists rank 8 first, so board rank r reads ranks[7 - r].
			for (char c : ranks[7 - r].toCharArray()) {
				if (c >= '1' && c <= '8') {
					f += c - '0';
					continue;
				}
				Piece piece = null;
				for (Piece p : Piece.values()) {
					if (p.getFENLetter() == c) {
						piece = p;
					}
				}
				if (piece == null || f > 7) {
					throw new FENException("Bad FEN: " + fen);
				}
				board.squares[r * 8 + f++] = piece;
			}
			if (f != 8) {
				throw new FENException("Bad FEN: " + fen);
			}
		}
		board.whiteActive = fields.length < 2 || fields[1].equals("w");
		if (fields.length > 2) {
			for (char c : fields[2].toCharArray()) {
				int i = "KQkq".indexOf(c);
				if (i >= 0) {
					board.castling |= 1 << i;
				}
			}
		}
		if (fields.length > 3 && fields[3].length() == 2) {
			// For example, "e3" gives 2 * 8 + 4 = 20; a field of any other length, such as "-",
			// leaves -1.
			board.epSquare = (fields[3].charAt(1) - '1') * 8 + fields[3].charAt(0) - 'a';
		}
		try {
			if (fields.length > 5) {
				board.halfMoves = Integer.parseInt(fields[4]);
				board.moveNumber = Integer.parseInt(fields[5]);
			}
		} catch (NumberFormatException e) {
			throw new FENException("Bad FEN: " + fen);
		}
		return board;
	}
}
