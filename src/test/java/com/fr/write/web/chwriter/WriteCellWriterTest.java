/*
 * Checks that WriteCellWriter turns a cell that carries a TextEditor widget into a td tag marked
 * with its editor and position while keeping the cell's text. The sheet is executed with the
 * "write" actor, the resulting WB is wrapped in a WebElementReportCase, and the test hands that
 * case to setShowWidgetAttr before calling createTDTag with a cell box for B1.
 */
package com.fr.write.web.chwriter;

import com.fr.form.ui.TextEditor;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ActorFactory;
import com.fr.stable.html.Tag;
import com.fr.web.core.reportcase.WebElementReportCase;
import com.fr.web.output.html.chwriter.HtmlWriteCellBox;
import com.fr.write.cal.WB;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WriteCellWriterTest {

    @Test
    public void editorCellKeepsItsConfigInTheSheetUnderItsTdId() {
        WorkSheet sheet = new WorkSheet();
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(1, 0, "a");
        cell.setWidget(new TextEditor());
        sheet.addCellElement(cell);
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("write"));
        WebElementReportCase wrc = new WebElementReportCase(wb, null);
        WriteCellWriter writer = new WriteCellWriter(null, 0, wb);
        writer.setShowWidgetAttr(wrc);
        Tag td = writer.createTDTag(wrc, new HtmlWriteCellBox(wb.getCellElement(1, 0), 1, 1, 80, 20), Calculator.createCalculator());
        // Column 1, row 0 is named B1.
        assertEquals("B1", td.getAttr("editor"));
        assertEquals("B1-0", td.getAttr("position"));
        assertTrue(td.toHtml().contains(">a<"));
    }
}
