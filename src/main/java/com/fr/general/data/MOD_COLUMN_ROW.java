package com.fr.general.data;

import com.fr.stable.ColumnRow;

/**
 * A change of rows or columns that moves cell references.
 */
public interface MOD_COLUMN_ROW {

    ColumnRow mod_columnrow(ColumnRow columnRow);

    String mod_fm_statement(String statement);
}
