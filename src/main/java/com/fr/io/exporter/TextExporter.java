/*
 * Writes a result workbook as tab-separated plain text to one output stream, one report after
 * another. Each report is first unwrapped from any PackedReport layers. Layer reports are paged
 * and written page by page, with four blank lines after each page, while other reports are written
 * straight from their cell iterator by writeCells.
 */
package com.fr.io.exporter;

import com.fr.base.Style;
import com.fr.io.core.ExporterUtils;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.LayerDataReport;
import com.fr.report.core.PackedReport;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.ResultECReport;
import com.fr.stable.monitor.MemoryHelper;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * 导出txt
 *
 */
public class TextExporter extends AbstractAppExporter {

    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook) throws Exception {

        if (resultWorkBook == null) {
            throw new Exception("Report can not be null!");
        }
        List<PaperSettingProvider> paperSettingList = ReportUtils.getPaperSettingListFromWorkBook(resultWorkBook);
        for (int i = 0; i < resultWorkBook.getReportCount(); i++) {
            ResultECReport report = (ResultECReport) resultWorkBook.getResultReport(i);
            // Loops because a packee may itself be a PackedReport.
            while (report instanceof PackedReport) {
                report = (ResultECReport) ((PackedReport) report).getPackee();
            }
            export(outputStream, report, paperSettingList.get(i));
        }
    }

    private void export(OutputStream outputStream, ResultECReport report, PaperSettingProvider paperSetting) throws Exception {
        if (report == null) {
            throw new Exception("Report can not be null!");
        }
        // Layer reports go through the page path and their page set is released afterwards. The
        // stream is never closed here and each writer is only flushed, so later reports append to
        // the same stream.
        if (report instanceof LayerPagedReport || report instanceof LayerDataReport) {
            PageSetProvider pages = report.generateReportPageSet(paperSetting).traverse4Export();
            export(outputStream, pages);
            pages.release();
            return;
        }
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream));
        writeCells(writer, report.cellIterator());
        writer.flush();
    }

    /**
     * Builds one line per row, with cells separated by tabs and one extra tab for each skipped
     * column, and expects cells row by row with columns ascending. For cells (0,0)=a, (0,2)=b and
     * (1,1)=c, the lines are a, two tabs, b, and then a tab and c. Rows with no cells produce no
     * line, and an empty iterator still prints one empty line.
     */
    private void writeCells(PrintWriter writer, Iterator itr) {

        StringBuffer sb = new StringBuffer();
        int lastColumn = 0;//当前行上一次写入的单元格列索引
        int lastRow = 0;//当前行的行索引
        long count = 0;
        Object lastValue = null;
        while (itr.hasNext()) {
            // Consults the memory alarm processor on the first cell and then on every 65536th cell
            // after it.
            if (((count++) & 0xFFFF) == 0) {
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
            }

            CellElement ce = (CellElement) itr.next();
            Object value = ce.getValue();
            // A null value is written as a single space, formatted like any other value.
            if (value == null) {
                value = " ";
            }
            String v = Style.valueToText(value, ce.getStyle().getFormat());
            int currentColumn = ce.getColumn();
            int currentRow = ce.getRow();
            if (currentRow > lastRow) {//换行了
                if (sb != null) {
                    writer.println(sb.toString());
                }
                lastColumn = 0;//重置为第一列
                lastRow = currentRow;
                sb = new StringBuffer();
                for (int i = 0; i < currentColumn; i++) {
                    sb.append('\t');
                }
                sb.append(v);
                lastColumn = currentColumn;
            } else {
                for (int i = lastColumn; i < currentColumn; i++) {
                    sb.append('\t');
                }
                sb.append(v);
                lastColumn = currentColumn;
            }
        }
        if (sb != null) {
            writer.println(sb.toString());
        }
    }

    @Override
    public void export(OutputStream outputStream, PageSetProvider pages) throws Exception {

        if (pages == null) {
            throw new Exception("Error! pages is null");
        }
        for (int i = 0; i < pages.size(); i++) {
            // Stops at the first page for which ExporterUtils.support gives null. Each page gets
            // its own writer, which is flushed but never closed, so the stream stays open for
            // later output.
            ClippedPageProvider header = ExporterUtils.support(pages.getPage(i));
            if (header == null) {
                break;
            }
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream));
            if (header != null) {
                writeCells(writer, header.cellIterator());
                writer.println();
                writer.println();
                writer.println();
                writer.println();
            }
            writer.flush();
        }

    }
}
