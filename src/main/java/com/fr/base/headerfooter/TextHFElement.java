package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** Text shown in a page header or footer in its own font. */
public class TextHFElement extends HFElement {
	private String text;
	/**
	 * Fixed once made; only the text can change, so a computed result can replace it.
	 */
	private final FRFont frFont;

	public TextHFElement(String text, FRFont frFont) {
		this.text = text;
		this.frFont = frFont;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FRFont getFRFont() {
		return frFont;
	}
}
