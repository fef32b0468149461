package cc.chess.ai;

import java.util.Random;

import cc.chess.core.Board;
import cc.chess.core.Move;
import cc.chess.core.Piece;
import cc.chess.core.PieceType;

/**
 * NegaScout (principal variation) alpha-beta search with a capture search at the leaves, scoring
 * material plus piece-square tables. It deepens one ply at a time up to the depth limit, works on
 * a copy of the board, and stops early when its thread is interrupted or, after depth 1, when the
 * time limit has passed.
 */
public class NegaScoutEngine implements Engine {

	private static final int INF = 1000000;
	private static final int MATE = 100000;

	// Piece-square tables from white's side, rank 8 first; black reads them mirrored.
	private static final int[] PAWN_TABLE = {
		0, 0, 0, 0, 0, 0, 0, 0,
		50, 50, 50, 50, 50, 50, 50, 50,
		10, 10, 20, 30, 30, 20, 10, 10,
		5, 5, 10, 25, 25, 10, 5, 5,
		0, 0, 0, 20, 20, 0, 0, 0,
		5, -5, -10, 0, 0, -10, -5, 5,
		5, 10, 10, -20, -20, 10, 10, 5,
		0, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] KNIGHT_TABLE = {
		-50, -40, -30, -30, -30, -30, -40, -50,
		-40, -20, 0, 0, 0, 0, -20, -40,
		-30, 0, 10, 15, 15, 10, 0, -30,
		-30, 5, 15, 20, 20, 15, 5, -30,
		-30, 0, 15, 20, 20, 15, 0, -30,
		-30, 5, 10, 15, 15, 10, 5, -30,
		-40, -20, 0, 5, 5, 0, -20, -40,
		-50, -40, -30, -30, -30, -30, -40, -50 };
	private static final int[] BISHOP_TABLE = {
		-20, -10, -10, -10, -10, -10, -10, -20,
		-10, 0, 0, 0, 0, 0, 0, -10,
		-10, 0, 5, 10, 10, 5, 0, -10,
		-10, 5, 5, 10, 10, 5, 5, -10,
		-10, 0, 10, 10, 10, 10, 0, -10,
		-10, 10, 10, 10, 10, 10, 10, -10,
		-10, 5, 0, 0, 0, 0, 5, -10,
		-20, -10, -10, -10, -10, -10, -10, -20 };
	private static final int[] ROOK_TABLE = {
		0, 0, 0, 0, 0, 0, 0, 0,
		5, 10, 10, 10, 10, 10, 10, 5,
		-5, 0, 0, 0, 0, 0, 0, -5,
		-5, 0, 0, 0, 0, 0, 0, -5,
		-5, 0, 0, 0, 0, 0, 0, -5,
		-5, 0, 0, 0, 0, 0, 0, -5,
		-5, 0, 0, 0, 0, 0, 0, -5,
		0, 0, 0, 5, 5, 0, 0, 0 };
	private static final int[] QUEEN_TABLE = {
		-20, -10, -10, -5, -5, -10, -10, -20,
		-10, 0, 0, 0, 0, 0, 0, -10,
		-10, 0, 5, 5, 5, 5, 0, -10,
		-5, 0, 5, 5, 5, 5, 0, -5,
		0, 0, 5, 5, 5, 5, 0, -5,
		-10, 5, 5, 5, 5, 5, 0, -10,
		-10, 0, 5, 0, 0, 0, 0, -10,
		-20, -10, -10, -5, -5, -10, -10, -20 };
	private static final int[] KING_TABLE = {
		-30, -40, -40, -50, -50, -40, -40, -30,
		-30, -40, -40, -50, -50, -40, -40, -30,
		-30, -40, -40, -50, -50, -40, -40, -30,
		-30, -40, -40, -50, -50, -40, -40, -30,
		-20, -30, -30, -40, -40, -30, -30, -20,
		-10, -20, -20, -20, -20, -20, -20, -10,
		20, 20, 0, 0, 0, 0, 20, 20,
		20, 30, 10, 0, 0, 10, 30, 20 };

