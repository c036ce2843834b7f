/*
 * Exports a result workbook to xlsx through the streaming Excel 2007 exporter, and splits a report
 * into several sheets when its pages together would exceed the xlsx row or column limit. A
 * workbook that holds any layer-paged report is handed whole to LargeDataPageExcelExporter
 * instead. Otherwise, exportBook first builds every report's page set so that each report knows
 * its offset among all pages. It then measures each page grid along the report's page order and
 * cuts the grid into ranges of whole page columns and page rows, each written as its own sheet by
 * innerExportReport.
 */
package com.fr.io.exporter;

import com.fr.cache.list.IntList;
import com.fr.io.core.ExporterUtils;
import com.fr.io.core.PageExcelExporterReport;
import com.fr.io.exporter.excel.stream.StreamExcel2007Exporter;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.LayerPagedCellReport;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.stable.ExportConstants;
import com.fr.stable.FT;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 分页导出excel 2007(xlsx)
 */
public class PageExcel2007Exporter<T> extends StreamExcel2007Exporter<T> {
    /**
     * Keeps the paper settings list; when it is not empty, entry i is used for report i.
     */
    public PageExcel2007Exporter(List paperSettingList) {
        super(paperSettingList);
    }


    @Override
    public void export(OutputStream out, ResultWorkBook wbs) throws Exception {
        // Defaults to not releasing providers.
        export(out, wbs, false);
    }

    @Override
    public void export(OutputStream out, ResultWorkBook wbs, boolean isReleaseProvider) throws Exception {
        // A null workbook is refused before any output is written.
        if (wbs == null) {
            throw new Exception("Report can not be null!");
        }
        // A single layer-paged report is enough to route the whole workbook to the large-data
        // exporter, and this class then writes nothing itself.
        for (int i = 0; i < wbs.getReportCount(); i++) {
            if (wbs.getReport(i) instanceof LayerPagedReport || wbs.getReport(i) instanceof LayerPagedCellReport) {
                LargeDataPageExcelExporter exporter = new LargeDataPageExcelExporter(paperSettingList, true);
                exporter.export(out, wbs, isReleaseProvider);
                return;
            }
        }
        super.export(out, wbs, isReleaseProvider);
    }

