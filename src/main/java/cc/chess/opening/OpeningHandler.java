/*
 * Suggests opening-book moves for the current game from one shared OpeningsList. Up to the first
 * move it picks at random among basic openings that fit the moves played; after that, if asked, it
 * narrows the static possibleOpenings list to openings that still fit and picks from those. A
 * picked opening's next move is swapped for the board's matching legal move where one exists.
 * Narrowing only ever removes openings, so reset must be called to restore the full list, e.g. for
 * a new game.
 */
package cc.chess.opening;

import android.util.Log;

import cc.chess.core.Game;
import cc.chess.core.Move;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OpeningHandler {

	private static OpeningHandler instance;

	private static OpeningsList openingList;

	private static boolean inited = false;

	/**
	 * Openings still consistent with the game; shrinks with each narrowing and, once empty, makes
	 * getOpeningMove return null until reset.
	 */
	private static List<Opening> possibleOpenings;

	public synchronized static OpeningHandler getInstance() {

		if (instance == null) {
			instance = new OpeningHandler();
		}
		return instance;

	}

	public void reset() {
		possibleOpenings = openingList.getOpeningList();

	}

	private OpeningHandler() {
		openingList = new OpeningsList();
		possibleOpenings = openingList.getOpeningList();
		inited = true;
	}

	public static boolean isInited() {
		return inited;
	}

	public Move getOpeningMove(Game game, boolean usePossibleOpenings) {

		if (possibleOpenings != null) {
			if (possibleOpenings.size() == 0) {
				return null;
			}
		}

		// Index -1 means no move yet and 0 means one move played; both use the basic list and
		// leave possibleOpenings untouched.
		if (game.getCurrentMoveIndex() == -1 || game.getCurrentMoveIndex() == 0) {
			List<Opening> posOpenings = getPossibleBasicOpenings(game);
			if (posOpenings.size() != 0) {
				Random rand = new Random(System.currentTimeMillis());
				int nextPosOpening = rand.nextInt(posOpenings.size());
				Opening openingToPlay = posOpenings.get(nextPosOpening);
				// The move after the current one: at index -1 this is the opening's first move, at
				// index 0 its second.
				Move move = openingToPlay.getMoveList().get(game.getCurrentMoveIndex() + 1);
				// find the matching move object among the valid moves
				Move[] validMoves = game.getBoard().getValidMoves(game.getBoard().isWhiteActive());
				// Opening moves mostly lack a full origin square, so the board's legal move with
				// the same destination and piece is returned instead; the opening's own move is
				// the fallback.
				for (Move validMove : validMoves) {
					if (validMove.getTo().getFile() == move.getTo().getFile() && validMove.getTo().getRank() == move.getTo().getRank() && validMove.getPiece().equals(move.getPiece())) {
						return validMove;
					}
				}
				return move;
			}
		} else if (usePossibleOpenings) {

			// Filters the previous narrowed list, not the full one, so the result is cumulative
			// across calls.
			possibleOpenings = getPossibleOpenings(game);
			if (possibleOpenings.size() > 0) {
				Random rand = new Random(System.currentTimeMillis());
				int nextPosOpening = rand.nextInt(possibleOpenings.size());
				Opening openingToPlay = possibleOpenings.get(nextPosOpening);
				Move move = openingToPlay.getMoveList().get(game.getCurrentMoveIndex() + 1);
				Move[] validMoves = game.getBoard().getValidMoves(game.getBoard().isWhiteActive());
				for (Move validMove : validMoves) {
					if (validMove.getTo().getFile() == move.getTo().getFile() && validMove.getTo().getRank() == move.getTo().getRank() && validMove.getPiece().equals(move.getPiece())) {
						return validMove;
					}
				}

				return move;
			}
		}
		return null;
	}

	/**
	 * returns the name of the first matching opening from the list of openings
	 * 
	 * @param game
	 * @return
	 */
	public String getMatchingOpeningByName(Game game) {
		if (possibleOpenings.size() > 0) {

			Move[] movesSoFar = null;
			try {
				movesSoFar = game.getMovesToCurrent();
			} catch (Exception e) {
				Log.e("OpeningHandler", "Thread problem in OpeningHandler?");
				e.printStackTrace();
			}
			if (movesSoFar != null) {
				for (Opening opening : openingList.getOpeningList()) {
					// Only openings exactly as long as the moves played are tried, e.g. after 1.e4
					// e5 (index 1) only two-move openings; the full list is searched, not the
					// narrowed one.
					if (opening.getMoveList().size() == (game.getCurrentMoveIndex() + 1)) {

						boolean match = true;
						for (int i = 0; i < (game.getCurrentMoveIndex() + 1); i++) {
							Move move = opening.getMoveList().get(i);
							if (i < movesSoFar.length) {
								if (!(move.getTo().getFile() == movesSoFar[i].getTo().getFile() && move.getTo().getRank() == movesSoFar[i].getTo().getRank() && move.getPiece().equals(movesSoFar[i].getPiece()))) {
									match = false;
									break;
								}
							} else {
								match = false;
								break;
							}
						}
						if (match) {
							return opening.getName();
						}
					}
				}
			}
		}
		return "";
	}

	private List<Opening> getPossibleOpenings(Game game) {
		if (game.getCurrentMoveIndex() == -1) {
			possibleOpenings = openingList.getOpeningList();
		} else {
			List<Opening> result = new ArrayList<Opening>();
			for (Opening opening : possibleOpenings) {
				if (opening.getMoveList().size() > game.getCurrentMoveIndex() + 1) {
					if (match(game, opening)) {
						result.add(opening);
					}
				}
			}
			possibleOpenings = result;
		}
		return possibleOpenings;
	}

	private List<Opening> getPossibleBasicOpenings(Game game) {
		if (game.getCurrentMoveIndex() == -1) {
			return openingList.getBasicOpeningList();
		} else {
			List<Opening> result = new ArrayList<Opening>();
			for (Opening opening : openingList.getBasicOpeningList()) {
				if (opening.getMoveList().size() > game.getCurrentMoveIndex() + 1) {
					if (match(game, opening)) {
						result.add(opening);
					}
				}
			}
			return result;
		}
	}

	private boolean match(Game game, Opening opening) {

		Move[] moves = game.getMovesToCurrent();
		List<Move> openingMoves = opening.getMoveList();
		// Compares each played move with the opening's move at the same position by destination
		// square and piece only, since origins are mostly unknown; callers first make sure the
		// opening is longer than the moves played.
		for (int i = 0; i < game.getCurrentMoveIndex() + 1; i++) {

			if (moves[i].getTo().getFile() == openingMoves.get(i).getTo().getFile() && moves[i].getTo().getRank() == openingMoves.get(i).getTo().getRank() && moves[i].getPiece().equals(openingMoves.get(i).getPiece())) {

			} else {
				return false;
			}
		}
		return true;
	}
}
