/*
 * Exercises the result sheet used for analysis. One test recalculates a sheet's formulas for a
 * filter, and the other hides filtered rows and columns and checks that this survives an XML write
 * and read. cell() places a view cell at a column and row, and sum() builds a result formula over
 * A1:A3 for the recalculation to refresh.
 */
package com.fr.report.worksheet;

import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.report.cell.DefaultViewCellElement;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AnalysisRWorkSheetTest {

    private static DefaultViewCellElement cell(int c, int r, Object value) {
        // Only the value is given; the other constructor arguments are null.
        DefaultViewCellElement ce = new DefaultViewCellElement(null, value, null);
        ce.setColumn(c);
        ce.setRow(r);
        return ce;
    }

    private static ResultFormula sum() {
        ResultFormula rf = new ResultFormula(new Formula("=SUM(A1:A3)"));
        // The transfer content is the formula text without its leading "=".
        rf.setTransferContent("SUM(A1:A3)");
        return rf;
    }

    @Test
    public void filterRecalculatesTheSheetsFormulas() {
        AnalyRWorkBook book = new AnalyRWorkBook(new HashMap());
        AnalysisRWorkSheet sheet = new AnalysisRWorkSheet();
        // A result sheet finds the other sheets of its book (formula relations, reports to refresh) through getBook().
        book.addReport("s", sheet);
        sheet.setBook(book);
        sheet.addCellElement(cell(0, 0, 10));
        sheet.addCellElement(cell(0, 1, 20));
        sheet.addCellElement(cell(0, 2, 5));
        ResultFormula rf = sum();
        DefaultViewCellElement total = cell(1, 3, rf);
        sheet.addCellElement(total);

        // The returned collection is empty here, and the formula is recomputed in place: 10 + 20 +
        // 5 = 35.
        assertEquals(0, sheet.recalculate4Filter(new HashMap(), sheet).size());
        assertEquals(35, ((Number) rf.getResult()).intValue());
    }

    @Test
    public void filteredRowsAndColumnsHideAndComeBackFromXML() throws Exception {
        AnalysisRWorkSheet sheet = new AnalysisRWorkSheet();
        sheet.addCellElement(cell(0, 0, 10));
        sheet.addCellElement(cell(1, 2, 5));
        // With these marks, row 1 and column 0 read as zero size, while row 2 keeps its height.
        sheet.setRowFilterMarks(new int[]{0, 1});
        sheet.setColumnFilterMarks(new int[]{2});
        assertEquals(UNIT.ZERO, sheet.getRowHeight(1));
        // getRealRowHeight still returns the height that getRowHeight hides as zero.
        assertNotEquals(0, sheet.getRealRowHeight(1).toFU());
        assertNotEquals(0, sheet.getRowHeight(2).toFU());
        assertEquals(UNIT.ZERO, sheet.getColumnWidth(0));

        StringWriter out = new StringWriter();
        XMLPrintWriter writer = XMLPrintWriter.create(out);
        writer.startTAG("Report");
        sheet.writeXML(writer);
        writer.end();
        // The writer is ended and flushed before the buffer is read back; otherwise the XML could
        // be incomplete.
        writer.flush();
        AnalysisRWorkSheet read = new AnalysisRWorkSheet();
        // The bytes are encoded as UTF-8 to match the encoding named to the reader.
        XMLableReader.createXMLableReader(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)), "UTF-8").readXMLObject(read);
        assertEquals(UNIT.ZERO, read.getRowHeight(1));
        assertEquals(UNIT.ZERO, read.getColumnWidth(0));
        assertEquals(5, read.getAnalyCellElement(1, 2).getValue());
    }
}
