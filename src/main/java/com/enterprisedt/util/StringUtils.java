/*
 * Replaces every occurrence of a substring, and splits a string into fields at whitespace or at
 * one chosen character, dropping empty fields. Both public split methods wrap their rule in a
 * Splitter and pass it to one scanning loop.
 */
package com.enterprisedt.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	public static String replaceAll(String source, String replaceMe,
			String replaceWith) {
		StringBuffer out = new StringBuffer();
		int index = 0;
		int index2;
		while ((index2 = source.indexOf(replaceMe, index)) >= 0) {
			out.append(source.substring(index, index2));
			out.append(replaceWith);
			// Resuming after the whole match keeps matches from overlapping: replacing "aa" with
			// "b" in "aaa" gives "ba".
			index = index2 + replaceMe.length();
		}
		if (index < source.length()) {
			out.append(source.substring(index));
		}
		return out.toString();
	}

	public interface Splitter {
		public boolean isSeparator(char ch);
	}

	/**
	 * Both splitter classes are inner classes, so the static methods need this instance to create
	 * them.
	 */
	private static StringUtils utils = new StringUtils();

	public class WhitespaceSplitter implements Splitter {

		@Override
		public boolean isSeparator(char ch) {
			return Character.isWhitespace(ch);
		}
	}

	public class CharSplitter implements Splitter {

		private char token;

		CharSplitter(char token) {
			super();
			this.token = token;
		}

		@Override
		public boolean isSeparator(char ch) {
			return ch == token;
		}
	}

	private static final int MAX_FIELDS = 100;

	public static String[] split(String str) {

		return split(str, utils.new WhitespaceSplitter());
	}

	public static String[] split(String str, char token) {
		return split(str, utils.new CharSplitter(token));
	}

	private static String[] split(String str, Splitter splitter) {

		// Room for MAX_FIELDS fields at first; the list grows past that.
		List<String> fields = new ArrayList<String>(MAX_FIELDS);
		StringBuffer sb = new StringBuffer();
		int i;
		for (i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (!splitter.isSeparator(ch)) {
				sb.append(ch);
			} else {
				// Runs of separators never yield empty fields: "a,,b" split on ',' gives ["a",
				// "b"].
				if (sb.length() > 0) {
					fields.add(sb.toString());
					sb.setLength(0);
				}
			}
		}
		// The last field has no separator after it, so it is added here.
		if (sb.length() > 0) {
			fields.add(sb.toString());
		}

		String[] actualFields = new String[fields.size()];
		return fields.toArray(actualFields);
	}

}
