package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** The time of printing, in a page header or footer. */
public class TimeHFElement extends TextHFElement {
	public TimeHFElement(FRFont frFont) {
		// No fixed text: null; only the font is kept.
		super(null, frFont);
	}
}
