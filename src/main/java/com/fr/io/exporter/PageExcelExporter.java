/*
 * Exports a result workbook to xls by cutting each report's grid of pages into blocks that fit a
 * sheet's row and column limits, then writing each block as its own sheet. export sends any book
 * that holds a layer report to LargeDataPageExcelExporter; otherwise it defers to the parent
 * export. exportBook pages every report and counts pages across the whole book. It then walks each
 * report's pages in that report's page order to fill the break lists, and innerExport writes one
 * PageExcelExporterReport per block. A PageBlock carries the grid size and running counts from the
 * walk to innerExport.
 */
package com.fr.io.exporter;

import com.fr.cache.list.IntList;
import com.fr.io.core.ExporterUtils;
import com.fr.io.core.PageExcelExporterReport;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.LayerDataReport;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.stable.ExportConstants;
import com.fr.stable.FT;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.OutputStream;
import java.util.List;

/**
 * 导出xls时，分页导出。
 *
 */
public class PageExcelExporter extends ExcelExporter {

    public PageExcelExporter(List paperSettingList) {
        super(paperSettingList);
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook) throws Exception {
        // Defaults to not showing as HTML, so each report's page set is released once its sheets
        // are written.
        this.export(outputStream, resultWorkBook, false);
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook, boolean isShowAsHtml) throws Exception {
        if (resultWorkBook == null) {
            throw new Exception("Report can not be null!");
        }
        // One layer report anywhere sends the whole book to LargeDataPageExcelExporter, not just
        // that report, and the return stops the parent export from also running.
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            Report tableDataExportingReport = resultWorkBook.getReport(i);
            if (tableDataExportingReport instanceof LayerPagedReport || tableDataExportingReport instanceof LayerDataReport) {
                new LargeDataPageExcelExporter(paperSettingList, true).export(outputStream, resultWorkBook, isShowAsHtml);
                return;
            }
        }
        super.export(outputStream, resultWorkBook, isShowAsHtml);
    }

    @Override
    protected AppExporter getExporterFor2007(List<PaperSettingProvider> paperSettingList) throws ClassNotFoundException {
        return new PageExcel2007Exporter<>(paperSettingList);
    }

    /**
     * Adds every report to reportList, null ones included, then pages each non-null report. It
     * stores in pageSize[i] the number of pages that come before report i and returns the book's
     * total, so reports of 3 and 5 pages give pageSize {0, 3} and a total of 8. Report i uses
     * paper setting i, or null when the list is null or empty.
     */
    private int initPageCount(int reportCount, List<Report> reportList, ResultWorkBook resultWorkBook, PageSetProvider[] pages, int[] pageSize) {
        for (int i = 0; i < reportCount; i++) {
            reportList.add(resultWorkBook.getReport(i));
        }
        int pageCount = 0;
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            if (resultWorkBook.getReport(i) != null) {
                pages[i] = ((ResultReport) reportList.get(i)).generateReportPageSet(!(paperSettingList == null || paperSettingList.isEmpty()) ? (PaperSettingProvider) paperSettingList.get(i) : null).traverse4Export();
                pageSize[i] = pageCount;
                pageCount += pages[i].size();
            }
        }
        return pageCount;
    }

    @Override
    protected void exportBook(ResultWorkBook resultWorkBook, POIWorkbookAction poiWorkbookAction, List formulaCells, List<String> formulaTexts, List<Report> reportList, boolean isShowAsHtml) throws Exception {

        //所有pageProvider一起解析
        int count = resultWorkBook.getReportCount();
        PageSetProvider[] pages = new PageSetProvider[count];
        int[] pageSize = new int[count];
        //pageSize中每个Report第一页的上一个页面中包含report最后一个page的页码
        int totalPage = initPageCount(count, reportList, resultWorkBook, pages, pageSize);

        for (int t = 0; t < count; t++) {
            //每个report写入以上行列号生成sheet
            ECReport report = (ECReport) reportList.get(t);

            PageSetProvider headContext = pages[t];

            ClippedPageProvider headerPage = null;
            int maxX = 0;
            int maxY = 0;
            int oldColumnCount = 0;
            int oldRowCount = 0;

            // Break lists hold the 1-based page positions where a sheet block starts, so each list
            // begins with 1, and innerExport reads neighbouring entries as half-open ranges.
            IntList xBreakList = new IntList();
            xBreakList.add(1);

            IntList yBreakList = new IntList();
            yBreakList.add(1);

            // Page order 0 means top to bottom first and any other value means left to right
            // first. The walk must match that order because it infers the grid from the sequence
            // of page positions.
            int pageOrder = ReportUtils.getReportSettings(report).getPageOrder();

            PageBlock info = new PageBlock(maxX, maxY, oldColumnCount, oldRowCount);
            if (pageOrder == 0) {
                doTopToBottom(info, headContext, headerPage, yBreakList, xBreakList);
            } else {
                doLeftToRight(info, headContext, headerPage, yBreakList, xBreakList);
            }

            innerExport(pageSize, totalPage, t, info, xBreakList, yBreakList, resultWorkBook, headContext, report, poiWorkbookAction, formulaCells, pageOrder, formulaTexts);
            if (!isShowAsHtml) {
                headContext.release();
            }

        }


    }

    /**
     * Writes one sheet for each pair of column block and row block, so two column blocks and three
     * row blocks give six sheets. Every sheet of report t shares the same totalPageInterval, which
     * runs from the pages before this report to the book's total.
     */
    private void innerExport(int[] pageSize, int totalPage, int t, PageBlock info, IntList xBreakList, IntList yBreakList, ResultWorkBook resultWorkBook, PageSetProvider headContext, ECReport report, POIWorkbookAction poiWorkbookAction, List formulaCells, int pageOrder, List<String> formulaTexts) throws Exception {
        int maxX = info.maxX;
        int maxY = info.maxY;
        int oldColumnCount = info.columnCount;
        int oldRowCount = info.rowCount;
        FT totalPageInterval = new FT(pageSize[t], totalPage);

        int[] size = {maxX, maxY};
        for (int i = 0; i < xBreakList.size(); i++) {

            int columnStart = xBreakList.get(i);
            // The last block ends at maxX + 1 so that page column maxX is included; xBreakList [1,
            // 3] with maxX 4 gives the blocks [1, 3) and [3, 5).
            int columnEnd = i != (xBreakList.size() - 1) ? xBreakList.get(i + 1) : maxX + 1;
            FT columnInterval = new FT(columnStart, columnEnd);

            for (int j = 0; j < yBreakList.size(); j++) {
                int rowStart = yBreakList.get(j);
                int rowEnd = j != (yBreakList.size() - 1) ? yBreakList.get(j + 1) : maxY + 1;
                FT rowInterval = new FT(rowStart, rowEnd);

                PageExcelExporterReport pageReport = new PageExcelExporterReport(report, headContext, columnInterval, rowInterval, totalPageInterval, size, pageOrder);

                // Later blocks append their 1-based column block number and then their row block
                // number. For a report named S, column block 2 with row block 1 becomes S_2, and
                // the second of both becomes S_2_2.
                String reportName = resultWorkBook.getReportName(t) + (i == 0 ? "" : "_" + (i + 1)) + (j == 0 ? "" : "_" + (j + 1));
                innerExportReport(pageReport, resultWorkBook.getReportExportAttr(), reportName, (HSSFWorkbook) poiWorkbookAction.getWorkbook(), formulaCells, formulaTexts, t);

            }
        }
    }


    /**
     * With pages ordered left to right first, the first loop reads x positions until they stop
     * growing. That makes maxX the page column count, and column breaks fall where the summed
     * column counts exceed ExportConstants.MAX_COLS. The second loop then visits the first page of
     * each page row (indices 0, maxX, 2·maxX, ...) to place row breaks. Results leave through info
     * because the local ints are copies.
     */
    private void doLeftToRight(PageBlock info, PageSetProvider headContext, ClippedPageProvider headerPage, IntList yBreakList, IntList xBreakList) {
        int maxX = info.maxX;
        int maxY = info.maxY;
        int oldColumnCount = info.columnCount;
        int oldRowCount = info.rowCount;
        //行列的排布先从左到右然后从上到下
        for (int j = 0; j < headContext.size(); j++) {
            headerPage = ExporterUtils.support(headContext.getPage(j));
            if (maxX < (headerPage.getXY()[0] + 1)) {
                maxX = headerPage.getXY()[0] + 1;
                oldColumnCount += headerPage.getColumnCount();
                //如果字段数量大于最大值则重新编辑
                if (oldColumnCount > ExportConstants.MAX_COLS) {
                    // The overflowing page opens the new block, so its 1-based position becomes
                    // the break and its own column count starts the next total.
                    xBreakList.add(maxX);
                    oldColumnCount = headerPage.getColumnCount();
                }
            } else {
                break;
            }
        }
        // Assumes a full grid: 6 pages with maxX 3 give maxY 2, so the row loop visits pages 0 and
        // 3.
        maxY = headContext.size() / maxX;
        for (int k = 0; k < headContext.size(); k += maxX) {
            headerPage = ExporterUtils.support(headContext.getPage(k));
            oldRowCount += headerPage.getRowCount();
            if (oldRowCount > ExportConstants.MAX_ROWS) {
                yBreakList.add(headerPage.getXY()[1] + 1);
                oldRowCount = headerPage.getRowCount();
            }
        }
        info.setMaxX(maxX);
        info.setMaxY(maxY);
        info.setColumnCount(oldColumnCount);
        info.setRowCount(oldRowCount);
    }


    /**
     * Mirror of doLeftToRight for top-to-bottom order. The first loop follows the first page
     * column down to find maxY and places row breaks against ExportConstants.MAX_ROWS, and the
     * second loop visits the top page of each page column to place column breaks. If the third
     * page row is the first to push the row sum past the limit, yBreakList becomes [1, 3].
     */
    private void doTopToBottom(PageBlock info, PageSetProvider headContext, ClippedPageProvider headerPage, IntList yBreakList, IntList xBreakList) {
        int maxX = info.maxX;
        int maxY = info.maxY;
        int oldColumnCount = info.columnCount;
        int oldRowCount = info.rowCount;
        //行列的排布先从上到下然后从左到右
        for (int k = 0; k < headContext.size(); k++) {
            headerPage = ExporterUtils.support(headContext.getPage(k));
            if (maxY < (headerPage.getXY()[1] + 1)) {
                maxY = headerPage.getXY()[1] + 1;
                oldRowCount += headerPage.getRowCount();
                //如果行数大于最大值则重新分割
                if (oldRowCount > ExportConstants.MAX_ROWS) {
                    yBreakList.add(maxY);
                    oldRowCount = headerPage.getRowCount();
                }
            } else {
                break;
            }
        }
        maxX = headContext.size() / maxY;
        for (int j = 0; j < headContext.size(); j = j + maxY) {
            headerPage = ExporterUtils.support(headContext.getPage(j));
            oldColumnCount += headerPage.getColumnCount();
            //如果字段数量大于最大值则重新编辑
            if (oldColumnCount > ExportConstants.MAX_COLS) {
                xBreakList.add(headerPage.getXY()[0] + 1);
                oldColumnCount = headerPage.getColumnCount();
            }
        }

        info.setMaxX(maxX);
        info.setMaxY(maxY);
        info.setColumnCount(oldColumnCount);
        info.setRowCount(oldRowCount);
    }

    /**
     * Lets the walk methods hand back the page grid size and the leftover column and row counts of
     * the last block.
     */
    private static class PageBlock {
        protected int maxX = 0;
        protected int maxY = 0;
        protected int columnCount = 0;
        protected int rowCount = 0;

        public void setMaxX(int maxX) {
            this.maxX = maxX;
        }

        public void setMaxY(int maxY) {
            this.maxY = maxY;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }

        public PageBlock(int maxX, int maxY, int columnCount, int rowCount) {
            this.maxX = maxX;
            this.maxY = maxY;
            this.columnCount = columnCount;
            this.rowCount = rowCount;
        }
    }

}