    /**
     * 数据报表分页导出到excel2007
     */
    @Override
    protected void exportBook(ResultWorkBook wbs, POIWorkbookAction swb, List formulaCells, List<String> formulaTexts,
                              List<Report> srcReports, boolean isReleaseProvider) throws Exception {

        // srcReports gets every report in workbook order, so its indexes match the workbook's.
        for (int j = 0; j < wbs.getReportCount(); j++) {
            srcReports.add(wbs.getReport(j));
        }

        PageSetProvider[] sets = new PageSetProvider[wbs.getReportCount()];
        int[] offsets = new int[wbs.getReportCount()];

        // offsets[i] is the page count of all earlier reports, and totalSize ends as the page
        // count of the whole workbook; for example, reports with 3 and 5 pages give offsets 0 and
        // 3 and a total of 8.
        int totalSize = 0;
        for (int i = 0; i < wbs.getReportCount(); i++) {
            if (wbs.getReport(i) == null){
                continue;
            }
            sets[i] = ((ResultReport) srcReports.get(i)).generateReportPageSet(paperSettingList == null || paperSettingList.isEmpty() ? null : (PaperSettingProvider) paperSettingList.get(i)).traverse4Export();
            offsets[i] = totalSize;
            totalSize += sets[i].size();
        }

        for (int i = 0; i < wbs.getReportCount(); i++) {
            ECReport report = (ECReport) srcReports.get(i);
            PageSetProvider set = sets[i];

            ClippedPageProvider lastPage = null;

            int columnPage = 0;
            int rowPage = 0;
            int columnNum = 0;
            int rowNum = 0;

            // These lists hold the 1-based page column and page row where each sheet begins, so
            // the first sheet starts at 1.
            IntList columns = new IntList();
            columns.add(1);
            IntList rows = new IntList();
            rows.add(1);

            int page_order = ReportUtils.getReportSettings(report).getPageOrder();

            // In this order the pages of one page column come first, so the scan stops at the
            // first page whose row index does not grow. rowPage then counts the page rows. Each
            // time the accumulated cell rows pass ExportConstants.MAX_ROWS_2007, a new sheet
            // starts at that page row, and the count restarts from that page's rows.
            if (page_order == 0) {// 列优先
                for (int j = 0; j < set.size(); j++) {
                    ClippedPageProvider page = ExporterUtils.support(set.getPage(j));
                    if (rowPage >= page.getXY()[1] + 1) {
                        break;
                    }
                    rowPage = page.getXY()[1] + 1;
                    rowNum += page.getRowCount();
                    if (rowNum > ExportConstants.MAX_ROWS_2007) {
                        rows.add(rowPage);
                        rowNum = page.getRowCount();
                    }
                }
                // For example, 6 pages in 3 page rows give 2 page columns, and stepping by rowPage
                // then visits the top page of each page column.
                columnPage = set.size() / rowPage;

                for (int j = 0; j < set.size(); j += rowPage) {
                    ClippedPageProvider page = ExporterUtils.support(set.getPage(j));
                    columnNum += page.getColumnCount();
                    if (columnNum > ExportConstants.MAX_COLS_2007) {
                        columns.add(page.getXY()[0] + 1);
                        columnNum = page.getColumnCount();
                    }
                }
            } else {// 行优先
                // The same scan with rows and columns swapped: the first page row gives the number
                // of page columns and the column splits, and stepping by columnPage then visits
                // the first page of each page row.
                for (int j = 0; j < set.size(); j++) {
                    ClippedPageProvider page = ExporterUtils.support(set.getPage(j));
                    if (columnPage >= page.getXY()[0] + 1) {
                        break;
                    }
                    columnPage = page.getXY()[0] + 1;
                    columnNum += page.getColumnCount();
                    if (columnNum > ExportConstants.MAX_COLS_2007) {
                        columns.add(columnPage);
                        columnNum = page.getColumnCount();
                    }
                }
                rowPage = set.size() / columnPage;

                for (int j = 0; j < set.size(); j += columnPage) {
                    ClippedPageProvider page = ExporterUtils.support(set.getPage(j));
                    rowNum += page.getRowCount();
                    if (rowNum > ExportConstants.MAX_ROWS_2007) {
                        rows.add(page.getXY()[1] + 1);
                        rowNum = page.getRowCount();
                    }
                }
            }

            // range places this report among all the workbook's pages, and xy is its page grid
            // size; both are passed to every sheet.
            FT range = new FT(offsets[i], totalSize);
            int[] xy = new int[]{columnPage, rowPage};
            for (int k = 0; k < columns.size(); k++) {
                // Each sheet's range is given as its own split and the next split, or the last
                // page column or row plus one; for example, column splits 1 and 3 with 4 page
                // columns give 1 to 3 and 3 to 5.
                FT colRange = new FT(columns.get(k), k == columns.size() - 1 ? columnPage + 1 : columns.get(k + 1));
                for (int l = 0; l < rows.size(); l++) {
                    FT rowRange = new FT(rows.get(l), l == rows.size() - 1 ? rowPage + 1 : rows.get(l + 1));
                    PageExcelExporterReport pageExcelExporterReport = new PageExcelExporterReport(report, set, colRange, rowRange, range, xy, page_order);
                    // Names add _n for the second and later column and row chunks, so a report
                    // named R split into two column chunks gives the sheets R and R_2.
                    innerExportReport(pageExcelExporterReport, wbs.getReportExportAttr(),
                            wbs.getReportName(i) + (k == 0 ? "" : "_" + (k + 1)) + (l == 0 ? "" : "_" + (l + 1)),
                            (SXSSFWorkbook) swb.getWorkbook(), formulaCells, formulaTexts, i);

                }
            }

            // The page set is released here only when isReleaseProvider is false.
            if (!isReleaseProvider) {
                set.release();
            }
        }
    }
}
