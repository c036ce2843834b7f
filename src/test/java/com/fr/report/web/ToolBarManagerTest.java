/*
 * Checks the toolbar configuration sent to a template's write page. One embedded servlet serves
 * two templates for the whole class: plain.cpt uses the default write toolbar, and own.cpt
 * declares its own. writeToolbars fetches a write page and lifts the toolbar JSON out of its
 * inline script. kinds() reduces one toolbar to "position: kind kind …" so the assertions stay
 * compact. A ToolBarManager built in memory is also serialized directly to check how workflow
 * buttons are named.
 */
package com.fr.report.web;

import com.fr.TestSupport;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.ProcessConstant;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ToolBarManagerTest {

    /**
     * Both templates share this one-cell sheet, so they differ only in their ReportWebAttr.
     */
    private static final String SHEET = "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s\"><CellElementList><C c=\"0\" r=\"0\"><O>x</O></C></CellElementList></Report>";
    private static TestSupport.Servlet servlet;

    @BeforeClass
    public static void start() throws Exception {
        // own.cpt sets a write toolbar at the bottom holding only a Submit widget, which is why
        // its expected kinds read "bottom: submit".
        servlet = new TestSupport.Servlet(TestSupport.home("plain.cpt", "<WorkBook>" + SHEET + "</WorkBook>",
                "own.cpt", "<WorkBook><ReportWebAttr><WebWrite><ToolBarManager position=\"bottom\">"
                        + "<Widget class=\"com.fr.report.web.button.write.Submit\"/></ToolBarManager></WebWrite></ReportWebAttr>" + SHEET + "</WorkBook>"), ServletContextHandler.NO_SESSIONS);
    }

    @AfterClass
    public static void stop() throws Exception {
        servlet.close();
    }

    /** The toolbar config the write page of the template gets. */
    private static JSONArray writeToolbars(String template) throws Exception {
        String html = TestSupport.text(new URL(servlet.base + "reportlet=" + template + "&op=write").openConnection());
        // The pattern is greedy and has no DOTALL flag, so it captures from the first "[" after
        // "var conf = " to the last "]" before ", navi", all on one line.
        Matcher m = Pattern.compile("var conf = (\\[.*\\]), navi").matcher(html);
        // The page itself is the failure message, so a mismatch shows what was served.
        assertTrue(html, m.find());
        return new JSONArray(m.group(1));
    }

    /** Where the toolbar stands and its buttons' kinds (a workflow button's with its operation): "top: submit process/pass". */
    private static String kinds(JSONObject toolbar) {
        StringBuilder kinds = new StringBuilder(toolbar.optString("position") + ":");
        JSONArray items = toolbar.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // An op is appended after a slash only when the item carries one, giving e.g.
            // "process/pass".
            kinds.append(' ').append(items.getJSONObject(i).getString("kind")).append(items.getJSONObject(i).has("op") ? "/" + items.getJSONObject(i).getString("op") : "");
        }
        return kinds.toString();
    }

    @Test
    public void writeSessionNamesItsButtonsByKind() throws Exception {
        JSONArray toolbars = writeToolbars("plain.cpt");
        assertEquals(1, toolbars.length());
        assertEquals("top: submit stashbutton clearstashedbutton importexceldata", kinds(toolbars.getJSONObject(0)));
        // A workflow button is sent by its operation.
        ToolBarManager process = new ToolBarManager();
        process.getToolBar().addWidget(ProcessConstant.getOperations(1)[1]);
        // The manager is serialized with null arguments, outside any request.
        assertEquals("top: process/pass", kinds(process.toJSONConfig(null, null)));
    }

    @Test
    public void templateSetsItsOwnWriteToolbar() throws Exception {
        JSONArray toolbars = writeToolbars("own.cpt");
        assertEquals(1, toolbars.length());
        assertEquals("bottom: submit", kinds(toolbars.getJSONObject(0)));
    }
}
