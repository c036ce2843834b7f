package com.fr.web.output.html.chwriter;

import com.fr.report.cell.CellElement;
import com.fr.stable.ColumnRow;

/**
 * A cell as it is written into a table: the cell, the columns and rows it spans in that table
 * (fewer than its own where the table shows only part of it) and their size in pixels.
 */
public class HtmlWriteCellBox {

    private CellElement cell;
    private int columnSpan;
    private int rowSpan;
    private int width;
    private int height;

    public HtmlWriteCellBox(CellElement cell, int columnSpan, int rowSpan, int width, int height) {
        this.cell = cell;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.width = width;
        this.height = height;
    }

    public CellElement getCell() {
        return cell;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The places of the table the cell covers, row by row. */
    public ColumnRow[] getHtmlID() {
        // One place per column and row spanned, row by row: for a cell at column 2, row 5 spanning
        // 3 columns, entry 4 is column 2 + 4 % 3 = 3, row 5 + 4 / 3 = 6. A span of 0 gives an
        // empty array.
        ColumnRow[] ids = new ColumnRow[columnSpan * rowSpan];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ColumnRow.valueOf(cell.getColumn() + i % columnSpan, cell.getRow() + i / columnSpan);
        }
        return ids;
    }
}
