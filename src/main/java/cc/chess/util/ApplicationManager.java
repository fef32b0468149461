/*
 * Lazily created singleton that stores the window width and height set by its callers. Both read
 * as zero until they are set.
 */
package cc.chess.util;

/**
 * Holds the window size measured by the game screens.
 */
public class ApplicationManager {

	private static ApplicationManager instance;

	private int windowWidth;
	private int windowHeight;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ApplicationManager getInstance() {
		if (instance == null) {
			instance = new ApplicationManager();
		}
		return instance;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public int getWindowHeight() {
		return windowHeight;
	}

	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}
}
