package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** The number of the page, in a page header or footer. */
public class PageNumberHFElement extends TextHFElement {
	public PageNumberHFElement(FRFont frFont) {
		// No fixed text: null; only the font is kept.
		super(null, frFont);
	}
}
