package com.fr.stable;

/** String helpers: those of commons-lang, and the server's own. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/** The string without the given start, if it starts with it. */
	public static String cutStringStartWith(String str, String start) {
		if (str != null && start != null && str.startsWith(start)) {
			// Null text or a null start returns str unchanged.
			return str.substring(start.length());
		}
		return str;
	}

	/** The string with the given start, added where it lacks it. */
	public static String perfectStart(String str, String start) {
		// A null string gives the start alone; perfectStart("a", "/") gives "/a". A null start
		// with non-null text throws.
		if (str == null) {
			return start;
		}
		return str.startsWith(start) ? str : start + str;
	}
}
