/*
 * Exports a result workbook to a streamed xlsx workbook with one sheet per page, each named "Page"
 * plus that page's number across the whole book. exportBook first pages every non-null, non-layer
 * report and records how many pages come before each one. It then renumbers each page against that
 * book-wide count and writes it through innerExportReport. Layer reports are logged and left out
 * of the sheets, though they still appear in reportList.
 */
package com.fr.io.exporter;

import com.fr.base.FRContext;
import com.fr.cache.list.IntList;
import com.fr.io.core.PageToSheetExcelExporterReport;
import com.fr.io.exporter.excel.stream.StreamExcel2007Exporter;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.LayerDataReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出2007版xlsx时，将每页数据存放到sheet中。
 * */
public class PageToSheetExcel2007Exporter<T> extends StreamExcel2007Exporter<T> {
    public PageToSheetExcel2007Exporter(List paperSettingList) {
        super(paperSettingList);
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook) throws Exception {
        // Defaults to not showing as HTML, so each page set is released after its pages are
        // written.
        this.export(outputStream, resultWorkBook, false);
    }

    @Override
    protected void exportBook(ResultWorkBook resultWorkBook, POIWorkbookAction poiWorkbookAction, List formulaCells, List<String> formulaTexts, List<Report> reportList, boolean isShowAsHtml) throws Exception {
        //分页数据等信息收集
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            reportList.add(resultWorkBook.getReport(i));
        }
        // pages and pageSize get entries only for reports that were paged, so index i in the write
        // loop counts paged reports, not workbook positions.
        List<PageSetProvider> pages = new ArrayList(resultWorkBook.getReportCount());
        IntList pageSize = new IntList(resultWorkBook.getReportCount());
        //pageSize中每个Report第一页的上一个页面中包含report最后一个page的页码
        int totalPage = 0;
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            if (resultWorkBook.getReport(i) instanceof LayerDataReport || resultWorkBook.getReport(i) instanceof LayerPagedReport) {
                FRContext.getLogger().error("Report index :" + (i + 1) + ", Layer Report can not export by this way");
                continue;
            }
            if (resultWorkBook.getReport(i) != null) {
                pages.add(((ResultReport) reportList.get(i)).generateReportPageSet(!(paperSettingList == null || paperSettingList.isEmpty()) ? (PaperSettingProvider) paperSettingList.get(i) : null).traverse4Export());
                pageSize.add(totalPage);
                totalPage += pages.get(pages.size() - 1).size();
            }
        }

        //写入
        for (int i = 0; i < pages.size(); i++) {
            PageSetProvider pageProviders = pages.get(i);
            for (int j = 0; j < pageProviders.size(); j++) {
                ReportPageProvider reportPageProvider = pageProviders.getPage(j);
                reportPageProvider.setTotalPages(totalPage);
                // Adds the pages of earlier reports to the page's own number, and every page gets
                // the book's total as its page count. If the first paged report has 3 pages, page
                // 1 of the second becomes 4 and is written to sheet Page4.
                reportPageProvider.setCurrentPageNumber(reportPageProvider.getCurrentPageNumber() + pageSize.get(i));
                PageToSheetExcelExporterReport sheetExcelExporterReport = new PageToSheetExcelExporterReport(reportPageProvider);
                String reportName = "Page" + reportPageProvider.getCurrentPageNumber();
                SXSSFWorkbook workbook = (SXSSFWorkbook) poiWorkbookAction.getWorkbook();
                innerExportReport(sheetExcelExporterReport, resultWorkBook.getReportExportAttr(), reportName, workbook, formulaCells, formulaTexts, i);
            }
            if (!isShowAsHtml) {
                pageProviders.release();
            }
        }

    }
}
