package cc.chess.opening;

import cc.chess.core.Move;

import java.util.ArrayList;
import java.util.List;

/**
 * A named line of book moves in playing order.
 */
public class Opening {

	private String name;
	private final List<Move> moveList = new ArrayList<Move>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addMove(Move move) {
		moveList.add(move);
	}

	public List<Move> getMoveList() {
		return moveList;
	}
}
