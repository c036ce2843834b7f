package com.fr.write.cal;

import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.stable.ColumnRow;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class WBTest {

    private static Formula kept(String content) {
        Formula formula = new Formula(content);
        formula.setReserveOnWriteOrAnaly(true);
        return formula;
    }

    private static WB execute(WorkSheet sheet) {
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("write"));
        new PageRWorkBook().addReport("s", wb);
        return wb;
    }

    @Test
    public void editRecalculatesDependentFormula() throws Exception {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, 2));
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, kept("=A1+B1")));
        WB wb = execute(sheet);
        assertEquals(3, ((ResultFormula) wb.getCellValue(2, 0)).getResult());
        wb.recalculateCertainCell(ColumnRow.valueOf(0, 0), 5, new HashMap());
        assertEquals(7, ((ResultFormula) wb.getCellValue(2, 0)).getResult());
    }
}
