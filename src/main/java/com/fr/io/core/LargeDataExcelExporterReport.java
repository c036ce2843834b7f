package com.fr.io.core;

import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.report.ResultECReport;
import com.fr.stable.FT;

/**
 * The pages of a large report from page ft.from on, laid across each row of pages (page order 1)
 * and one row of pages under another, as many rows as fit in maxRows rows (at least one). ft.to
 * becomes the first page left for the next sheet, or -1 when the pages are done.
 */
public class LargeDataExcelExporterReport extends ExcelExporterReport {

    public LargeDataExcelExporterReport(ResultECReport report, PageSetProvider pages, FT ft, boolean isPage, int maxRows)
            throws CloneNotSupportedException {
        copyPageAttributes(report);
        // Stays -1 when the pages run out or a page has no piece.
        ft.to = -1;
        int row = 0;
        int column = 0;
        int rowCount = 0;
        for (int i = ft.from; i < pages.size(); i++) {
            ReportPageProvider page = pages.getPage(i);
            ClippedPageProvider piece = page == null ? null : ExporterUtils.support(page);
            if (piece == null) {
                break;
            }
            // A piece at x 0 starts a new row of pages, under the tallest piece of the row before.
            if (piece.getXY()[0] == 0) {
                row += rowCount;
                column = 0;
                rowCount = 0;
                // The first row always goes in, even when taller than maxRows, so every sheet gets
                // at least one row.
                if (row > 0 && row + piece.getRowCount() > maxRows) {
                    ft.to = i;
                    break;
                }
            }
            addPiece(piece, column, row);
            column += piece.getColumnCount();
            rowCount = Math.max(rowCount, piece.getRowCount());
        }
    }
}
