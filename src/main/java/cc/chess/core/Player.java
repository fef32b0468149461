/*
 * Pairs a display name with the Engine that picks this player's moves, if one is set.
 */
package cc.chess.core;

import cc.chess.ai.Engine;

public class Player {

	private String name;
	// null for a human
	private Engine engine;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}
}
