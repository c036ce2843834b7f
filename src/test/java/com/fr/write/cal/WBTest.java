/*
 * Exercises WB, the result sheet of write mode: recalculation after an edit, appending and
 * deleting rows, the region the delete button gives, verify rules, and submitting rows to a
 * database table through DBWriteAction. Each test builds a WorkSheet, executes it with the "write"
 * actor through execute, which also adds the result under the name "s" to a result book made by
 * the same actor, and then drives the WB. entrySheet expands the embedded table ds down columns A
 * and B and puts a total row under it, and result reads kept formulas back as values.
 */
package com.fr.write.cal;

import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.data.Verifier;
import com.fr.data.VerifyResult;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.file.DatasourceManager;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.web.button.write.DeleteRowButton;
import com.fr.report.stable.fun.Actor;
import com.fr.report.write.ReportWriteAttr;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ActorFactory;
import com.fr.stable.ColumnRow;
import com.fr.stable.unit.UNIT;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;
import com.fr.write.config.InsertConfig;
import org.junit.Test;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import static com.fr.TestSupport.column;
import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WBTest {

    /**
     * The formula is marked to be kept on write, which is why result can read such cells as
     * ResultFormula.
     */
    private static Formula kept(String content) {
        Formula formula = new Formula(content);
        formula.setReserveOnWriteOrAnaly(true);
        return formula;
    }

    private static WB execute(WorkSheet sheet) {
        Actor actor = ActorFactory.getActor("write");
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), actor);
        ((WriteWorkBook) actor.createResultBook(null)).addReport("s", wb);
        return wb;
    }

    private static WorkSheet dataSheet() throws Exception {
        PageRWorkBook book = new PageRWorkBook();
        // Two rows: name x with amount 1, and name y with amount -2; the amount column is read as
        // Integer.
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"name\"/><C name=\"amount\" class=\"java.lang.Integer\"/></Columns>"
                + "<Rows><R><V>x</V><V>1</V></R><R><V>y</V><V>-2</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        return sheet;
    }

    /** name and amount of each data row down columns A and B; row 2: "total" and the kept sum of B1. */
    private static WorkSheet entrySheet() throws Exception {
        WorkSheet sheet = dataSheet();
        sheet.addCellElement(column(0, 0, "name"));
        sheet.addCellElement(column(1, 0, "amount"));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 1, "total"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 1, kept("=SUM(B1)")));
        return sheet;
    }

    private static Object result(WB wb, int column, int row) {
        // Throws ClassCastException if the cell does not hold a ResultFormula.
        return ((ResultFormula) wb.getCellValue(column, row)).getResult();
    }

    @Test
    public void editRecalculatesDependentFormula() throws Exception {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, 2));
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, kept("=A1+B1")));
        WB wb = execute(sheet);
        // A1 = 1 and B1 = 2, so C1 = 3.
        assertEquals(3, result(wb, 2, 0));
        // A1 gets 5, and C1 is recalculated to 5 + 2 = 7.
        wb.recalculateCertainCell(ColumnRow.valueOf(0, 0), 5, new HashMap());
        assertEquals(7, result(wb, 2, 0));
    }

    @Test
    public void appendedRowJoinsTheSumAndDeletedRowIsHidden() throws Exception {
        WB wb = execute(entrySheet());
        // The two data rows fill rows 0 and 1, so the total moves to row 2 with 1 + (-2) = -1.
        assertEquals(-1, result(wb, 1, 2));
        // Appends one row below row index 1; the total row moves down to row 3.
        wb.simpleAppendData(ColumnRow.valueOf(0, 1), false, 1, false, false);
        assertEquals("total", wb.getCellValue(0, 3));
        // The new row's amount of 4 is included in the sum: 1 - 2 + 4 = 3.
        wb.recalculateCertainCell(ColumnRow.valueOf(1, 2), 4, new HashMap());
        assertEquals(3, result(wb, 1, 3));

        wb.simpleDeleteData(ColumnRow.valueOf(0, 0));
        assertTrue(((WriteCellElement) wb.getCellElement(1, 0)).isDel());
        // The deleted row stays in place but is hidden, with zero height.
        assertEquals(UNIT.ZERO, wb.getRowHeight(0));
    }

    @Test
    public void deleteButtonGivesTheRegionOfTheDeletedRow() throws Exception {
        WorkSheet sheet = dataSheet();
        DefaultTemplateCellElement name = column(0, 0, "name");
        name.setWidget(new DeleteRowButton(ColumnRow.valueOf(0, 0)));
        sheet.addCellElement(name);
        WB wb = execute(sheet);
        // The rectangle is column 0, row 1, one column wide and one row high, which is the second
        // expanded row, the one deleted.
        assertEquals(new Rectangle(0, 1, 1, 1), wb.deleteData(ColumnRow.valueOf(0, 1)));
        assertTrue(((WriteCellElement) wb.getCellElement(0, 1)).isDel());
    }

    @Test
    public void verifyRuleFailsOnItsRowOnly() throws Exception {
        WorkSheet sheet = entrySheet();
        sheet.addAttributeTarget(read(new ReportWriteAttr(), "<ReportWriteAttr><VerifyItem formula=\"=B1&gt;0\" message=\"amount must be positive\"/></ReportWriteAttr>"));
        // The rule expands with the rows: amount 1 passes and amount -2 fails.
        VerifyResult[] results = execute(sheet).checkVerifiers();
        assertEquals(2, results.length);
        assertEquals(Verifier.Status.SUCCESS, results[0].getType());
        assertEquals(Verifier.Status.ERROR, results[1].getType());
        // The failing result names the cell B2, the second row's amount.
        assertEquals("B2", results[1].getColumnRows()[0]);
    }

    @Test
    public void submitInsertsTheRowsNotDeleted() throws Exception {
        WB wb = execute(entrySheet());
        // The second row y gets amount 5, and then the first row x is deleted.
        wb.recalculateCertainCell(ColumnRow.valueOf(1, 1), 5, new HashMap());
        wb.simpleDeleteData(ColumnRow.valueOf(0, 0));
        Connection conn = DatasourceManager.getProviderInstance().getConnection(null);
        try {
            conn.createStatement().execute("CREATE TABLE WB_SUBMIT (NAME VARCHAR(20), AMOUNT INT)");
            InsertConfig config = new InsertConfig("WB_SUBMIT");
            config.addColumn("NAME", ColumnRow.valueOf(0, 0));
            config.addColumn("AMOUNT", ColumnRow.valueOf(1, 0));
            Calculator calculator = Calculator.createCalculator();
            // DBWriteAction reads the cell values it inserts from the WB set here.
            calculator.setAttribute(DMLReport.class, wb);
            // Only row y is left to insert, and submit answers 1.
            assertEquals(1, new DBWriteAction(null, config).submit(calculator));
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME, AMOUNT FROM WB_SUBMIT");
            assertTrue(rs.next());
            assertEquals("y 5", rs.getString(1) + " " + rs.getInt(2));
            assertTrue(!rs.next());
        } finally {
            conn.close();
        }
    }

    @Test
    public void dynamicSubmitGivesEachRowItsCellState() throws Exception {
        WB wb = execute(entrySheet());
        // Row x gets amount 7 and so is modified; the appended row stays empty.
        wb.recalculateCertainCell(ColumnRow.valueOf(1, 0), 7, new HashMap());
        wb.simpleAppendData(ColumnRow.valueOf(0, 1), false, 1, false, false);
        Connection conn = DatasourceManager.getProviderInstance().getConnection(null);
        try {
            conn.createStatement().execute("CREATE TABLE WB_STATE (NAME VARCHAR(20), AMOUNT INT, STATE INT)");
            InsertConfig config = new InsertConfig("WB_STATE");
            config.addColumn("NAME", ColumnRow.valueOf(0, 0));
            config.addColumn("AMOUNT", ColumnRow.valueOf(1, 0));
            // The STATE column is filled from each row's B cell state through $B1_STATE.
            config.addColumn("STATE", new Formula("=$B1_STATE"));
            Calculator calculator = Calculator.createCalculator();
            calculator.setAttribute(DMLReport.class, wb);
            new DBWriteAction(null, config).submit(calculator);
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME, STATE FROM WB_STATE ORDER BY STATE");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
            }
            // unchanged, new, modified
            assertEquals("y=0 null=1 x=2 ", rows.toString());
        } finally {
            conn.close();
        }
    }
}
