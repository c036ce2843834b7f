package com.fr.io.core;

import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportPageProvider;

/**
 * One printed page as a sheet: its piece of the report, its settings, header and footer.
 */
public class PageToSheetExcelExporterReport extends ExcelExporterReport {

    public PageToSheetExcelExporterReport(ReportPageProvider page) throws CloneNotSupportedException {
        setReportSettings(page.getReportSettings());
        setReportPageAttr(page.getReportPageAttr());
        setHeader(0, page.getHeader());
        setFooter(0, page.getFooter());
        // With no piece, the sheet keeps only the page's settings, header and footer.
        ClippedPageProvider piece = ExporterUtils.support(page);
        if (piece != null) {
            addPiece(piece, 0, 0);
        }
    }
}
