package com.fr.stable;

import java.io.Serializable;

/**
 * A cell's place: a column and a row, both from 0. Printed and parsed by its A1 name (column
 * letters then the row number from 1: column 0 row 0 is "A1", column 26 row 9 is "AA10").
 */
public final class ColumnRow implements Cloneable, Serializable {
	/**
	 * (-1, -1) fails validate, so ERROR prints as "(-1,-1)".
	 */
	public static final ColumnRow ERROR = new ColumnRow(-1, -1);

	public final int column;
	public final int row;

	private ColumnRow(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public static ColumnRow valueOf(int column, int row) {
		return new ColumnRow(column, row);
	}

	/** The place named by an A1 name (letters case-blind); ERROR when the text is no such name. */
	public static ColumnRow valueOf(String name) {
		if (name == null) {
			return ERROR;
		}
		String text = name.trim().toUpperCase();
		int i = 0;
		int column = 0;
		while (i < text.length() && text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
			// The letters count in base 26 with digits 1 to 26: "AA" is 1*26+1 = 27, and 27-1
			// gives column 26.
			column = column * 26 + (text.charAt(i) - 'A' + 1);
			i++;
		}
		// Letters with no digits, or digits with no letters, make no A1 name.
		if (i == 0 || i == text.length()) {
			return ERROR;
		}
		int row = 0;
		for (int j = i; j < text.length(); j++) {
			char c = text.charAt(j);
			if (c < '0' || c > '9') {
				return ERROR;
			}
			row = row * 10 + (c - '0');
		}
		// Row numbers start at 1, so "A0" gives ERROR.
		if (row < 1) {
			return ERROR;
		}
		return new ColumnRow(column - 1, row - 1);
	}

	/** True for a place on the sheet: not null, column and row not negative. */
	public static boolean validate(ColumnRow columnRow) {
		return columnRow != null && columnRow.column >= 0 && columnRow.row >= 0;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object o) {
		return o instanceof ColumnRow && ((ColumnRow) o).column == column && ((ColumnRow) o).row == row;
	}

	public int hashCode() {
		// Equal places give equal hashes, as equals compares only the column and row.
		return column * 31 + row;
	}

	/** The A1 name; a place off the sheet prints as column and row numbers. */
	/** The parameter name under which a submit gives the state of this cell's result cell in the row (A1 gives "A1_STATE"). */
	public String stateDescription() {
		return toString() + "_STATE";
	}

	public String toString() {
		if (!validate(this)) {
			return "(" + column + "," + row + ")";
		}
		StringBuilder letters = new StringBuilder();
		// Column 26: c = 27 gives 'A' and then c = 1; c = 1 gives 'A' and then c = 0. The result
		// is "AA".
		for (int c = column + 1; c > 0; c = (c - 1) / 26) {
			letters.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return letters.toString() + (row + 1);
	}
}
