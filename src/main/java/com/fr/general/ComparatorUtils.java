package com.fr.general;

/** Null-safe comparisons. */
public class ComparatorUtils {
	private ComparatorUtils() {
	}

	/** Equal when both are null, or the first equals the second. */
	public static boolean equals(Object obj1, Object obj2) {
		// The same reference, which also covers both being null.
		if (obj1 == obj2) {
			return true;
		}
		return obj1 != null && obj2 != null && obj1.equals(obj2);
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		// Null equals only null; anything else is compared ignoring case.
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	/** Column names of a data set compare without case. */
	public static boolean tableDataColumnNameEquals(String name1, String name2) {
		return equalsIgnoreCase(name1, name2);
	}
}
