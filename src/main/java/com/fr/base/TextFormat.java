/*
 * A single shared format that shows any value as its plain string, with null shown as empty.
 * Parsing returns the whole source text unchanged.
 */
package com.fr.base;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/** The "text" format: a value shows as its plain text. */
public class TextFormat extends Format {
	private static final TextFormat INSTANCE = new TextFormat();

	private TextFormat() {
	}

	public static TextFormat getInstance() {
		return INSTANCE;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(Utils.objectToString(obj));
	}

	public Object parseObject(String source, ParsePosition pos) {
		// Moving the index to the end marks the whole source as consumed.
		pos.setIndex(source.length());
		return source;
	}
}
