// Small replacement for the org.petero.droidfish library's TimeControlData, written for this app;
// the app always gives one move per period, so only the time counts.
package org.petero.droidfish.gamelogic;

public class TimeControlData {
	int moveTime = 1000;

	public void setTimeControl(int time, int moves, int increment) {
		moveTime = time;
	}
}
