package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** The date of printing, in a page header or footer. */
public class DateHFElement extends TextHFElement {
	/**
	 * No fixed text: null, where FormulaHFElement starts with an empty one.
	 */
	public DateHFElement(FRFont frFont) {
		super(null, frFont);
	}
}