	private int depthLimit = 3;
	private long timeLimit;
	private int margin;
	private int candidates = 1;
	private final Random random = new Random();

	private long deadline;
	private int iteration;
	private int nodes;

	/** Thrown inside the search to give up the current iteration. */
	private static class Abort extends RuntimeException {
	}

	public void setSearchDepthLimit(int depth) {
		depthLimit = depth;
	}

	/**
	 * Stops deepening once ms milliseconds have passed (0 = no limit); depth 1 always completes.
	 */
	public void setTimeLimit(long ms) {
		timeLimit = ms;
	}

	/**
	 * Makes the engine weaker: it picks at random among the best n root moves that score within
	 * margin centipawns of the best one.
	 */
	public void setRandomness(int margin, int n) {
		this.margin = margin;
		candidates = n;
	}

	public Move getMoveFor(Board board, boolean moveNow, AIProgress progress) {
		Board root = board.copy();
		Move[] moves = root.getValidMoves(root.isWhiteActive());
		int[] scores = new int[moves.length];
		order(root, moves);
		long start = System.currentTimeMillis();
		deadline = timeLimit > 0 ? start + timeLimit : Long.MAX_VALUE;
		Move result = null;
		for (iteration = 1; iteration <= depthLimit && moves.length > 0; iteration++) {
			try {
				searchRoot(root, moves, scores, progress);
			} catch (Abort e) {
				break;
			}
			// Best first, which also orders the next iteration.
			sort(moves, scores);
			int n = 1;
			while (n < candidates && n < moves.length && scores[n] >= scores[0] - margin) {
				n++;
			}
			result = moves[random.nextInt(n)];
			// A mate is found, or the next iteration would not finish in time.
			if (Math.abs(scores[0]) > MATE - 1000
					|| System.currentTimeMillis() - start > (deadline - start) / 2) {
				break;
			}
		}
		return result;
	}

	/**
	 * Scores every root move. With a margin, moves are searched against the best score so far
	 * minus the margin, so the scores of all near-best moves are exact.
	 */
	private void searchRoot(Board root, Move[] moves, int[] scores, AIProgress progress) {
		int alpha = -INF;
		for (int i = 0; i < moves.length; i++) {
			Board b = root.copy();
			b.doMove(moves[i]);
			int floor = alpha - margin;
			int s;
			if (i == 0) {
				s = -search(b, iteration - 1, -INF, INF, 1);
			} else {
				s = -search(b, iteration - 1, -floor - 1, -floor, 1);
				if (s > floor) {
					s = -search(b, iteration - 1, -INF, -floor, 1);
				}
			}
			scores[i] = s;
			if (s > alpha) {
				alpha = s;
			}
			if (progress != null) {
				progress.moveAnalyzed(i + 1, moves.length);
			}
		}
	}

	private int search(Board b, int depth, int alpha, int beta, int ply) {
		if (depth <= 0) {
			return quiesce(b, alpha, beta, ply);
		}
		tick();
		boolean white = b.isWhiteActive();
		Move[] moves = b.getValidMoves(white);
		if (moves.length == 0) {
			return b.isInCheck(white) ? -MATE + ply : 0;
		}
		order(b, moves);
		for (int i = 0; i < moves.length; i++) {
			Board c = b.copy();
			c.doMove(moves[i]);
			int s;
			if (i == 0) {
				s = -search(c, depth - 1, -beta, -alpha, ply + 1);
			} else {
				// Null window first; search again only when the move may beat alpha.
				s = -search(c, depth - 1, -alpha - 1, -alpha, ply + 1);
				if (s > alpha && s < beta) {
					s = -search(c, depth - 1, -beta, -alpha, ply + 1);
				}
			}
			if (s > alpha) {
				alpha = s;
				if (alpha >= beta) {
					break;
				}
			}
		}
		return alpha;
	}

