/*
 * Drives the write services of one template over HTTP: adding a row with a button cell, editing a
 * cell, deleting a row, stashing a session and submitting the rows into a table of the default
 * data connection. Each test opens its own write session of rows.cpt by the id the write page
 * prints, and the edit services answer with the recalculated cells as JSON keyed by cell name. The
 * servlet is started once for the class and closed after it.
 */
package com.fr.web.core.reserve;

import com.fr.TestSupport;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONObject;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WriteServiceTest {

    /**
     * Down the rows of the data set: the name A1, its qty B1, the kept formula C1 (=B1*2, copied to
     * a new row), a delete button D1 and an add button E1 on A1; then B4 the kept total =SUM(B1).
     */
    private static final String ROWS = "<WorkBook><TableDataMap><TableData name=\"ds\" class=\"com.fr.data.impl.EmbeddedTableData\">"
            + "<Columns><C name=\"name\"/><C name=\"qty\" class=\"java.lang.Integer\"/></Columns>"
            + "<Rows><R><V>pen</V><V>2</V></R><R><V>book</V><V>3</V></R><R><V>lamp</V><V>1</V></R></Rows></TableData></TableDataMap>"
            + "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s\"><CellElementList>"
            + column(0, "name") + column(1, "qty")
            + "<C c=\"2\" r=\"0\"><O t=\"XMLable\" class=\"com.fr.base.Formula\" reserveOnWriteOrAnaly=\"true\">=B1*2</O><CellInsertPolicy policy=\"copy\"/></C>"
            + "<C c=\"3\" r=\"0\"><O>delete</O><Widget class=\"com.fr.report.web.button.write.DeleteRowButton\" fixCell=\"A1\"/></C>"
            + "<C c=\"4\" r=\"0\"><O>add</O><Widget class=\"com.fr.report.web.button.write.AppendRowButton\" fixCell=\"A1\" count=\"1\"/></C>"
            + "<C c=\"1\" r=\"1\"><O t=\"XMLable\" class=\"com.fr.base.Formula\" reserveOnWriteOrAnaly=\"true\">=SUM(B1)</O></C>"
            + "</CellElementList><ReportWriteAttr><Submit table=\"ROWS_SUBMIT\"><Column name=\"NAME\" cell=\"A1\"/></Submit></ReportWriteAttr></Report></WorkBook>";
    /**
     * Started once in start and shared by every test.
     */
    private static TestSupport.Servlet servlet;

    /**
     * The cell of column c in row 0 lists the named column of ds one value per row (divideMode 1)
     * and expands down (dir 0), so pen, book and lamp fill rows 1 to 3 and the total written in B2
     * lands in B4.
     */
    private static String column(int c, String name) {
        return "<C c=\"" + c + "\" r=\"0\"><O t=\"XMLable\" class=\"com.fr.report.cell.cellattr.core.group.DSColumn\"><Attributes dsName=\"ds\" columnName=\"" + name
                + "\"/><RG class=\"com.fr.report.cell.cellattr.core.group.FunctionGrouper\" divideMode=\"1\"/></O><Expand dir=\"0\"/></C>";
    }

    @BeforeClass
    public static void start() throws Exception {
        // With no servlet sessions, each request names its write session by the sessionID
        // parameter.
        servlet = new TestSupport.Servlet(TestSupport.home("rows.cpt", ROWS), ServletContextHandler.NO_SESSIONS);
    }

    @AfterClass
    public static void stop() throws Exception {
        servlet.close();
    }

    /**
     * Fails the test unless the answer is 200, then gives the body as text.
     */
    private static String get(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servlet.base + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return TestSupport.text(c);
    }

    /** A new write session of rows.cpt, the parameters given added: its id. */
    private static String open(String parameters) throws Exception {
        // The write page prints its session id in a script line.
        Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(get("reportlet=rows.cpt&op=write" + parameters));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void addRowCellAddsARowThatRecalculatesItsFormula() throws Exception {
        String session = open("");
        // After the first row (E1): the new row 2 has the kept formula, on its own empty qty.
        JSONObject cells = new JSONObject(get("op=write_add_row&sessionID=" + session + "&cell=E1"));
        assertEquals("book", cells.getString("A3"));
        // C2 gets a copy of the formula, =B2*2 over an empty qty, which gives 0, and the total
        // stays 2+3+1=6.
        assertEquals(0, cells.getInt("C2"));
        assertEquals(6, cells.getInt("B5"));
        cells = new JSONObject(get("op=write_cell&sessionID=" + session + "&cell=B2&value=5"));
        // Setting B2 to 5 recalculates both kept formulas: C2 = 5*2 = 10 and B5 = 2+5+3+1 = 11.
        assertEquals(10, cells.getInt("C2"));
        assertEquals(11, cells.getInt("B5"));
    }

    @Test
    public void deletedRowLeavesTheTotalAndTheSubmit() throws Exception {
        String session = open("");
        // The delete button of the second row (D2): book, 3, goes.
        assertEquals(3, new JSONObject(get("op=write_delete_row&sessionID=" + session + "&cell=D2")).getInt("B4"));
        // The template's submit names no connection, so the table is made in the default one,
        // which getConnection(null) gives.
        Connection conn = DatasourceManager.getProviderInstance().getConnection(null);
        try {
            conn.createStatement().execute("CREATE TABLE ROWS_SUBMIT (NAME VARCHAR(20))");
            // Only the two rows left are inserted, one per value of A1.
            assertEquals(2, new JSONObject(get("op=write_submit&sessionID=" + session)).getInt("submitted"));
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM ROWS_SUBMIT ORDER BY NAME");
            assertTrue(rs.next() && "lamp".equals(rs.getString(1)) && rs.next() && "pen".equals(rs.getString(1)));
            assertFalse(rs.next());
        } finally {
            conn.close();
        }
    }

    /** A row added after book (E2) as cup, lamp's deleted (D4), stashed: the reopened page submits pen, book and cup. */
    @Test
    public void stashedRowsComeBackWhereTheyWere() throws Exception {
        // An in-memory H2 platform database is set up before the first session, for the stash of
        // the user li01.
        TestSupport.platformDB("jdbc:h2:mem:process;DB_CLOSE_DELAY=-1");
        // The add on E2 puts a new row 3 under book, so cup is written to A3 and lamp moves to row
        // 4, which makes D4 lamp's delete button.
        String session = open("&fr_username=li01");
        get("op=write_add_row&sessionID=" + session + "&cell=E2");
        get("op=write_cell&sessionID=" + session + "&cell=A3&value=cup");
        get("op=write_delete_row&sessionID=" + session + "&cell=D4");
        get("op=write_stash&fr_username=li01&sessionID=" + session);
        Connection conn = DatasourceManager.getProviderInstance().getConnection(null);
        try {
            // IF NOT EXISTS and DELETE let this run whether or not
            // deletedRowLeavesTheTotalAndTheSubmit made and filled the table first, in whatever
            // order the tests run.
            conn.createStatement().execute("CREATE TABLE IF NOT EXISTS ROWS_SUBMIT (NAME VARCHAR(20)); DELETE FROM ROWS_SUBMIT");
            // A fresh session for li01 gets the stash back; its count of three equals the
            // template's own rows, so the names checked next are what show that the stash was
            // restored.
            assertEquals(3, new JSONObject(get("op=write_submit&sessionID=" + open("&fr_username=li01"))).getInt("submitted"));
            // LISTAGG joins all the names, sorted by name, into one string.
            ResultSet rs = conn.createStatement().executeQuery("SELECT LISTAGG(NAME, ' ') WITHIN GROUP (ORDER BY NAME) FROM ROWS_SUBMIT");
            assertTrue(rs.next());
            assertEquals("book cup pen", rs.getString(1));
        } finally {
            // Dropped in finally so that deletedRowLeavesTheTotalAndTheSubmit can create the table
            // again if it runs later.
            conn.createStatement().execute("DROP TABLE ROWS_SUBMIT");
            conn.close();
        }
    }
}
