// Small replacement for the org.petero.droidfish library's BookOptions, written for this app;
// the controller plays without an opening book, so the options are only kept.
package org.petero.droidfish.book;

public class BookOptions {
	public String filename = "";
	public int maxLength;
	public boolean preferMainLines;
	public boolean tournamentMode;
	public double random;

	public BookOptions() {
	}

	public BookOptions(BookOptions other) {
		filename = other.filename;
		maxLength = other.maxLength;
		preferMainLines = other.preferMainLines;
		tournamentMode = other.tournamentMode;
		random = other.random;
	}
}
