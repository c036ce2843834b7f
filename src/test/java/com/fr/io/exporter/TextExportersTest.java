package com.fr.io.exporter;

import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.PageReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class TextExportersTest {

    /** Row 0: a at A, c at C; row 1: x, "y" at D. Executed through the page actor. */
    static ResultWorkBook book() {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "a"));
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, "c"));
        sheet.addCellElement(new DefaultTemplateCellElement(3, 1, "x, \"y\""));
        PageRWorkBook book = new PageRWorkBook();
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        return book;
    }

    @Test
    public void csvPadsEveryLineToTheColumnCount() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CSVExporter().export(out, book());
        // an empty field between a and c; a value holding a comma is quoted, its quotes doubled
        assertEquals("a,,c," + System.lineSeparator() + ",,,\"x, \"\"y\"\"\"" + System.lineSeparator(), out.toString("UTF-8"));
    }

    @Test
    public void csvAndTextExportThePages() throws Exception {
        ResultWorkBook book = book();
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        new CSVExporter().export(csv, book.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(book)).traverse4Export());
        assertEquals("a,,c," + System.lineSeparator() + ",,,\"x, \"\"y\"\"\"" + System.lineSeparator(), csv.toString("UTF-8"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new TextExporter().export(text, book.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(book)).traverse4Export());
        String n = System.lineSeparator();
        assertEquals("a\t\tc" + n + "\t\t\tx, \"y\"" + n + n + n + n, text.toString());
    }

    @Test
    public void textTabsCellsOfTheBook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TextExporter().export(out, book());
        assertEquals("a\t\tc" + System.lineSeparator() + "\t\t\tx, \"y\"", out.toString());
    }
}
