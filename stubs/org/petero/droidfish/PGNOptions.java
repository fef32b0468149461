// Small replacement for the org.petero.droidfish library's PGNOptions, written for this app.
package org.petero.droidfish;

public class PGNOptions {
	public static class Viewer {
		public boolean variations, comments, nag, headers;
		public int pieceType;
	}

	public static class Import {
		public boolean variations, nag;
	}

	public static class Export {
		public boolean variations, comments, nag, playerAction, clockInfo;
	}

	public Viewer view = new Viewer();
	public Import imp = new Import();
	public Export exp = new Export();
}
