package com.fr.stable.script;

import com.fr.stable.ColumnRow;

/**
 * One part of a location modifier: the parent cell and which of its expanded copies,
 * as B1:2 (op 0, the second), B1:+1 (op 1, one after the current) or B1:-1 (op 2, one before).
 */
public class LocationDim {
	private ColumnRow columnrow;
	private int op;
	private int index;

	public LocationDim(ColumnRow columnrow, int op, int index) {
		this.columnrow = columnrow;
		this.op = op;
		this.index = index;
	}

	public ColumnRow getColumnrow() {
		return columnrow;
	}

	public int getOp() {
		return op;
	}

	public int getIndex() {
		return index;
	}

	public String toString() {
		// An op other than 1 or 2 writes no sign: (B1, 0, 2) gives "B1:2", (B1, 1, 1) gives
		// "B1:+1".
		return columnrow + ":" + (op == 1 ? "+" : op == 2 ? "-" : "") + index;
	}
}
