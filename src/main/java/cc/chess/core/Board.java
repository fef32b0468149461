/*
 * Holds a chess position in a 64-entry array and finds legal moves in two steps. addMoves produces
 * each piece's candidate moves, and isLegal keeps only those that do not leave the own king
 * attacked: it plays the move on the array, asks isAttacked about the king, then restores the
 * squares. getValidMoves and getValidTargets build on that path, and doMove applies one of the
 * resulting moves. copy gives an independent board for searching. The fields are package-visible,
 * so FENUtils fills them directly and Game reads the half-move clock.
 */
package cc.chess.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A position: pieces on squares 0..63 (index = rank * 8 + file, a1 = 0), side to move, castling
 * rights, en passant square and clocks.
 */
public class Board {

	/**
	 * Castling-right bits. FENUtils sets them as 1 << the index of K, Q, k or q, and addMoves
	 * shifts black's rights right by two so the white masks test both sides.
	 */
	static final int WHITE_SHORT = 1, WHITE_LONG = 2, BLACK_SHORT = 4, BLACK_LONG = 8;

	/**
	 * Knight jumps as paired file and rank offsets; index i of both arrays forms one jump, such as
	 * (1, 2).
	 */
	private static final int[] KNIGHT_DF = { 1, 2, 2, 1, -1, -2, -2, -1 };
	private static final int[] KNIGHT_DR = { 2, 1, -1, -2, -2, -1, 1, 2 };
	// directions 0-3 are straight (rook), 4-7 diagonal (bishop); queen and king use all eight
	private static final int[] DF = { 1, -1, 0, 0, 1, 1, -1, -1 };
	private static final int[] DR = { 0, 0, 1, -1, 1, -1, 1, -1 };
	private static final Piece[] WHITE_PROMOTIONS = { Piece.WHITE_QUEEN, Piece.WHITE_ROOK, Piece.WHITE_BISHOP, Piece.WHITE_KNIGHT };
	private static final Piece[] BLACK_PROMOTIONS = { Piece.BLACK_QUEEN, Piece.BLACK_ROOK, Piece.BLACK_BISHOP, Piece.BLACK_KNIGHT };

	final Piece[] squares = new Piece[64];
	boolean whiteActive = true;
	int castling;
	// the square a pawn has just passed over by a double step, else -1
	int epSquare = -1;
	// half-moves since the last capture or pawn move
	int halfMoves;
	int moveNumber = 1;

	Board() {
	}

	/**
	 * Copies the square array and every state field, so doMove on the copy leaves this board as it
	 * was; the engines and Game build each new position this way.
	 */
	public Board copy() {
		Board b = new Board();
		System.arraycopy(squares, 0, b.squares, 0, 64);
		b.whiteActive = whiteActive;
		b.castling = castling;
		b.epSquare = epSquare;
		b.halfMoves = halfMoves;
		b.moveNumber = moveNumber;
		return b;
	}

	public Piece getPieceAt(int file, int rank) {
		return squares[rank * 8 + file];
	}

	public Piece getPieceAt(Square square) {
		return getPieceAt(square.getFile(), square.getRank());
	}

	public boolean isWhiteActive() {
		return whiteActive;
	}

	/**
	 * With no king of that colour, findKing gives -1 and isAttacked answers false, so that side
	 * counts as not in check.
	 */
	public boolean isInCheck(boolean white) {
		return isAttacked(findKing(white), !white);
	}

	/** The legal target squares of the piece on from (castling as the king's two-square move). */
	public Square[] getValidTargets(Square from) {
		List<Square> targets = new ArrayList<Square>();
		Piece p = getPieceAt(from);
		if (p != null) {
			List<Move> moves = new ArrayList<Move>();
			addMoves(from.getIndex(), p, findKing(p.isWhite()), moves);
			for (Move m : moves) {
				if (!targets.contains(m.getTo())) {
					targets.add(m.getTo());
				}
			}
		}
		return targets.toArray(new Square[targets.size()]);
	}

