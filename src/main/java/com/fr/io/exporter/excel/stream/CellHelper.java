package com.fr.io.exporter.excel.stream;

import com.fr.report.cell.CellElement;

/**
 * A cell of the report with its place in the sheet.
 */
public class CellHelper {
    private CellElement cell;
    private CellPosition realPosition;

    /**
     * realPosition, not the cell's own column and row, says where the cell goes in the sheet.
     */
    public CellHelper(CellElement cell, CellPosition realPosition) {
        this.cell = cell;
        this.realPosition = realPosition;
    }

    public CellElement getCell() {
        return cell;
    }

    public CellPosition getRealPosition() {
        return realPosition;
    }
}
