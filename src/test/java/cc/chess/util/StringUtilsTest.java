/*
 * Checks that StringUtils splits text at the first separator, with a missing separator and null
 * input as edge cases, and that cleanUpPlayerName strips bracketed tags and trailing spaces from a
 * player's name.
 */
package cc.chess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void substringsSplitAtTheFirstSeparator() {
		assertEquals("a", StringUtils.substringBefore("a:b:c", ":"));
		assertEquals("b:c", StringUtils.substringAfter("a:b:c", ":"));
		// a missing separator keeps the whole text before and nothing after
		assertEquals("abc", StringUtils.substringBefore("abc", ":"));
		assertEquals("", StringUtils.substringAfter("abc", ":"));
		assertNull(StringUtils.substringAfter(null, ":"));
	}

	@Test
	public void playerNameLosesItsTitles() {
		assertEquals("GuestXYZW", StringUtils.cleanUpPlayerName("GuestXYZW(U)"));
		assertEquals("someone", StringUtils.cleanUpPlayerName("someone(*)(SR) "));
	}
}