	/** All legal moves of one side, with captured pieces set; a promotion gives four moves, queen first. */
	public Move[] getValidMoves(boolean white) {
		List<Move> moves = new ArrayList<Move>(48);
		int king = findKing(white);
		for (int i = 0; i < 64; i++) {
			Piece p = squares[i];
			if (p != null && p.isWhite() == white) {
				addMoves(i, p, king, moves);
			}
		}
		return moves.toArray(new Move[moves.size()]);
	}

	/**
	 * Plays a complete move: moves the rook when castling, removes a pawn taken en passant,
	 * promotes (to a queen when no piece is given) and updates side, rights and clocks.
	 */
	public void doMove(Move move) {
		int from = move.getFrom().getIndex();
		int to = move.getTo().getIndex();
		Piece p = squares[from];
		boolean white = p.isWhite();
		int newEp = -1;
		// The half-move clock counts up first and is then reset to 0 by a capture (target occupied
		// before the move) or by any pawn move.
		halfMoves++;
		if (squares[to] != null) {
			halfMoves = 0;
		}
		if (p.getType() == PieceType.PAWN) {
			halfMoves = 0;
			// The target of an en passant capture is empty and the taken pawn stands one rank
			// behind it; for example, white capturing on d6 (43) clears d5 (35).
			if (to == epSquare) {
				squares[white ? to - 8 : to + 8] = null;
			}
			// A double step records the passed-over square; for example, e2 (12) to e4 (28) gives
			// 20 (e3). Any other move clears it through newEp.
			if (to - from == 16 || from - to == 16) {
				newEp = (from + to) / 2;
			}
			if (to < 8 || to >= 56) {
				p = move.getPromotion() != null ? move.getPromotion() : white ? Piece.WHITE_QUEEN : Piece.BLACK_QUEEN;
			}
		} else if (p.getType() == PieceType.KING && (to - from == 2 || from - to == 2)) {
			// For castling, a king two files right takes the rook three squares right, otherwise
			// four left, and sets it on the square passed over; for example, e1 (4) to c1 (2)
			// moves a1 (0) to d1 (3).
			int rookFrom = to > from ? from + 3 : from - 4;
			squares[(from + to) / 2] = squares[rookFrom];
			squares[rookFrom] = null;
		}
		squares[to] = p;
		squares[from] = null;
		epSquare = newEp;
		// A move from or onto a king or rook home square drops the rights tied to that square, so
		// a king move, a rook move or a capture in a corner removes castling.
		castling &= ~(rightsOf(from) | rightsOf(to));
		if (!white) {
			moveNumber++;
		}
		whiteActive = !white;
	}

	/** True when neither side can mate: bare kings, a single minor piece, or bishops all on one colour. */
	public boolean isDrawByImpossibilityOfCheckmate() {
		int minors = 0, knights = 0, bishopColours = 0;
		for (int i = 0; i < 64; i++) {
			Piece p = squares[i];
			if (p == null || p.getType() == PieceType.KING) {
				continue;
			}
			if (p.getType() == PieceType.KNIGHT) {
				knights++;
			} else if (p.getType() == PieceType.BISHOP) {
				// Bit 1 or bit 2 is set by the parity of rank plus file, so a value of 3 means
				// there are bishops on both square colours.
				bishopColours |= ((i >> 3) + i) % 2 == 0 ? 1 : 2;
			} else {
				return false;
			}
			minors++;
		}
		// Knights together with any second minor piece count as able to mate, as do bishops on
		// both colours.
		return minors <= 1 || (knights == 0 && bishopColours != 3);
	}

	/** Identifies the position for repetition: pieces, side, rights and a usable en passant square. */
	String key() {
		StringBuilder sb = new StringBuilder(70);
		for (Piece p : squares) {
			sb.append(p == null ? '.' : p.getFENLetter());
		}
		sb.append(whiteActive ? 'w' : 'b').append(castling);
		if (epSquare >= 0) {
			// An en passant square counts only when a pawn of the side to move stands beside the
			// pawn that double-stepped. After e7-e5 (epSquare 44), white pawns on d5 (35) or f5
			// (37) qualify. The file checks keep beside - 1 and beside + 1 from wrapping onto
			// another rank.
			int beside = whiteActive ? epSquare - 8 : epSquare + 8;
			Piece pawn = whiteActive ? Piece.WHITE_PAWN : Piece.BLACK_PAWN;
			if (((epSquare & 7) > 0 && squares[beside - 1] == pawn) || ((epSquare & 7) < 7 && squares[beside + 1] == pawn)) {
				sb.append(epSquare);
			}
		}
		return sb.toString();
	}

