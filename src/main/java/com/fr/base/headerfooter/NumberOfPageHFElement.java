package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** The number of pages, in a page header or footer. */
public class NumberOfPageHFElement extends TextHFElement {
	public NumberOfPageHFElement(FRFont frFont) {
		// No fixed text: null; only the font is kept.
		super(null, frFont);
	}
}
