package com.fr.base;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/** A number format read from an Excel file: the Java format that does the work, and the pattern as Excel wrote it. */
public class CoreDecimalFormat extends Format {
	/**
	 * Formatting and parsing use only format; pattern keeps Excel's text.
	 */
	private final DecimalFormat format;
	private final String pattern;

	public CoreDecimalFormat(DecimalFormat format, String pattern) {
		this.format = format;
		this.pattern = pattern;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return format.format(obj, toAppendTo, pos);
	}

	public Object parseObject(String source, ParsePosition pos) {
		return format.parseObject(source, pos);
	}

	/**
	 * pattern must not be null: equals and hashCode both read it.
	 */
	public boolean equals(Object obj) {
		return obj instanceof CoreDecimalFormat && format.equals(((CoreDecimalFormat) obj).format)
				&& pattern.equals(((CoreDecimalFormat) obj).pattern);
	}

	public int hashCode() {
		// Equal formats have equal patterns, so hashing the pattern alone agrees with equals.
		return pattern.hashCode();
	}
}
