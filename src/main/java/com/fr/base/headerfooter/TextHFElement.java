package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** Text shown in a page header or footer in its own font. */
public class TextHFElement extends HFElement {
	private final String text;
	private final FRFont frFont;

	public TextHFElement(String text, FRFont frFont) {
		this.text = text;
		this.frFont = frFont;
	}

	public String getText() {
		return text;
	}

	public FRFont getFRFont() {
		return frFont;
	}
}
