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
	}

	@Test
	public void replaceAllReplacesEveryMatchWithoutOverlap() {
		assertEquals("ba", StringUtils.replaceAll("aaa", "aa", "b"));
		assertEquals("x-y-z", StringUtils.replaceAll("x//y//z", "//", "-"));
		assertEquals("none", StringUtils.replaceAll("none", "q", "r"));
	}
}
