// Small replacement for the org.petero.droidfish library's Util, written for this app.
package org.petero.droidfish;

public class Util {
	public static class MaterialDiff {
	}
}
