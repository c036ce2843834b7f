package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** A line break, in a page header or footer. */
public class NewLineHFElement extends TextHFElement {
	public NewLineHFElement(FRFont frFont) {
		// No fixed text: null; only the font is kept.
		super(null, frFont);
	}
}
