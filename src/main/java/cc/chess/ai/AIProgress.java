package cc.chess.ai;

/**
 * Told by an engine, on its own thread, how many of the root moves it has analysed.
 */
public interface AIProgress {

	void moveAnalyzed(int progress, int total);
}
