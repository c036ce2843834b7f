/*
 * Exports a workbook as a zip of legacy-format .xls files. Each report is written into a fresh
 * temporary folder as one or more numbered files, the folder is compressed into the output stream,
 * and the folder is then deleted. export2temp splits a report into files by walking an FT row
 * window, and each window becomes a LargeDataExcelExporterReport capped at
 * ExportConstants.MAX_ROWS and written with exportFor2003. exportBook collects every sub-report
 * first and then writes each one into the shared HSSF workbook by index.
 */
package com.fr.io.exporter;

import com.fr.base.FRContext;
import com.fr.file.CacheManager;
import com.fr.general.IOUtils;
import com.fr.general.Inter;
import com.fr.io.attr.ReportExportAttr;
import com.fr.io.core.LargeDataExcelExporterReport;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.PageWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.core.layer.paging.PageSetBuilder;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.ExportConstants;
import com.fr.stable.FT;
import com.fr.stable.StableUtils;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.tools.zip.ZipOutputStream;

public class LargeDataPageExcelExporter extends ExcelExporter {
    protected boolean isPage = false;
    private static int KILO = 1000;

    public LargeDataPageExcelExporter(List paperSettingList, boolean isPage) {
        super(paperSettingList);
        this.isPage = isPage;
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook wbResult) throws Exception {
        // Delegates to the three-argument overload, passing false.
        export(outputStream, wbResult, false);
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook wbResult, boolean isCachePage, int[] printSetFlag) throws Exception {
        // The temp folder name combines the current time with a random number from 0 to 999.
        final File ebCacheFolder = new File(CacheManager.getProviderInstance().getCacheDirectory(), "excel-temp");
        File tempFolder = new File(ebCacheFolder, "TEMP_" + System.currentTimeMillis() + "_" + (int) (Math.random() * LargeDataPageExcelExporter.KILO));
        // If that name already exists, a new time, a new random number and the attempt counter are
        // tried until the name is unused.
        for (int i = 0; tempFolder.exists(); i++) {
            tempFolder = new File(ebCacheFolder, "TEMP_" + System.currentTimeMillis() + "_" + (int) (Math.random() * LargeDataPageExcelExporter.KILO) + i);
        }
        StableUtils.mkdirs(tempFolder);
        // Deleted on JVM exit as a fallback. The finally block below normally deletes it first.
        tempFolder.deleteOnExit();

        ZipOutputStream zipStream = new ZipOutputStream(outputStream);
        // Entry names in the archive are encoded as GBK.
        zipStream.setEncoding("GBK");
        try {
            for (int i = 0, size = wbResult.getReportCount(); i < size; i++) {
            	ResultECReport reportResult = (ResultECReport) wbResult.getResultReport(i);

                if (reportResult != null) {
                	// Settings are created when missing, because setPageOrder would otherwise be
                	// called on null.
                	if(reportResult.getReportSettings() == null){
                		reportResult.setReportSettings(new ReportSettings());
                	}
                	reportResult.getReportSettings().setPageOrder(1);
                    String reportName = wbResult.getReportName(i);
                    // When there is no paper setting list, a null paper setting is passed.
                    export2temp(tempFolder, reportName, reportResult,
                    		paperSettingList == null ? null : (PaperSettingProvider) paperSettingList.get(i),
                            isCachePage, wbResult.getReportExportAttr());
                }
            }
            FRContext.getLogger().info("start compress files");
            // Every file in the temp folder is added, so all reports end up in one archive.
            IOUtils.zip(zipStream, tempFolder, null);
            zipStream.closeEntry();
            zipStream.close();
            FRContext.getLogger().info("complete compress files");
        } finally {
            // Runs even when an export fails, so no temp folder is left behind.
            StableUtils.deleteFile(tempFolder);
        }
    }

    @Override
    protected boolean checkExcelExportVersion() {
        return false;
    }

    protected void export2temp(File tempFolder, String reportName, ResultECReport reportResult,
                               PaperSettingProvider ps, boolean isCachePage, ReportExportAttr reportExportAttr) throws Exception {
        // A report without a name or a result produces no files.
        if (reportName == null || reportResult == null) {
            return;
        }

        PageSetProvider pageSet = reportResult.generateReportPageSet(ps);
        PageSetProvider pages;
        // Traversable page sets are walked with the isPage flag. Any other page set uses
        // traverse4Export.
        if (pageSet instanceof PageSetBuilder.TraversablePageSet) {
        	pages = ((PageSetBuilder.TraversablePageSet) pageSet).traversePages( isPage);
        } else {
        	pages = pageSet.traverse4Export();
        }
        try {
            // Chunk files are numbered from 1, for example Sales_1.xls and Sales_2.xls.
            int file_i = 1;
            FRContext.getLogger().info("\"" + reportName + "\"" + Inter.getLocText("FR-Engine_Prepare_Export"));
            PageWorkBook workBook;
            // Each pass begins its window where the previous one ended. Nothing in this method
            // changes ft.to, so the loop ends only when the report built from ft, or its export,
            // sets ft.to to -1.
            FT ft = new FT(0, 0);
            for (; ft.to != -1; file_i++) {
                ft.from = ft.to;
                FileOutputStream out = new FileOutputStream(
                		tempFolder.getAbsolutePath() + File.separator + reportName + "_" + file_i + ".xls");
                workBook = new PageRWorkBook();
                ((PageRWorkBook) workBook).setReportExportAttr(reportExportAttr);
                try {
                    // Each file holds at most ExportConstants.MAX_ROWS rows of the traversed
                    // pages.
                    workBook.addReport(reportName, new LargeDataExcelExporterReport(reportResult, pages, ft, isPage, ExportConstants.MAX_ROWS));
                    exportFor2003(out, workBook, false);
                    FRContext.getLogger().info("\"" + reportName + "_" + file_i + ".xls\"" + Inter.getLocText("FR-Engine_Finish_Export"));
                } finally {
                    // The chunk file is closed even when writing it fails.
                    out.close();
                }
            }
        } finally {
            // Pages are kept only when caching was requested and the set reports itself cached.
            // Otherwise they are released.
            if (!isCachePage || !pages.isPageCached()) {
                pages.release();
            }
        }

        FRContext.getLogger().info("\"" + reportName + Inter.getLocText("FR-Engine_Finish_Export"));
    }

    @Override
    protected void exportBook(ResultWorkBook wbResult, POIWorkbookAction workbookAction, List formulaCells, List<String> formulaTexts, List<Report> subReportList, boolean isCachePage) throws Exception {
    	
        // All sub-reports are gathered before any is written, so subReportList matches the
        // workbook's report indexes in the loop below.
        for (int i = 0; i < wbResult.getReportCount(); i++) {
            Object subReport = wbResult.getReport(i);
            subReportList.add((Report) subReport);
        }

        for (int i = 0; i < wbResult.getReportCount(); i++) {
            // The workbook is cast to HSSFWorkbook, so the action must wrap a legacy-format
            // workbook.
            Report subReport = subReportList.get(i);
            innerExportReport(subReport, wbResult.getReportExportAttr(), wbResult.getReportName(i),
            		(HSSFWorkbook)workbookAction.getWorkbook(), formulaCells, formulaTexts, i);
        }
    }
}
