/*
 * Checks that books and result books survive being written to XML and read back. The round-trip
 * tests write a book with xml, read the string into a new book, and compare the rewritten XML or
 * the cells of an execution. book() builds the shared fixture and dump flattens a result's first
 * report into one string. The last test runs a template from a temporary home directory through a
 * cached and an uncached delegate.
 */
package com.fr.main.impl;

import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.AnalyCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.CustomGrouper;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.highlight.DefaultHighlight;
import com.fr.report.report.AbstractECReport;
import com.fr.report.report.ResultECReport;
import com.fr.report.web.button.write.AppendRowButton;
import com.fr.report.worksheet.WorkSheet;
import com.fr.report.write.ReportWriteAttr;
import com.fr.stable.ActorFactory;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.web.cache.ReportEntry;
import org.junit.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class WorkBookXMLTest {

    /**
     * Writes only the book's main content, wrapped in a root tag the caller chooses. The flush
     * makes sure everything has reached the StringWriter before it is read.
     */
    private static String xml(String root, com.fr.main.AbstractFineBook book) {
        StringWriter out = new StringWriter();
        XMLPrintWriter writer = XMLPrintWriter.create(out);
        writer.startTAG(root);
        book.mainContentWriteXML(writer);
        writer.end();
        writer.flush();
        return out.toString();
    }

    /**
     * Lists each cell of the first result report as " column,row=value" in the iterator's order.
     * The expected strings below list row 0 left to right, then row 1.
     */
    private static String dump(ResultWorkBook result) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = ((ResultECReport) result.getResultReport(0)).cellIterator(); it.hasNext(); ) {
            CellElement ce = (CellElement) it.next();
            sb.append(' ').append(ce.getColumn()).append(',').append(ce.getRow()).append('=').append(ce.getValue());
        }
        return sb.toString();
    }

    private static WorkBook book() throws Exception {
        WorkBook book = new WorkBook();
        // Two rows: East with amount 10 and West with amount 20. The amount column is read as
        // Integer.
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"region\"/><C name=\"amount\" class=\"java.lang.Integer\"/></Columns>"
                + "<Rows><R><V>East</V><V>10</V></R><R><V>West</V><V>20</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        // A1 shows the amount column and expands downwards, so executing gives 10 in A1 and 20 in
        // A2.
        DefaultTemplateCellElement region = new DefaultTemplateCellElement(0, 0, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"amount\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(CellExpandAttr.TOP_TO_BOTTOM);
        region.setCellExpandAttr(expand);
        region.setStyle(Style.DEFAULT_STYLE.deriveHorizontalAlignment(4));
        sheet.addCellElement(region);
        // B1 doubles A1 and follows A1's expansion, so the results are 20 and 40.
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, new Formula("=A1*2")));
        DefaultTemplateCellElement text = new DefaultTemplateCellElement(2, 0, "text");
        // A row button keeps its fix cell and count.
        text.setWidget(new AppendRowButton(ColumnRow.valueOf("A1"), 2));
        sheet.addCellElement(text);
        // The float element takes the same Style object as A1; the first test checks that this
        // survives the round trip.
        FloatElement note = new FloatElement("note");
        note.setName("Note");
        note.setStyle(region.getStyle());
        sheet.addFloatElement(note);
        book.addReport("sheet1", sheet);
        return book;
    }

    @Test
    public void bookWrittenAndReadBackExecutesTheSame() throws Exception {
        WorkBook book = book();
        // A template's mobile fit, the export settings a sheet holds for its book, a submit, a cell the analysis may sort.
        read(book, "<WorkBook><ElementCaseMobileAttr horFit=\"1\" verFit=\"2\"/><Report class=\"" + WorkSheet.class.getName() + "\" name=\"sheet2\">"
                + "<ReportExportAttr><ExcelExportAttr password=\"pw\"/></ReportExportAttr>"
                + "<ReportWriteAttr><Submit connection=\"db\" table=\"T\"><Column name=\"NAME\" cell=\"A1\"/></Submit></ReportWriteAttr>"
                + "<CellElementList><C c=\"0\" r=\"0\" at=\"1\" ast=\"2\"><O>East</O></C></CellElementList></Report></WorkBook>");
        String xml = xml("WorkBook", book);
        WorkBook back = new WorkBook();
        back.readStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Writing the read-back book must give the identical string, so any attribute lost or
        // reordered by reading breaks this.
        assertEquals(xml, xml("WorkBook", back));
        assertEquals("pw", back.getReportExportAttr().getExcelExportAttr().getPassword());
        assertEquals(2, back.getReportMobileAttr().getVerticalAttr().getState());
        // The Submit tag of sheet2 comes back as one DBWriteAction in its ReportWriteAttr.
        assertEquals(1, ((WorkSheet) back.getTemplateReport(1)).<ReportWriteAttr>getAttributeTarget("ReportWriteAttr").getDBWriteActionCount());
        ResultECReport view = (ResultECReport) back.execute(new HashMap(), ActorFactory.getActor("view")).getResultReport(1);
        assertEquals(2, ((AnalyCellElement) view.getCellElement(0, 0)).getSortType());
        WorkSheet sheet = (WorkSheet) back.getTemplateReport(0);
        assertEquals(book.getTemplateElementCaseReport(0).getCellElement(0, 0).getStyle(), sheet.getCellElement(0, 0).getStyle());
        assertEquals(sheet.getCellElement(0, 0).getStyle(), sheet.getFloatElement("Note").getStyle());
        // Executing the original and the read-back book with the page actor must give the same
        // cells, e.g. A2=20 and B2=40 from the two data rows.
        String result = dump(book.execute(new HashMap(), ActorFactory.getActor("page")));
        assertEquals(" 0,0=10 1,0=20 2,0=text 0,1=20 1,1=40 2,1=text", result);
        assertEquals(result, dump(back.execute(new HashMap(), ActorFactory.getActor("page"))));
    }

    /** A template of an older version keeps the book's parameters in its sheet. */
    @Test
    public void olderTemplateKeepsTheBooksParametersInItsSheet() throws Exception {
        // The parameters read inside the sheet's ReportParameterAttr must come out of
        // book.getParameters, here name area with value north.
        WorkBook book = read(new WorkBook(), "<WorkBook xmlVersion=\"6.4.0\"><Report class=\"" + WorkSheet.class.getName() + "\" name=\"s\"><ReportParameterAttr>"
                + "<Parameters><Parameter name=\"area\" value=\"north\"/></Parameters></ReportParameterAttr></Report></WorkBook>");
        Parameter[] parameters = book.getParameters();
        assertEquals("area=north", parameters[0].getName() + "=" + parameters[0].getValue());
    }

    /** A sheet with rows repeated on each page equals its copy. */
    @Test
    public void sheetWithRepeatedRowsEqualsItsCopy() throws Exception {
        WorkSheet sheet = read(new WorkSheet(), "<Report><ReportPageAttr repeatHeaderRowFrom=\"0\" repeatHeaderRowTo=\"1\"/></Report>");
        assertEquals(sheet, sheet.clone());
    }

    @Test
    public void highlightConditionAndGrouperWrittenAndReadBack() throws Exception {
        WorkBook book = book();
        WorkSheet sheet = (WorkSheet) book.getTemplateReport(0);
        // c is the common prefix of the condition class names used in the cell XML below.
        String c = "<Condition class=\"com.fr.data.condition.";
        // Rows of amount over 15, grouped into East, Big and All (none: every row); a Big cell is red.
        sheet.addCellElement(read(new DefaultTemplateCellElement(), "<C c=\"3\" r=\"0\"><O t=\"XMLable\" class=\"" + DSColumn.class.getName() + "\">"
                + "<Attributes dsName=\"ds\" columnName=\"region\"/>" + c + "ListCondition\"><JoinCondition join=\"0\">" + c
                + "CommonCondition\" column=\"amount\" op=\"2\" value=\"15\"/></JoinCondition></Condition><RG class=\"" + CustomGrouper.class.getName()
                + "\"><ConditionGroup name=\"East\">" + c + "CommonCondition\" column=\"region\" value=\"East\"/></ConditionGroup>"
                + "<ConditionGroup name=\"Big\">" + c + "FormulaCondition\" formula=\"=amount&gt;15\"/></ConditionGroup><ConditionGroup name=\"All\"/></RG></O>"
                + "<Expand dir=\"0\" leftParentDefault=\"false\"/><HighlightList><Highlight class=\"" + DefaultHighlight.class.getName() + "\">" + c
                + "FormulaCondition\" formula=\"=$$$=&quot;Big&quot;\"/><Style><Background color=\"-65536\"/></Style></Highlight></HighlightList></C>"));
        String xml = xml("WorkBook", book);
        WorkBook back = new WorkBook();
        back.readStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(xml, xml("WorkBook", back));
        ResultECReport result = (ResultECReport) back.execute(new HashMap(), ActorFactory.getActor("page")).getResultReport(0);
        // Only West, with amount 20, passes the filter. It falls in Big and in All but not in
        // East, which gives D1=Big and D2=All.
        assertEquals(" 0,0=10 1,0=20 2,0=text 3,0=Big 0,1=20 1,1=40 2,1=text 3,1=All", dump(back.execute(new HashMap(), ActorFactory.getActor("page"))));
        // The highlight color -65536 is the ARGB value of Color.RED. It applies to D1 only,
        // because D1's value equals "Big", so D2 has no background.
        assertEquals(Color.RED, ((ColorBackground) result.getCellElement(3, 0).getStyle().getBackground()).getColor());
        assertNull(result.getCellElement(3, 1).getStyle().getBackground());
    }

    @Test
    public void resultBookSavedAndReadBack() throws Exception {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("a", 1);
        parameters.put("b", "x");
        WorkBook book = book();
        ((Formula) book.getTemplateElementCaseReport(0).getCellElement(1, 0).getValue()).setReserveInResult(true);
        ResultWorkBook result = book.execute(parameters, ActorFactory.getActor("page"));
        PageRWorkBook back = new PageRWorkBook();
        // The result book is written with the same helper under a WorkBook root and read into a
        // new PageRWorkBook.
        back.readStream(new ByteArrayInputStream(xml("WorkBook", (PageRWorkBook) result).getBytes(StandardCharsets.UTF_8)));
        assertEquals(dump(result), dump(back));
        // A kept formula comes back with its last result and the text moved to its cell.
        ResultFormula kept = (ResultFormula) ((ResultECReport) back.getResultReport(0)).getCellElement(1, 1).getValue();
        // B2 is the second row's copy of B1, so its result is 40 and its reference moves from A1
        // to A2.
        assertEquals("40 A2*2", kept.getResult() + " " + kept.getTransferContent());
        assertEquals("sheet1", back.getReportName(0));
        // The execute parameters a=1 and b="x" must come back equal as a map.
        assertEquals(parameters, back.getExecuteParameters());
        // The float element's style is compared with a freshly derived style, so this relies on
        // Style equality, not identity.
        assertEquals(Style.DEFAULT_STYLE.deriveHorizontalAlignment(4), ((AbstractECReport) back.getResultReport(0)).getFloatElement("Note").getStyle());
    }

    @Test
    public void analysisResultBookWrittenWholeAndReadBack() throws Exception {
        // The view actor makes an analysis result, which is written under a VRWorkBook root and
        // read into an AnalyRWorkBook.
        ResultWorkBook result = book().execute(new HashMap(), ActorFactory.getActor("view"));
        AnalyRWorkBook back = new AnalyRWorkBook(new HashMap());
        back.readStream(new ByteArrayInputStream(xml("VRWorkBook", (AnalyRWorkBook) result).getBytes(StandardCharsets.UTF_8)));
        assertEquals(dump(result), dump(back));
    }

    @Test
    public void delegateKeepsTheResultOnlyWithCache() throws Exception {
        File home = Files.createTempDirectory("books").toFile();
        new File(home, "reportlets").mkdir();
        // The template saved here is the book() fixture, stored as reportlets/a.cpt inside the
        // temporary directory the test sets as fr.home.
        Files.write(new File(home, "reportlets/a.cpt").toPath(), xml("WorkBook", book()).getBytes(StandardCharsets.UTF_8));
        // setProperty returns the earlier value. The finally block restores it, or clears the
        // property when there was none.
        String old = System.setProperty("fr.home", home.getPath());
        try {
            WorkBookTemplateDelegate cached = new WorkBookTemplateDelegate(new ReportEntry("a.cpt"), true);
            ResultWorkBook first = cached.execute(new HashMap(), ActorFactory.getActor("page"));
            // With caching on, a second execution gives back the very same result object.
            assertSame(first, cached.execute(new HashMap(), ActorFactory.getActor("page")));
            WorkBookTemplateDelegate fresh = new WorkBookTemplateDelegate(new ReportEntry("a.cpt"), false);
            ResultWorkBook other = fresh.execute(new HashMap(), ActorFactory.getActor("page"));
            // Without caching, each execution makes a new result, yet its cells match.
            assertNotSame(first, other);
            assertEquals(dump(first), dump(other));
        } finally {
            if (old == null) {
                System.clearProperty("fr.home");
            } else {
                System.setProperty("fr.home", old);
            }
        }
    }
}
