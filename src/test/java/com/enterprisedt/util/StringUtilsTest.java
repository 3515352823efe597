/*
 * Checks that StringUtils.split drops the empty fields between repeated separators (whitespace by
 * default, or a given char). Also checks that replaceAll scans left to right without reusing text
 * it has already matched.
 */
package com.enterprisedt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void splitSkipsRunsOfSeparators() {
		assertArrayEquals(new String[] { "drwx", "2", "ftp" }, StringUtils.split("  drwx \t 2\nftp "));
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.split(",a,,b,", ','));
		assertArrayEquals(new String[0], StringUtils.split(""));
		// More than a hundred fields all come back.
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			line.append(i).append(' ');
		}
		String[] fields = StringUtils.split(line.toString());
		assertEquals(150, fields.length);
		assertEquals("149", fields[149]);
	}

	@Test
	public void replaceAllReplacesEveryMatchWithoutOverlap() {
		// In "aaa" the first two a's match, leaving a single a that cannot match, so the result is
		// "ba" and not "bb".
		assertEquals("ba", StringUtils.replaceAll("aaa", "aa", "b"));
		assertEquals("x-y-z", StringUtils.replaceAll("x//y//z", "//", "-"));
		assertEquals("none", StringUtils.replaceAll("none", "q", "r"));
	}
}
