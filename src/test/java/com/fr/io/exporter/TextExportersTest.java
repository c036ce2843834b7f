/*
 * Builds the fixture books shared by the exporter tests in this package and checks CSVExporter and
 * TextExporter output as exact strings. book() builds a small sheet in code. template() parses
 * workbook XML and executes it through the page actor. orders() calls template() for a two-sheet
 * book with a merged cell and a floating element. Expected lines end with System.lineSeparator().
 * CSV output is decoded as UTF-8, while text output is decoded with the platform charset.
 */
package com.fr.io.exporter;

import com.fr.main.impl.WorkBook;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.PageReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
        // The "page" actor produces the paged result report that PageRWorkBook stores.
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        return book;
    }

    /** The template read from the XML, executed through the page actor. */
    static ResultWorkBook template(String xml) throws Exception {
        WorkBook book = new WorkBook();
        // readStream takes bytes, so the XML is encoded as UTF-8 before parsing.
        book.readStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return book.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
    }

    /**
     * Sheet Orders: A1:A2 "Orders" in bold black, A3 "Total" in a font of no colour, C3 38 and a
     * floating text right of them; sheet Notes: "Note" at A1, "Owner" at B2.
     */
    static ResultWorkBook orders() throws Exception {
        // In Orders, rs="2" merges A1:A2, so exporters should write "Orders" once. The Total
        // cell's FRFont has no foreground attribute, which covers the no-colour case. The float
        // named Stamp holds the string "Checked".
        return template("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"Orders\"><CellElementList>"
                + "<C c=\"0\" r=\"0\" rs=\"2\"><O>Orders</O><Style><FRFont name=\"SansSerif\" style=\"1\" size=\"12.0\" foreground=\"-16777216\"/></Style></C>"
                + "<C c=\"0\" r=\"2\"><O>Total</O><Style><FRFont name=\"SansSerif\" style=\"1\" size=\"12.0\"/></Style></C>"
                + "<C c=\"2\" r=\"2\"><O>38</O></C></CellElementList><FloatElementList><FloatElement><FloatElementName name=\"Stamp\"/>"
                + "<Location leftDistance=\"12192000\" topDistance=\"381000\" width=\"3810000\" height=\"762000\"/><O t=\"S\">Checked</O></FloatElement>"
                + "</FloatElementList></Report><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"Notes\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Note</O></C><C c=\"1\" r=\"1\"><O>Owner</O></C></CellElementList></Report></WorkBook>");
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
        // The page set built from the book's paper settings is exported instead of the book, and
        // it must give the same CSV.
        new CSVExporter().export(csv, book.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(book)).traverse4Export());
        assertEquals("a,,c," + System.lineSeparator() + ",,,\"x, \"\"y\"\"\"" + System.lineSeparator(), csv.toString("UTF-8"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new TextExporter().export(text, book.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(book)).traverse4Export());
        String n = System.lineSeparator();
        // Unlike CSV, text does not pad row 0 out to column D. The page-set export is expected to
        // end with four further line separators after the two data lines.
        assertEquals("a\t\tc" + n + "\t\t\tx, \"y\"" + n + n + n + n + n, text.toString());
    }

    @Test
    public void textEndsEachLineOfEachSheet() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TextExporter().export(out, orders());
        String n = System.lineSeparator();
        // The merged A1:A2 gives a single line. The floating "Checked" is absent. The two sheets
        // follow each other with no blank line, and the leading tab places Owner in column B.
        assertEquals("Orders" + n + "Total\t\t38" + n + "Note" + n + "\tOwner" + n, out.toString());
    }

    @Test
    public void csvQuotesAValueHoldingAQuoteWithoutAComma() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CSVExporter().export(out, template("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>5&quot; disk</O></C></CellElementList></Report></WorkBook>"));
        // A double quote alone forces quoting, with the quote doubled. The &quot; entity in the
        // XML puts that quote into the value.
        assertEquals("\"5\"\" disk\"" + System.lineSeparator(), out.toString("UTF-8"));
    }
}