	private static int rightsOf(int square) {
		switch (square) {
		case 0: return WHITE_LONG;
		case 4: return WHITE_SHORT | WHITE_LONG;
		case 7: return WHITE_SHORT;
		case 56: return BLACK_LONG;
		case 60: return BLACK_SHORT | BLACK_LONG;
		case 63: return BLACK_SHORT;
		}
		return 0;
	}

	private int findKing(boolean white) {
		Piece king = white ? Piece.WHITE_KING : Piece.BLACK_KING;
		for (int i = 0; i < 64; i++) {
			if (squares[i] == king) {
				return i;
			}
		}
		return -1;
	}

	private void addMoves(int from, Piece p, int king, List<Move> out) {
		boolean white = p.isWhite();
		int f = from & 7, r = from >> 3;
		switch (p.getType()) {
		case PAWN:
			int dir = white ? 8 : -8;
			if (squares[from + dir] == null) {
				addPawn(p, from, from + dir, king, out);
				if (r == (white ? 1 : 6) && squares[from + 2 * dir] == null) {
					add(p, from, from + 2 * dir, from + 2 * dir, king, out);
				}
			}
			for (int df = -1; df <= 1; df += 2) {
				if (f + df < 0 || f + df > 7) {
					continue;
				}
				int to = from + dir + df;
				if (squares[to] != null && squares[to].isWhite() != white) {
					addPawn(p, from, to, king, out);
				} else if (to == epSquare && white == whiteActive) {
					add(p, from, to, to - dir, king, out);
				}
			}
			break;
		case KNIGHT:
			for (int i = 0; i < 8; i++) {
				step(p, from, f + KNIGHT_DF[i], r + KNIGHT_DR[i], king, out);
			}
			break;
		case KING:
			for (int i = 0; i < 8; i++) {
				step(p, from, f + DF[i], r + DR[i], king, out);
			}
			// Castling needs the king on its home square and not in check. Each right also needs
			// its rook still in the corner and the squares between empty.
			if (from == (white ? 4 : 60) && !isAttacked(from, !white)) {
				int rights = white ? castling : castling >> 2;
				Piece rook = white ? Piece.WHITE_ROOK : Piece.BLACK_ROOK;
				// the square passed over must not be attacked; the target is checked by add()
				if ((rights & WHITE_SHORT) != 0 && squares[from + 1] == null && squares[from + 2] == null
						&& squares[from + 3] == rook && !isAttacked(from + 1, !white)) {
					add(p, from, from + 2, from + 2, king, out);
				}
				if ((rights & WHITE_LONG) != 0 && squares[from - 1] == null && squares[from - 2] == null
						&& squares[from - 3] == null && squares[from - 4] == rook && !isAttacked(from - 1, !white)) {
					add(p, from, from - 2, from - 2, king, out);
				}
			}
			break;
		default:
			int first = p.getType() == PieceType.BISHOP ? 4 : 0;
			int last = p.getType() == PieceType.ROOK ? 4 : 8;
			for (int d = first; d < last; d++) {
				// A ray runs until the board edge or the first occupied square, which is included
				// only when it holds an enemy piece.
				for (int tf = f + DF[d], tr = r + DR[d]; tf >= 0 && tf < 8 && tr >= 0 && tr < 8; tf += DF[d], tr += DR[d]) {
					Piece c = squares[tr * 8 + tf];
					if (c == null || c.isWhite() != white) {
						add(p, from, tr * 8 + tf, tr * 8 + tf, king, out);
					}
					if (c != null) {
						break;
					}
				}
			}
		}
	}

