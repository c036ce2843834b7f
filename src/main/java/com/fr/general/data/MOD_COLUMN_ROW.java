package com.fr.general.data;

import com.fr.stable.ColumnRow;

/**
 * A change of a sheet's rows or columns (insert, delete, move) that references follow.
 */
public interface MOD_COLUMN_ROW {

	/** Where the cell at the given place is after the change. */
	ColumnRow mod_columnrow(ColumnRow columnRow);

	/** The formula text with its cell references moved by the change. */
	String mod_fm_statement(String statement);
}
