/*
 * Exports a result workbook to xls with one sheet per page, each named "Page" plus that page's
 * number across the whole book, and hands the 2007 format to PageToSheetExcel2007Exporter.
 * exportBook pages every non-null, non-layer report and records how many pages come before each
 * one. It then renumbers every page against that book-wide count and writes it as a
 * PageToSheetExcelExporterReport. Layer reports are logged and skipped but stay in reportList.
 */
package com.fr.io.exporter;

import com.fr.base.FRContext;
import com.fr.cache.list.IntList;
import com.fr.io.core.PageToSheetExcelExporterReport;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.LayerDataReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出xls时，将每页数据存放到sheet中。
 */
public class PageToSheetExcelExporter extends ExcelExporter {

    public PageToSheetExcelExporter(List<PaperSettingProvider> paperSettingList) {
        super(paperSettingList);
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook) throws Exception {
        // Defaults to not showing as HTML, so each page set is released once its pages are
        // written.
        this.export(outputStream, resultWorkBook, false);
    }

    @Override
    protected AppExporter getExporterFor2007(List<PaperSettingProvider> paperSettingList) throws ClassNotFoundException {
        return new PageToSheetExcel2007Exporter<>(paperSettingList);
    }

    @Override
    protected void exportBook(ResultWorkBook resultWorkBook, POIWorkbookAction poiWorkbookAction, List formulaCells, List<String> formulaTexts, List<Report> reportList, boolean isShowAsHtml) throws Exception {

        //分页数据等信息收集
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            reportList.add(resultWorkBook.getReport(i));
        }
        List<PageSetProvider> pages = new ArrayList(resultWorkBook.getReportCount());
        IntList pageSize = new IntList(resultWorkBook.getReportCount());
        //pageSize中每个Report第一页的上一个页面中包含report最后一个page的页码
        int totalPage = 0;
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            // Layer reports are not cut into one sheet per page here. They are logged with their
            // 1-based position and get no entry in pages or pageSize, so later indices count only
            // paged reports.
            if (resultWorkBook.getReport(i) instanceof LayerDataReport || resultWorkBook.getReport(i) instanceof LayerPagedReport) {
                FRContext.getLogger().error("Report index :" + (i + 1) + ", Layer Report can not export by PageToSheet");
                continue;
            }
            if (resultWorkBook.getReport(i) != null) {
                pages.add(((ResultReport) reportList.get(i)).generateReportPageSet(!(paperSettingList == null || paperSettingList.isEmpty()) ? (PaperSettingProvider) paperSettingList.get(i) : null).traverse4Export());
                // pageSize records the pages that come before this report: for reports of 4 and 2
                // pages it holds 0 and then 4, and totalPage ends at 6.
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
                // Shifts the page's own number by that offset, so page 2 of the second report
                // above becomes 6 and lands on sheet Page6.
                reportPageProvider.setCurrentPageNumber(reportPageProvider.getCurrentPageNumber() + pageSize.get(i));
                PageToSheetExcelExporterReport sheetExcelExporterReport = new PageToSheetExcelExporterReport(reportPageProvider);
                String reportName = "Page" + reportPageProvider.getCurrentPageNumber();
                innerExportReport(sheetExcelExporterReport, resultWorkBook.getReportExportAttr(), reportName, (HSSFWorkbook) poiWorkbookAction.getWorkbook(), formulaCells, formulaTexts, i);

            }
            if (!isShowAsHtml) {
                pageProviders.release();
            }

        }


    }

}
