package com.fr.stable.html;

/** A piece of an HTML page. */
public abstract class Html {
	/** Appends this piece's HTML. */
	public abstract void writeHtml(StringBuilder out);

	/**
	 * Each call builds the HTML afresh in a new buffer; toString gives the same text.
	 */
	public String toHtml() {
		StringBuilder out = new StringBuilder();
		writeHtml(out);
		return out.toString();
	}

	public String toString() {
		return toHtml();
	}
}
