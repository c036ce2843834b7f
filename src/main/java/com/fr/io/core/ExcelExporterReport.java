package com.fr.io.core;

import com.fr.page.ClippedPageProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.stable.unit.FU;

import java.util.Iterator;

/**
 * One block of a result report that fits an Excel sheet: the columns from column and the rows
 * from row, moved to (0, 0), with the report's page settings, headers and footers. Cells starting
 * in the block are cut at its edges; floating elements go with the first block.
 */
public class ExcelExporterReport extends PageRWorkSheet {

    /**
     * Header and footer kinds are numbered 0 to 4; all five are copied.
     */
    private static final int PAGE_TYPES = 5;

    protected ExcelExporterReport() {
    }

    public ExcelExporterReport(ResultECReport report, int column, int row, int columnCount, int rowCount) {
        copyPageAttributes(report);
        // sizes past the cells too, where floating elements may lie
        for (int i = 0; i < Math.max(columnCount, report.getColumnWidthList_DEC().size() - column); i++) {
            // E.g. a block from column 3 of a report with 10 widths and columnCount 4 copies 7
            // widths, columns 3 to 9.
            setColumnWidth(i, report.getColumnWidth(column + i));
        }
        for (int i = 0; i < Math.max(rowCount, report.getRowHeightList_DEC().size() - row); i++) {
            setRowHeight(i, report.getRowHeight(row + i));
        }
        Iterator cells = report.intersect(column, row, columnCount, rowCount);
        while (cells.hasNext()) {
            CellElement cell = (CellElement) cells.next();
            // The cell's place inside the block.
            int c = cell.getColumn() - column, r = cell.getRow() - row;
            // Cells starting left of or above the block are left out, not cut.
            if (c >= 0 && r >= 0) {
                // Spans are cut at the block's edge: a 5-row cell at block row 8 of 10 keeps 2
                // rows.
                addCellElement(cell.deriveCellElement(c, r, Math.min(cell.getColumnSpan(), columnCount - c),
                        Math.min(cell.getRowSpan(), rowCount - r)));
            }
        }
        // Floating elements go only into the first block, so each appears once across the sheets,
        // at its own place.
        if (column == 0 && row == 0) {
            Iterator floats = report.floatIterator();
            while (floats.hasNext()) {
                addFloatElement((FloatElement) floats.next());
            }
        }
    }

    /**
     * Takes the report's settings, page attributes, headers and footers.
     */
    protected void copyPageAttributes(Report report) {
        setReportSettings(report.getReportSettings());
        setReportPageAttr(report.getReportPageAttr());
        for (int type = 0; type < PAGE_TYPES; type++) {
            setHeader(type, report.getHeader(type));
            setFooter(type, report.getFooter(type));
        }
    }

    /**
     * Lays a page's piece of a report from (column, row): its column widths, row heights, cells
     * and floating elements.
     */
    protected void addPiece(ClippedPageProvider piece, int column, int row) throws CloneNotSupportedException {
        // The piece must also be a CellElementCaseGetter, or this cast throws ClassCastException.
        CellElementCaseGetter sizes = (CellElementCaseGetter) piece;
        for (int i = 0; i < piece.getColumnCount(); i++) {
            setColumnWidth(column + i, sizes.getColumnWidth(i));
        }
        for (int i = 0; i < piece.getRowCount(); i++) {
            setRowHeight(row + i, sizes.getRowHeight(i));
        }
        Iterator cells = piece.cellIterator();
        while (cells.hasNext()) {
            CellElement cell = (CellElement) cells.next();
            addCellElement(cell.deriveCellElement(column + cell.getColumn(), row + cell.getRow(), cell.getColumnSpan(), cell.getRowSpan()));
        }
        // Widths and heights are set above first, so these sums cover the columns and rows before
        // the piece, including this sheet's earlier pieces.
        FU left = FU.getInstance(getColumnWidthList_DEC().getRangeValue(0, column).toFU());
        FU top = FU.getInstance(getRowHeightList_DEC().getRangeValue(0, row).toFU());
        Iterator floats = piece.floatIterator();
        while (floats.hasNext()) {
            // Cloned so that moving it leaves the page's own element where it was.
            FloatElement floatElement = (FloatElement) ((FloatElement) floats.next()).clone();
            // Sheet offset = width before the piece plus the element's distance inside the page.
            floatElement.setLeftDistance(FU.getInstance(left.toFU() + floatElement.getLeftDistance_inClippedPage().toFU()));
            floatElement.setTopDistance(FU.getInstance(top.toFU() + floatElement.getTopDistance_inClippedPage().toFU()));
            addFloatElement(floatElement);
        }
    }
}
