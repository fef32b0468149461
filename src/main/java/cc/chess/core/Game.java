package cc.chess.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A game from the initial position: the moves played, their SAN, the position and state after each,
 * and a cursor (the current move) that goPrevious moves back.
 */
public class Game {

	public enum State {
		IN_PROGRESS, WHITE_MATES, BLACK_MATES, STALEMATE, DRAWN_BY_TRIPLE_REPETITION, DRAWN_BY_50_MOVE_RULE
	}

	private final Player whitePlayer = new Player();
	private final Player blackPlayer = new Player();
	// moves.get(i) and sans.get(i) lead to positions.get(i + 1), keys.get(i + 1), states.get(i + 1)
	private final List<Move> moves = new ArrayList<Move>();
	private final List<String> sans = new ArrayList<String>();
	private final List<Board> positions = new ArrayList<Board>();
	private final List<String> keys = new ArrayList<String>();
	private final List<State> states = new ArrayList<State>();
	private int current = -1;

	public Game() {
		try {
			positions.add(FENUtils.toBoard(FENUtils.START));
		} catch (FENException e) {
			throw new IllegalStateException(e);
		}
		keys.add(positions.get(0).key());
		states.add(State.IN_PROGRESS);
	}

	public Player getPlayer(boolean white) {
		return white ? whitePlayer : blackPlayer;
	}

	/** The position at the cursor; never changed afterwards. */
	public synchronized Board getBoard() {
		return positions.get(current + 1);
	}

	/**
	 * Plays a move at the cursor and drops any moves after it. The move needs only from and to
	 * (castling as the king's move); a pawn reaching the last rank becomes a queen unless a
	 * promotion piece is set.
	 */
	public synchronized void moveFromCurrent(Move move) {
		Board board = getBoard();
		Move[] legal = board.getValidMoves(board.isWhiteActive());
		Move played = null;
		for (Move m : legal) {
			if (m.getFrom().getIndex() == move.getFrom().getIndex() && m.getTo().getIndex() == move.getTo().getIndex()
					&& (m.getPromotion() == null || m.getPromotion().getType()
							== (move.getPromotion() == null ? PieceType.QUEEN : move.getPromotion().getType()))) {
				played = m;
				break;
			}
		}
		if (played == null) {
			throw new IllegalArgumentException("Illegal move " + move.getFrom().getFENString() + "-" + move.getTo().getFENString());
		}
		Board next = board.copy();
		next.doMove(played);
		boolean replies = next.getValidMoves(next.isWhiteActive()).length > 0;
		boolean check = next.isInCheck(next.isWhiteActive());
		String key = next.key();
		while (moves.size() > current + 1) {
			moves.remove(moves.size() - 1);
			sans.remove(sans.size() - 1);
			positions.remove(positions.size() - 1);
			keys.remove(keys.size() - 1);
			states.remove(states.size() - 1);
		}
		int repeats = 1;
		for (String k : keys) {
			if (k.equals(key)) {
				repeats++;
			}
		}
		State state = State.IN_PROGRESS;
		if (!replies) {
			state = !check ? State.STALEMATE : next.isWhiteActive() ? State.BLACK_MATES : State.WHITE_MATES;
		} else if (repeats >= 3) {
			state = State.DRAWN_BY_TRIPLE_REPETITION;
		} else if (next.halfMoves >= 100) {
			state = State.DRAWN_BY_50_MOVE_RULE;
		}
		moves.add(played);
		sans.add(san(board, played, legal) + (check ? replies ? "+" : "#" : ""));
		positions.add(next);
		keys.add(key);
		states.add(state);
		current++;
	}

	/** Moves the cursor back one move; the moves stay stored until the next moveFromCurrent. */
	public synchronized void goPrevious() {
		if (current >= 0) {
			current--;
		}
	}

	/** The move at the cursor, or null before the first move. */
	public synchronized Move getCurrentMove() {
		return current < 0 ? null : moves.get(current);
	}

	/** -1 before the first move, 0 after it. */
	public synchronized int getCurrentMoveIndex() {
		return current;
	}

	/** Stored half-moves, including any after the cursor. */
	public synchronized int getMovesCount() {
		return moves.size();
	}

	public synchronized Move[] getMovesToCurrent() {
		return moves.subList(0, current + 1).toArray(new Move[current + 1]);
	}

	/** SAN of each half-move up to the cursor; castling as "0-0", en passant ending in "e.p.". */
	public synchronized String[] getSANStrings() {
		return sans.subList(0, current + 1).toArray(new String[current + 1]);
	}

	public synchronized State getState() {
		return states.get(current + 1);
	}

	/** SAN of a legal move on board without the check sign; legal holds all moves of that side. */
	static String san(Board board, Move move, Move[] legal) {
		Piece p = move.getPiece();
		Square from = move.getFrom();
		Square to = move.getTo();
		int df = to.getFile() - from.getFile();
		if (p.getType() == PieceType.KING && (df == 2 || df == -2)) {
			return df > 0 ? "0-0" : "0-0-0";
		}
		StringBuilder sb = new StringBuilder();
		boolean enPassant = false;
		if (p.getType() == PieceType.PAWN) {
			if (df != 0) {
				sb.append(from.getFENString().charAt(0)).append('x');
				enPassant = board.getPieceAt(to) == null;
			}
		} else {
			sb.append(Character.toUpperCase(p.getFENLetter()));
			boolean other = false, sameFile = false, sameRank = false;
			for (Move m : legal) {
				if (m.getPiece() == p && m.getTo() == to && m.getFrom() != from) {
					other = true;
					sameFile |= m.getFrom().getFile() == from.getFile();
					sameRank |= m.getFrom().getRank() == from.getRank();
				}
			}
			if (other && !sameFile) {
				sb.append(from.getFENString().charAt(0));
			} else if (other && !sameRank) {
				sb.append(from.getFENString().charAt(1));
			} else if (other) {
				sb.append(from.getFENString());
			}
			if (move.getCaptured() != null) {
				sb.append('x');
			}
		}
		sb.append(to.getFENString());
		if (move.getPromotion() != null) {
			sb.append('=').append(Character.toUpperCase(move.getPromotion().getFENLetter()));
		}
		if (enPassant) {
			sb.append("e.p.");
		}
		return sb.toString();
	}
}