	private void step(Piece p, int from, int tf, int tr, int king, List<Move> out) {
		if (tf >= 0 && tf < 8 && tr >= 0 && tr < 8) {
			Piece c = squares[tr * 8 + tf];
			if (c == null || c.isWhite() != p.isWhite()) {
				add(p, from, tr * 8 + tf, tr * 8 + tf, king, out);
			}
		}
	}

	private void addPawn(Piece p, int from, int to, int king, List<Move> out) {
		// Moves to other squares go through add. A promotion is tested once, then emitted with
		// each of the four pieces and the captured piece, if any.
		if (to >= 8 && to < 56) {
			add(p, from, to, to, king, out);
		} else if (isLegal(p, from, to, to, king)) {
			for (Piece promotion : p.isWhite() ? WHITE_PROMOTIONS : BLACK_PROMOTIONS) {
				out.add(new Move(p, Square.at(from), Square.at(to), squares[to], promotion));
			}
		}
	}

	private void add(Piece p, int from, int to, int captureSquare, int king, List<Move> out) {
		if (isLegal(p, from, to, captureSquare, king)) {
			out.add(new Move(p, Square.at(from), Square.at(to), squares[captureSquare]));
		}
	}

	/** Tries the move on this board and takes it back; legal when it leaves the own king unattacked. */
	private boolean isLegal(Piece p, int from, int to, int captureSquare, int king) {
		// Both squares are saved because for en passant the captured pawn and the target differ;
		// putting them back leaves the board exactly as before.
		Piece captured = squares[captureSquare];
		Piece onTarget = squares[to];
		squares[captureSquare] = null;
		squares[from] = null;
		squares[to] = p;
		boolean legal = !isAttacked(p.getType() == PieceType.KING ? to : king, !p.isWhite());
		squares[to] = onTarget;
		squares[captureSquare] = captured;
		squares[from] = p;
		return legal;
	}

	private boolean isAttacked(int square, boolean byWhite) {
		if (square < 0) {
			return false;
		}
		int f = square & 7, r = square >> 3;
		// An attacking pawn stands one rank behind the square from its own side's view, so rank r
		// - 1 for white and r + 1 for black, on either adjacent file.
		int pr = byWhite ? r - 1 : r + 1;
		if (pr >= 0 && pr < 8) {
			Piece pawn = byWhite ? Piece.WHITE_PAWN : Piece.BLACK_PAWN;
			if ((f > 0 && squares[pr * 8 + f - 1] == pawn) || (f < 7 && squares[pr * 8 + f + 1] == pawn)) {
				return true;
			}
		}
		Piece knight = byWhite ? Piece.WHITE_KNIGHT : Piece.BLACK_KNIGHT;
		for (int i = 0; i < 8; i++) {
			int tf = f + KNIGHT_DF[i], tr = r + KNIGHT_DR[i];
			if (tf >= 0 && tf < 8 && tr >= 0 && tr < 8 && squares[tr * 8 + tf] == knight) {
				return true;
			}
		}
		Piece king = byWhite ? Piece.WHITE_KING : Piece.BLACK_KING;
		Piece queen = byWhite ? Piece.WHITE_QUEEN : Piece.BLACK_QUEEN;
		Piece rook = byWhite ? Piece.WHITE_ROOK : Piece.BLACK_ROOK;
		Piece bishop = byWhite ? Piece.WHITE_BISHOP : Piece.BLACK_BISHOP;
		for (int d = 0; d < 8; d++) {
			// Directions 0..3 are rook lines and 4..7 bishop lines. The first piece met decides: a
			// queen or matching slider attacks, a king only when adjacent, anything else blocks.
			Piece slider = d < 4 ? rook : bishop;
			for (int tf = f + DF[d], tr = r + DR[d]; tf >= 0 && tf < 8 && tr >= 0 && tr < 8; tf += DF[d], tr += DR[d]) {
				Piece c = squares[tr * 8 + tf];
				if (c != null) {
					if (c == queen || c == slider || (c == king && tf == f + DF[d] && tr == r + DR[d])) {
						return true;
					}
					break;
				}
			}
		}
		return false;
	}
}
