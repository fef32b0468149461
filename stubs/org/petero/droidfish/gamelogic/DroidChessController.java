// Small replacement for the org.petero.droidfish library's DroidChessController, written for this
// app: the game is a cc.chess.core.Game and cc.chess.ai.NegaScoutEngine searches on its own thread.
package org.petero.droidfish.gamelogic;

import java.util.Arrays;
import java.util.List;

import org.petero.droidfish.GUIInterface;
import org.petero.droidfish.GameMode;
import org.petero.droidfish.PGNOptions;
import org.petero.droidfish.book.BookOptions;

import cc.chess.ai.NegaScoutEngine;
import cc.chess.core.Piece;
import cc.chess.core.Square;

public class DroidChessController {

	// Index = the move's piece code.
	private static final List<Piece> CODES = Arrays.asList(null, Piece.WHITE_KING, Piece.WHITE_QUEEN,
			Piece.WHITE_ROOK, Piece.WHITE_BISHOP, Piece.WHITE_KNIGHT, Piece.WHITE_PAWN, Piece.BLACK_KING,
			Piece.BLACK_QUEEN, Piece.BLACK_ROOK, Piece.BLACK_BISHOP, Piece.BLACK_KNIGHT, Piece.BLACK_PAWN);

	// Only the newest controller delivers.
	private static DroidChessController latest;

	private final GUIInterface gui;
	private cc.chess.core.Game game = new cc.chess.core.Game();
	private boolean humanWhite = true;
	private boolean paused;
	private int moveTime = 1000;
	private int strength = 1000;
	private int multiPV = 1;
	private int depth = 22;
	private Thread search;

	public DroidChessController(GUIInterface gui, PgnToken.PgnTokenReceiver gameTextListener, PGNOptions options) {
		this.gui = gui;
		if (latest != null) {
			latest.stopSearch();
		}
		latest = this;
	}

	public void newGame(GameMode gameMode, TimeControlData tcData) {
		stopSearch();
		humanWhite = gameMode.playerWhite();
		moveTime = tcData.moveTime;
		game = new cc.chess.core.Game();
	}

	public void setStrength(boolean limitStrength, int strength) {
		this.strength = limitStrength ? strength : 1000;
	}

	public void setMultiPVMode(int numPV) {
		multiPV = numPV;
	}

	public void setEngineDepth(int depth) {
		this.depth = depth;
	}

	public void setBookOptions(BookOptions options) {
	}

	public void startGame() {
		think();
	}

	public void setGuiPaused(boolean paused) {
		this.paused = paused;
		if (paused) {
			stopSearch();
		} else {
			think();
		}
	}

	public void makeHumanMove(Move m, boolean animate) {
		try {
			game.moveFromCurrent(toCore(m));
		} catch (IllegalArgumentException e) {
			gui.reportInvalidMove(m);
			return;
		}
		reportDraw();
		think();
	}

	/** Takes back one half-move, and more until the human is to move or the game is at its start. */
	public void undoMove() {
		stopSearch();
		game.goPrevious();
		while (game.getCurrentMoveIndex() >= 0 && game.getBoard().isWhiteActive() != humanWhite) {
			game.goPrevious();
		}
	}

	/** No redo line is kept. */
	public boolean redoMoveOnce() {
		return false;
	}

	/** No move tree is kept, so no node is ever handed out. */
	public void goNode(GameTree.Node node) {
	}

	/** Shows the best move for the side to move, searched for at most a second. */
	public void getHint() {
		final cc.chess.core.Board board = game.getBoard();
		final NegaScoutEngine engine = engine(Math.min(moveTime, 1000), 1000, 1);
		new Thread() {
			public void run() {
				final cc.chess.core.Move m = engine.getMoveFor(board, true, null);
				if (m != null) {
					gui.runOnUIThread(new Runnable() {
						public void run() {
							if (latest == DroidChessController.this) {
								gui.showHint(m.getFrom().getIndex(), m.getTo().getIndex(), "hint");
							}
						}
					});
				}
			}
		}.start();
	}

