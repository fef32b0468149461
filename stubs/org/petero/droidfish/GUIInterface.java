// Small replacement for the org.petero.droidfish library's GUIInterface, written for this app.
package org.petero.droidfish;

import java.util.ArrayList;

import org.petero.droidfish.gamelogic.Game;
import org.petero.droidfish.gamelogic.Move;
import org.petero.droidfish.gamelogic.Position;

import cc.chess.util.CrashData;

public interface GUIInterface {
	void setSelection(int sq);

	void setStatus(GameStatus status);

	void setPosition(Position pos, String variantInfo, ArrayList<Move> variantMoves);

	void setAnimMove(Position sourcePos, Move move, boolean forward);

	void moveListUpdated();

	void updateMaterialDifferenceTitle(Util.MaterialDiff diff);

	void updateTimeControlTitle();

	void updateEngineTitle(int searchTimeCurrent);

	void requestPromotePiece();

	void runOnUIThread(Runnable runnable);

	void reportInvalidMove(Move m);

	void reportEngineName(String engine);

	void reportEngineError(String errMsg);

	void showHint(int sq1, int sq2, String id);

	void movePlayed(Position pos, Move m, boolean animate, Game.GameState state, CrashData crashData);

	boolean whiteBasedScores();

	boolean ponderMode();

	void autoSaveGameIfAllowed(String pgn);

	boolean discardVariations();

	String playerName();

	void setThinkingInfo(ThinkingInfo ti);

	void setRemainingTime(int wTime, int bTime, int nextUpdate);

	/**
	 * GameStatus here keeps only the state and ThinkingInfo holds nothing, unlike DroidFish, whose
	 * versions also carry move number, draw details and engine search text.
	 */
	class GameStatus {
		public Game.GameState state = Game.GameState.ALIVE;
	}

	class ThinkingInfo {
	}
}
