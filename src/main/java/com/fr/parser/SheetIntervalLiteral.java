/*
 * Holds a parsed cross-sheet reference and prints it back as formula text, sheet name first.
 */
package com.fr.parser;

import com.fr.stable.script.Atom;

/** A reference into another sheet: Sheet1!A1, 'Sheet 1'!A1:B2. */
public class SheetIntervalLiteral extends Atom {
	private String sheetName;
	private boolean quoted;
	private Atom sheetAtom;

	SheetIntervalLiteral(String sheetName, boolean quoted, Atom sheetAtom) {
		this.sheetName = sheetName;
		this.quoted = quoted;
		this.sheetAtom = sheetAtom;
	}

	public String getSheetName() {
		return sheetName;
	}

	public Atom getSheetAtom() {
		return sheetAtom;
	}

	public String toString() {
		// Backslashes are doubled before quotes are escaped, so it's prints as 'it\'s' and the
		// added backslash is not doubled again.
		return (quoted ? "'" + sheetName.replace("\\", "\\\\").replace("'", "\\'") + "'" : sheetName) + "!" + sheetAtom;
	}
}
