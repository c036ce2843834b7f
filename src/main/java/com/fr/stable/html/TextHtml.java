package com.fr.stable.html;

/** HTML text written as given: the caller encodes what must be encoded. */
public class TextHtml extends Html {
	private final String text;

	public TextHtml(String text) {
		// Null text is held as empty, so it writes nothing.
		this.text = text == null ? "" : text;
	}

	public void writeHtml(StringBuilder out) {
		out.append(text);
	}
}