	/** Three bytes per move up to the current one: from, to, promotion code. */
	public byte[] toByteArray() {
		cc.chess.core.Move[] moves = game.getMovesToCurrent();
		byte[] data = new byte[moves.length * 3];
		for (int i = 0; i < moves.length; i++) {
			data[3 * i] = (byte) moves[i].getFrom().getIndex();
			data[3 * i + 1] = (byte) moves[i].getTo().getIndex();
			data[3 * i + 2] = (byte) CODES.indexOf(moves[i].getPromotion());
		}
		return data;
	}

	/** Replays the moves of toByteArray from the start; throws on bad data before changing anything. */
	public void fromByteArray(byte[] data, int version) {
		if (data == null || data.length == 0) {
			return;
		}
		if (data.length % 3 != 0) {
			throw new IllegalArgumentException("Bad game data");
		}
		cc.chess.core.Game g = new cc.chess.core.Game();
		for (int i = 0; i < data.length; i += 3) {
			g.moveFromCurrent(toCore(new Move(data[i], data[i + 1], data[i + 2])));
		}
		stopSearch();
		game = g;
	}

	public void shutdownEngine() {
		stopSearch();
	}

	private static cc.chess.core.Move toCore(Move m) {
		return new cc.chess.core.Move(null, Square.valueOf(m.from & 7, m.from >> 3), Square.valueOf(m.to & 7, m.to >> 3),
				null, CODES.get(m.promoteTo));
	}

	/** Strength below 1000 picks among the best multiPV moves within (1000 - strength) / 10 centipawns. */
	private NegaScoutEngine engine(int time, int strength, int multiPV) {
		NegaScoutEngine engine = new NegaScoutEngine();
		engine.setSearchDepthLimit(depth);
		engine.setTimeLimit(time);
		engine.setRandomness((1000 - strength) / 10, multiPV);
		return engine;
	}

	/** Starts a search when the computer is to move, the game goes on and none is running. */
	private void think() {
		if (paused || search != null || game.getBoard().isWhiteActive() == humanWhite
				|| state() != Game.GameState.ALIVE) {
			return;
		}
		final cc.chess.core.Board board = game.getBoard();
		final NegaScoutEngine engine = engine(moveTime, strength, multiPV);
		search = new Thread() {
			public void run() {
				final Thread self = this;
				final cc.chess.core.Move m = engine.getMoveFor(board, true, null);
				if (m == null) {
					return;
				}
				gui.runOnUIThread(new Runnable() {
					public void run() {
						if (search != self || latest != DroidChessController.this) {
							return;
						}
						search = null;
						game.moveFromCurrent(m);
						gui.movePlayed(null, new Move(m.getFrom().getIndex(), m.getTo().getIndex(),
								CODES.indexOf(m.getPromotion())), true, state(), null);
						reportDraw();
					}
				});
			}
		};
		search.start();
	}

	private void stopSearch() {
		if (search != null) {
			search.interrupt();
			search = null;
		}
	}

	private void reportDraw() {
		GUIInterface.GameStatus status = new GUIInterface.GameStatus();
		status.state = state();
		if (status.state == Game.GameState.DRAW_REP || status.state == Game.GameState.DRAW_50) {
			gui.setStatus(status);
		}
	}

	private Game.GameState state() {
		switch (game.getState()) {
		case WHITE_MATES:
			return Game.GameState.WHITE_MATE;
		case BLACK_MATES:
			return Game.GameState.BLACK_MATE;
		case STALEMATE:
			return Game.GameState.STALEMATE;
		case DRAWN_BY_TRIPLE_REPETITION:
			return Game.GameState.DRAW_REP;
		case DRAWN_BY_50_MOVE_RULE:
			return Game.GameState.DRAW_50;
		default:
			return game.getBoard().isDrawByImpossibilityOfCheckmate() ? Game.GameState.DRAW_NO_MATE
					: Game.GameState.ALIVE;
		}
	}
}
