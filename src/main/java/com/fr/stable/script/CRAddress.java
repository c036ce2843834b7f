package com.fr.stable.script;

import com.fr.stable.ColumnRow;

/** &A1: which expanded copy of cell A1 the current cell belongs to. */
public class CRAddress extends Atom {
	private ColumnRow target;

	public CRAddress(ColumnRow target) {
		this.target = target;
	}

	public ColumnRow getTarget() {
		return target;
	}

	public String toString() {
		// Written as "&" followed by the target cell's text.
		return "&" + target;
	}
}
