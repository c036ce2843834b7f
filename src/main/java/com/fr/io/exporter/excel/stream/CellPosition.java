package com.fr.io.exporter.excel.stream;

/**
 * Where a cell lands in the sheet once hidden rows and columns are left out.
 */
public class CellPosition {
    private int column;
    private int columnSpan;
    private int row;
    private int rowSpan;

    /**
     * These are sheet indexes after hidden rows and columns are left out; the spans count the
     * sheet columns and rows the cell covers.
     */
    public CellPosition(int column, int columnSpan, int row, int rowSpan) {
        this.column = column;
        this.columnSpan = columnSpan;
        this.row = row;
        this.rowSpan = rowSpan;
    }

    public int getColumn() {
        return column;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public int getRow() {
        return row;
    }

    public int getRowSpan() {
        return rowSpan;
    }
}
