package com.fr.write;

import com.fr.stable.ColumnRow;

/**
 * What appending rows (or columns) did: the cell it was asked at, the new place of the first
 * editor cell, how many rows or columns were inserted and in which direction (0 rows, 1 columns).
 */
public class AppendRowData {

    /**
     * The cell where appending was asked. feCell is instead where the first editor cell stands
     * after the insert.
     */
    private ColumnRow appendCell;
    private ColumnRow feCell;
    private int insertRowCount;
    private int direction;

    public ColumnRow getAppendCell() {
        return appendCell;
    }

    public void setAppendCell(ColumnRow appendCell) {
        this.appendCell = appendCell;
    }

    public ColumnRow getFeCell() {
        return feCell;
    }

    public void setFeCell(ColumnRow feCell) {
        this.feCell = feCell;
    }

    public void setInsertRowCount(int insertRowCount) {
        this.insertRowCount = insertRowCount;
    }

    /**
     * Takes 0 for rows and 1 for columns; no other value is checked here.
     */
    public void setDirector(int direction) {
        this.direction = direction;
    }
}
