package com.fr.stable;

import java.io.Serializable;

/** A cell position: column and row, both from 0; named like A1. */
public class ColumnRow implements Serializable {
	public int column;
	public int row;

	private ColumnRow(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public static ColumnRow valueOf(int column, int row) {
		return new ColumnRow(column, row);
	}

	/** The position named like "B3" (column letters, then the row from 1); null if it is no such name. */
	public static ColumnRow valueOf(String name) {
		if (name == null) {
			return null;
		}
		String s = name.trim().toUpperCase();
		int i = 0;
		int column = 0;
		while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
			column = column * 26 + (s.charAt(i) - 'A' + 1);
			i++;
		}
		if (i == 0 || i == s.length()) {
			return null;
		}
		int row;
		try {
			row = Integer.parseInt(s.substring(i));
		} catch (NumberFormatException e) {
			return null;
		}
		return row < 1 ? null : new ColumnRow(column - 1, row - 1);
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public boolean equals(Object o) {
		return o instanceof ColumnRow && ((ColumnRow) o).column == column && ((ColumnRow) o).row == row;
	}

	public int hashCode() {
		return column * 31 + row;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int c = column + 1; c > 0; c = (c - 1) / 26) {
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return sb.append(row + 1).toString();
	}
}
