package cc.chess.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The text before the first separator; the whole text when there is none. */
	public static String substringBefore(String s, String separator) {
		if (isEmpty(s) || separator == null) {
			return s;
		}
		int i = s.indexOf(separator);
		return i < 0 ? s : s.substring(0, i);
	}

	/** The text after the first separator; "" when there is none. */
	public static String substringAfter(String s, String separator) {
		if (isEmpty(s)) {
			return s;
		}
		int i = separator == null ? -1 : s.indexOf(separator);
		return i < 0 ? "" : s.substring(i + separator.length());
	}

	/** A server handle without its titles, e.g. "GuestABCD(U)" gives "GuestABCD". */
	public static String cleanUpPlayerName(String name) {
		return name == null ? null : substringBefore(name, "(").trim();
	}
}
