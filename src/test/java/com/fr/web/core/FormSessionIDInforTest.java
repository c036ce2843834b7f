/*
 * Checks that a form session finds an element-case block by widget name and exposes its computed
 * result. The setup writes a form to a temporary home and points "fr.home" at it. It saves any
 * earlier value so the teardown can restore or clear it. The test resolves the block through a
 * request stub, executes it, reads its result sheet by name, and evaluates a formula that reaches
 * into that result.
 */
package com.fr.web.core;

import com.fr.form.ui.ElementCaseEditor;
import com.fr.report.worksheet.ElementCaseResultWorkSheet;
import com.fr.report.worksheet.FormElementCase;
import com.fr.general.FArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import static org.junit.Assert.assertEquals;

public class FormSessionIDInforTest {
    private static String home;

    @BeforeClass
    public static void writeForm() throws Exception {
        File dir = Files.createTempDirectory("form").toFile();
        new File(dir, "reportlets").mkdir();
        // A1 expands the amount column down, and B1 doubles A1, so the records 10 and 20 yield B
        // values 20 and 40.
        Files.write(new File(dir, "reportlets/dash.frm").toPath(), ("<Form><TableDataMap><TableData name=\"ds\" class=\"com.fr.data.impl.EmbeddedTableData\">"
                + "<Columns><C name=\"amount\" class=\"java.lang.Integer\"/></Columns><Rows><R><V>10</V></R><R><V>20</V></R></Rows></TableData></TableDataMap>"
                + "<ElementCaseEditor name=\"report0\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O t=\"XMLable\" class=\"com.fr.report.cell.cellattr.core.group.DSColumn\"><Attributes dsName=\"ds\" columnName=\"amount\"/></O><Expand dir=\"0\"/></C>"
                + "<C c=\"1\" r=\"0\"><O t=\"XMLable\" class=\"com.fr.base.Formula\">=A1*2</O></C>"
                + "</CellElementList></ElementCaseEditor></Form>").getBytes(StandardCharsets.UTF_8));
        // The earlier fr.home is kept, possibly null, so restoreHome can put it back or clear it.
        home = System.getProperty("fr.home");
        System.setProperty("fr.home", dir.getPath());
    }

    @AfterClass
    public static void restoreHome() {
        if (home == null) {
            System.clearProperty("fr.home");
        } else {
            System.setProperty("fr.home", home);
        }
    }

    @Test
    public void sessionResolvesTheBlockByWidgetNameAndGivesItsResult() throws Exception {
        FormSessionIDInfor session = new FormSessionIDInfor("127.0.0.1", null, "dash.frm", new HashMap<String, Object>(), null);
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (p, m, a) -> "getParameter".equals(m.getName()) && "widgetname".equals(a[0]) ? "report0" : null);
        FormElementCase block = (FormElementCase) ((ElementCaseEditor) session.inspectWidget(req, null)).getElementCase();
        // The block is executed before its result is looked up by name.
        block.executeAll(session, session.updatePara());
        ElementCaseResultWorkSheet sheet = (ElementCaseResultWorkSheet) session.getElementCaseResult("report0");
        // Row 1 holds the second record, amount 20, with its double, 40, beside it.
        assertEquals(20, sheet.getCellElement(0, 1).getValue());
        assertEquals(40, sheet.getCellElement(1, 1).getValue());
        // A formula of the page reaches into the block's result by its name.
        FArray values = (FArray) session.createSessionCalculator(req, null).eval("=report0~B1");
        // "report0~B1" gathers every cell expanded from B1 in the block's result, giving both 20
        // and 40.
        assertEquals("[20, 40]", values.toString());
    }
}
