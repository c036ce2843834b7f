/*
 * Drives the report servlet over HTTP. One servlet is started for the class over a home holding a
 * template in a subfolder, an empty top-level template, a plain text file and two forms. The tests
 * open a reportlet and fetch its page content by session id, expect a form request to be refused,
 * and read the reportlet tree as JSON.
 */
package com.fr.web;

import com.fr.TestSupport;
import com.fr.json.JSONArray;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportServletTest {

    private static TestSupport.Servlet servlet;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The home is described as alternating path and content arguments, so "demo/hello.cpt"
        // sits in a "demo" folder.
        File home = TestSupport.home("demo/hello.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Hello cell</O></C><C c=\"1\" r=\"0\"><O t=\"I\">42</O></C></CellElementList></Report></WorkBook>",
                "Top.cpt", "<WorkBook/>", "notes.txt", "x", "dash.frm", "<Form><ElementCaseEditor name=\"sales\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Region</O></C></CellElementList></ElementCaseEditor></Form>", "DASH2.FORM", "<Form/>");
        servlet = new TestSupport.Servlet(home, ServletContextHandler.NO_SESSIONS);
        base = servlet.base;
    }

    @AfterClass
    public static void stop() throws Exception {
        servlet.close();
    }

    /**
     * A non-200 status fails here, before the body is read.
     */
    private static String get(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return TestSupport.text(c);
    }

    @Test
    public void opensAReportletAndShowsItsPages() throws Exception {
        String html = get("reportlet=demo/hello.cpt");
        // The title is the template's file name without its extension.
        assertTrue(html, html.contains("<title>hello</title>"));
        Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(html);
        assertTrue(html, m.find());
        // pn=1 is the first page, and the sheet fits on one page, hence pages="1".
        String page = get("op=page_content&sessionID=" + m.group(1) + "&pn=1");
        assertTrue(page, page.contains("pages=\"1\"") && page.contains("Hello cell") && page.contains("42"));
        // Past the last page the last page is shown.
        assertEquals(page, get("op=page_content&sessionID=" + m.group(1) + "&pn=5"));
    }

    @Test
    public void refusesAFormWithoutALicence() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "reportlet=dash.frm&widgetname=sales").openConnection();
        assertEquals(500, c.getResponseCode());
        // A 500 response carries its body in the error stream, not the input stream.
        String error = new String(c.getErrorStream().readAllBytes(), "UTF-8");
        assertTrue(error, error.contains("FORM is not licensed"));
        // Any name the tree lists as a form is one.
        assertEquals(500, ((HttpURLConnection) new URL(base + "reportlet=DASH2.FORM").openConnection()).getResponseCode());
    }

    @Test
    public void listsTheReportletTree() throws Exception {
        // Folders first, then templates by name in any case; other files are left out.
        JSONArray tree = new JSONArray(get("op=reportlets"));
        // There are two top-level entries: the "demo" folder, and then Top.cpt.
        assertEquals(2, tree.length());
        assertEquals("demo", tree.getJSONObject(0).getString("text"));
        // A child node's path includes its folder.
        assertEquals("demo/hello.cpt", tree.getJSONObject(0).getJSONArray("ChildNodes").getJSONObject(0).getString("path"));
        assertEquals("Top.cpt", tree.getJSONObject(1).getString("path"));
    }
}
