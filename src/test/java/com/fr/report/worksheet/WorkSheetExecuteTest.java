/*
 * Executes template worksheets with the "page" actor and compares the result cells as one string.
 * dump() lists each cell as " column,row=value" in the result's iterator order, so an assertion
 * fixes both the values and their placement.
 */
package com.fr.report.worksheet;

import com.fr.base.Formula;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.report.ResultECReport;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.util.HashMap;
import java.util.Iterator;

import static com.fr.TestSupport.read;
import static com.fr.TestSupport.column;
import static org.junit.Assert.assertEquals;

public class WorkSheetExecuteTest {

    private static String dump(ResultECReport rs) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = rs.cellIterator(); it.hasNext(); ) {
            CellElement ce = (CellElement) it.next();
            // The leading space before each entry is why the expected strings start with a space.
            sb.append(" ").append(ce.getColumn()).append(',').append(ce.getRow()).append('=').append(ce.getValue());
        }
        return sb.toString();
    }

    @Test
    public void executesCellsAndFormulaInPageMode() {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, 2));
        // The result is 1 + 2 = 3 at C1.
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, new Formula("=A1+B1")));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 1, "text"));
        // Paged execution of this plain sheet returns a ResultECReport.
        ResultECReport rs = (ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        assertEquals(" 0,0=1 1,0=2 2,0=3 0,1=text", dump(rs));
    }

    @Test
    public void expandsDataSetColumns() throws Exception {
        // The sheet reads its data sets from its book; any book holds them.
        PageRWorkBook book = new PageRWorkBook();
        // The records are East 10, West 20 and East 5. Grouping on region puts East first,
        // covering two records.
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"region\"/><C name=\"amount\" class=\"java.lang.Integer\"/></Columns>"
                + "<Rows><R><V>East</V><V>10</V></R><R><V>West</V><V>20</V></R><R><V>East</V><V>5</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        sheet.addCellElement(column(0, 0, "region"));
        sheet.addCellElement(column(1, 0, "amount"));
        // This SUM sits beside each expanded amount.
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, new Formula("=SUM(B1)")));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 1, "total"));
        // Because the amounts expand down, this row is pushed below them to row 3, where its SUM
        // covers 10 + 5 + 20 = 35.
        sheet.addCellElement(new DefaultTemplateCellElement(2, 1, new Formula("=SUM(B1)")));
        ResultECReport rs = (ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        // C1's left parent is B1 by default: one sum per amount; the total sums them all.
        assertEquals(" 0,0=East 1,0=10 2,0=10 1,1=5 2,1=5 0,2=West 1,2=20 2,2=20 0,3=total 2,3=35", dump(rs));
        // East spans the two rows of its records, 10 and 5.
        assertEquals(2, rs.getCellElement(0, 0).getRowSpan());
    }
}
