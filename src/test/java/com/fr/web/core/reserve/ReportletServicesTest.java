/*
 * Starts one servlet over a home of three templates and checks the reportlet services over HTTP:
 * PDF and Excel export with their download headers, the JSON answer a phone browser gets, and a
 * write page whose edits are checked by a verify rule and submitted into an H2 table. start writes
 * the home and sets the entry connection's URL before the servlet starts, and stop closes the
 * servlet and clears that property. Every test shares the servlet and its base URL, and the write
 * test opens its own session.
 */
package com.fr.web.core.reserve;

import com.fr.TestSupport;
import com.fr.json.JSONObject;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportletServicesTest {

    /**
     * Set once in start and shared by every test.
     */
    private static TestSupport.Servlet servlet;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // hello.cpt holds a text and an integer cell, entry.cpt adds the verify rule B1<100
        // (written &lt; inside XML) and a submit of A1 and B1 into ENTRY over the connection
        // "entry", and two.cpt has two empty sheets.
        File home = TestSupport.home("demo/hello.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Hello cell</O></C><C c=\"1\" r=\"0\"><O t=\"I\">42</O></C></CellElementList></Report></WorkBook>",
                "demo/entry.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>x</O></C><C c=\"1\" r=\"0\"><O t=\"I\">1</O></C></CellElementList>"
                + "<ReportWriteAttr><VerifyItem formula=\"=B1&lt;100\" message=\"too large\"/>"
                + "<Submit connection=\"entry\" table=\"ENTRY\"><Column name=\"NAME\" cell=\"A1\"/><Column name=\"AMOUNT\" cell=\"B1\"/></Submit>"
                + "</ReportWriteAttr></Report></WorkBook>",
                "demo/two.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"first\"/>"
                + "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"second\"/></WorkBook>");
        // Gives the URL of the connection entry.cpt submits to, set before the servlet starts;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database between connections, so the table the
        // test creates is the one the submit fills.
        System.setProperty("fr.db.entry.url", "jdbc:h2:mem:entry;DB_CLOSE_DELAY=-1");
        // With no servlet sessions, each request names its write session by the sessionID
        // parameter.
        servlet = new TestSupport.Servlet(home, ServletContextHandler.NO_SESSIONS);
        base = servlet.base;
    }

    @AfterClass
    public static void stop() throws Exception {
        servlet.close();
        System.clearProperty("fr.db.entry.url");
    }

    /**
     * Fails the test unless the answer is 200, then hands back the connection so the caller can
     * read headers or body.
     */
    private static HttpURLConnection open(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void exportsPdfAndExcel() throws Exception {
        HttpURLConnection pdf = open("reportlet=demo/hello.cpt&format=pdf");
        assertEquals("application/pdf", pdf.getContentType());
        assertEquals("attachment; filename=hello.pdf", pdf.getHeaderField("Content-disposition"));
        // ISO-8859-1 maps each byte to one char, so the binary body can be checked for the %PDF
        // signature without decoding errors.
        assertTrue(new String(body(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Embedded, the PDF is shown in the page.
        assertTrue(open("reportlet=demo/hello.cpt&format=pdf&__embed__=true").getHeaderField("Content-disposition").startsWith("anyword;"));

        HttpURLConnection excel = open("reportlet=demo/hello.cpt&format=excel");
        assertEquals("attachment; filename=hello.xlsx", excel.getHeaderField("Content-disposition"));
        // The body is parsed as an .xlsx: the text stays text and the integer 42 becomes a numeric
        // cell.
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(body(excel)));
        assertEquals("Hello cell", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals(42, book.getSheetAt(0).getRow(0).getCell(1).getNumericCellValue(), 0);
        // open would fail on a 404, so this connection is made directly.
        assertEquals(404, ((HttpURLConnection) new URL(base + "reportlet=demo/hello.cpt&format=doc").openConnection()).getResponseCode());
    }

    /**
     * Asks as an iPhone browser, which the server answers with JSON in place of an HTML page.
     */
    private static JSONObject phone(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148");
        return new JSONObject(TestSupport.text(c));
    }

    @Test
    public void phoneGetsTheReportAsJson() throws Exception {
        JSONObject report = phone("reportlet=demo/hello.cpt");
        // hello.cpt sets no fit options, so fitConfig comes back as an empty object.
        assertEquals(0, report.getJSONObject("fitConfig").length());
        // The sheet names are sent only for more than one sheet.
        assertTrue(!report.has("sheets"));
        assertEquals("[\"first\",\"second\"]", phone("reportlet=demo/two.cpt").getJSONArray("sheets").toString());
        // The page is fetched in the session the first answer named; pn=1 is the first page.
        JSONObject page = phone("op=page_content&pn=1&sessionID=" + report.getString("sessionid"));
        assertEquals(1, page.getInt("totalPage"));
        // Walks down to the first row of the first detail block; cell index 1 is B1, whose integer
        // 42 is sent as the text "42".
        JSONObject cell = page.getJSONObject("pageContent").getJSONArray("detail").getJSONObject(0).getJSONObject("cellData").getJSONArray("rows").getJSONObject(0).getJSONArray("cells").getJSONObject(1);
        assertEquals("42", cell.getString("text"));
    }

    private static String text(String query) throws Exception {
        return TestSupport.text(open(query));
    }

    @Test
    public void editsAndSubmitsAWritePage() throws Exception {
        String html = text("reportlet=demo/entry.cpt&op=write");
        // The write page prints its session id in a script line, which the later requests pass as
        // sessionID.
        Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(html);
        assertTrue(html, m.find());
        String session = "&sessionID=" + m.group(1);
        assertTrue(text("op=page_content" + session).contains(">x</td>"));
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:entry;DB_CLOSE_DELAY=-1", "sa", "")) {
            // Created after the servlet started, in the same in-memory database the connection
            // entry points at.
            conn.createStatement().execute("CREATE TABLE ENTRY (NAME VARCHAR(20), AMOUNT INT)");
            // A value the verify rule refuses is not submitted.
            text("op=write_cell&cell=B1&value=500" + session);
            // Submitting checks the verify rule first: 500 fails B1<100, so the rule's message is
            // listed and no row is written.
            JSONObject refused = new JSONObject(text("op=write_submit" + session));
            assertEquals("too large", refused.getJSONArray("verify").getString(0));
            assertEquals(0, refused.getInt("submitted"));

            text("op=write_cell&cell=B1&value=7" + session);
            // With 7 the rule holds and one row goes in, and the query then finds exactly that
            // row.
            assertEquals(1, new JSONObject(text("op=write_submit" + session)).getInt("submitted"));
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME, AMOUNT FROM ENTRY");
            assertTrue(rs.next());
            assertEquals("x 7", rs.getString(1) + " " + rs.getInt(2));
            assertTrue(!rs.next());
        }
    }
}
