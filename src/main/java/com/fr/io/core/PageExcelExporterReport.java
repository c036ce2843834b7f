package com.fr.io.core;

import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.report.report.ECReport;
import com.fr.stable.FT;

/**
 * The pages of a report stitched into one sheet as they lie in the page grid: the page columns
 * of columnInterval by the page rows of rowInterval (numbered from 1, end exclusive). size holds
 * the grid's page columns and page rows; with page order 0 the pages run down each page column
 * first, else across each page row.
 */
public class PageExcelExporterReport extends ExcelExporterReport {

    public PageExcelExporterReport(ECReport report, PageSetProvider set, FT columnInterval, FT rowInterval,
                                   FT totalPageInterval, int[] size, int pageOrder) throws CloneNotSupportedException {
        // The page attributes are copied first; only the pieces are placed in the loops below.
        copyPageAttributes(report);
        int column = 0;
        // from and to count from 1 with to exclusive, hence the shift: from 2 and to 4 walk grid
        // columns 1 and 2.
        for (int x = columnInterval.from - 1; x < columnInterval.to - 1; x++) {
            int row = 0;
            int columnCount = 0;
            for (int y = rowInterval.from - 1; y < rowInterval.to - 1; y++) {
                // With size {3, 2} (3 page columns, 2 page rows) and x 1, y 1: order 0 gives 1*2+1
                // = 3, any other order gives 1*3+1 = 4.
                int index = pageOrder == 0 ? x * size[1] + y : y * size[0] + x;
                // An index past the page set, or a page with no piece, leaves no gap: the next
                // piece takes this row.
                ClippedPageProvider piece = index < set.size() ? ExporterUtils.support(set.getPage(index)) : null;
                if (piece != null) {
                    addPiece(piece, column, row);
                    row += piece.getRowCount();
                    columnCount = Math.max(columnCount, piece.getColumnCount());
                }
            }
            // The next page column starts right of the widest piece in this one.
            column += columnCount;
        }
    }
}
