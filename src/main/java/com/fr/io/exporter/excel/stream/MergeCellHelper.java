/*
 * Holds a cell that spans rows, fixed at construction, with the sheet rows and columns it covers,
 * both ends inclusive. MergeCellDynamicIterator reads firstRow and lastRow to queue each row below
 * the first as one still to fill.
 */
package com.fr.io.exporter.excel.stream;

import com.fr.report.cell.CellElement;

/**
 * A cell spanning rows: the sheet's rows and columns it covers (inclusive).
 */
public class MergeCellHelper {
    private CellHelper cellHelper;
    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol;

    public MergeCellHelper(CellHelper cellHelper, int firstRow, int lastRow, int firstCol, int lastCol) {
        this.cellHelper = cellHelper;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }

    /**
     * Reads through the wrapped CellHelper, so cellHelper must not be null.
     */
    public CellElement getCell() {
        return cellHelper.getCell();
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }
}