	/** Follows captures and promotions until the position is quiet. */
	private int quiesce(Board b, int alpha, int beta, int ply) {
		tick();
		boolean white = b.isWhiteActive();
		Move[] moves = b.getValidMoves(white);
		if (moves.length == 0) {
			return b.isInCheck(white) ? -MATE + ply : 0;
		}
		int stand = evaluate(b);
		if (stand >= beta) {
			return beta;
		}
		if (stand > alpha) {
			alpha = stand;
		}
		order(b, moves);
		for (int i = 0; i < moves.length && gain(b, moves[i]) > 0; i++) {
			Board c = b.copy();
			c.doMove(moves[i]);
			int s = -quiesce(c, -beta, -alpha, ply + 1);
			if (s >= beta) {
				return beta;
			}
			if (s > alpha) {
				alpha = s;
			}
		}
		return alpha;
	}

	private void tick() {
		if ((++nodes & 63) == 0 && (Thread.currentThread().isInterrupted()
				|| (iteration > 1 && System.currentTimeMillis() > deadline))) {
			throw new Abort();
		}
	}

	/** Sorts captures (most valuable victim, least valuable attacker) and promotions first. */
	private static void order(Board b, Move[] moves) {
		int[] keys = new int[moves.length];
		for (int i = 0; i < moves.length; i++) {
			keys[i] = gain(b, moves[i]);
		}
		sort(moves, keys);
	}

	/** Sorts the moves by their keys, highest first, keeping the order of equal keys. */
	private static void sort(Move[] moves, int[] keys) {
		for (int i = 1; i < moves.length; i++) {
			for (int j = i; j > 0 && keys[j] > keys[j - 1]; j--) {
				int k = keys[j];
				keys[j] = keys[j - 1];
				keys[j - 1] = k;
				Move m = moves[j];
				moves[j] = moves[j - 1];
				moves[j - 1] = m;
			}
		}
	}

	private static int gain(Board b, Move m) {
		Piece victim = m.getCaptured() != null ? m.getCaptured() : b.getPieceAt(m.getTo());
		int g = victim == null ? 0 : 10 * value(victim.getType()) - value(m.getPiece().getType()) / 10;
		return m.getPromotion() == null ? g : g + value(m.getPromotion().getType());
	}

	private static int value(PieceType type) {
		switch (type) {
		case PAWN:
			return 100;
		case KNIGHT:
			return 320;
		case BISHOP:
			return 330;
		case ROOK:
			return 500;
		case QUEEN:
			return 900;
		default:
			return 0;
		}
	}

	private static int[] table(PieceType type) {
		switch (type) {
		case PAWN:
			return PAWN_TABLE;
		case KNIGHT:
			return KNIGHT_TABLE;
		case BISHOP:
			return BISHOP_TABLE;
		case ROOK:
			return ROOK_TABLE;
		default:
			return QUEEN_TABLE;
		}
	}

	/** Score for the side to move, in centipawns. */
	private static int evaluate(Board b) {
		int score = 0;
		int officers = 0;
		int whiteKing = 0;
		int blackKing = 0;
		for (int sq = 0; sq < 64; sq++) {
			Piece p = b.getPieceAt(sq % 8, sq / 8);
			if (p == null) {
				continue;
			}
			int index = p.isWhite() ? (7 - sq / 8) * 8 + sq % 8 : sq;
			PieceType type = p.getType();
			if (type == PieceType.KING) {
				if (p.isWhite()) {
					whiteKing = index;
				} else {
					blackKing = index;
				}
				continue;
			}
			if (type != PieceType.PAWN) {
				officers += value(type);
			}
			int v = value(type) + table(type)[index];
			score += p.isWhite() ? v : -v;
		}
		score += king(whiteKing, officers) - king(blackKing, officers);
		return b.isWhiteActive() ? score : -score;
	}

	/** Kings shelter while the officers are on the board and head for the centre after. */
	private static int king(int index, int officers) {
		if (officers > 1300) {
			return KING_TABLE[index];
		}
		return -10 * (Math.abs(2 * (index % 8) - 7) + Math.abs(2 * (index / 8) - 7));
	}
}
