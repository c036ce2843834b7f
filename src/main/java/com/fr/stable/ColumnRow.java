package com.fr.stable;

import java.io.Serializable;

/**
 * A cell position: column and row, both 0-based.
 */
public class ColumnRow implements Serializable {

    public final int column;
    public final int row;

    public ColumnRow(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public static ColumnRow valueOf(int column, int row) {
        return new ColumnRow(column, row);
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public boolean equals(Object obj) {
        return obj instanceof ColumnRow && ((ColumnRow) obj).column == column && ((ColumnRow) obj).row == row;
    }

    public int hashCode() {
        return column * 31 + row;
    }
}
