/*
 * Runs the process and write-stash services end to end over HTTP against an embedded servlet
 * serving two templates, on the same in-memory H2 database as ReportProcessTest. save() creates a
 * two-node process and a task through op=process commands, and issue() then finds li01's to-do
 * instance. openTask() opens that instance's write page, with open() taking the session id from
 * the HTML, and operate() sends a process command for the instance and session. Tests check state
 * names, refusal messages, the log, a delayed issue that survives a simulated restart, and stashed
 * write-page edits per user.
 */
package com.fr.web.core.reserve;

import com.fr.TestSupport;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.cell.WriteCellElement;
import com.fr.stable.ColumnRow;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.ProcessBridge;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.write.cal.WB;
import com.fr.write.core.cal.BCE_WRITE;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProcessServiceTest {

    private static TestSupport.Servlet servlet;

    @BeforeClass
    public static void start() throws Exception {
        // the database of ReportProcessTest: the instances ProcessManager keeps have ids of one database
        TestSupport.platformDB("jdbc:h2:mem:process;DB_CLOSE_DELAY=-1");
        // Each task.cpt cell in column B, rows 0 to 4, holds a formula reading one parameter, so
        // the rendered page shows the task name, state, sender, the area report parameter and the
        // task id, in that order.
        String cell = "<C c=\"1\" r=\"%d\"><O t=\"XMLable\" class=\"com.fr.base.Formula\">=$%s</O></C>";
        // names.cpt lists an embedded set x, y, z under the header in A1, through a data column in
        // A2 that expands down (dir 0) with a text editor, giving rows A2 to A4 to edit and stash.
        // HTTP sessions are off; the report session id comes from the page instead.
        servlet = new TestSupport.Servlet(TestSupport.home("task.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s\"><CellElementList>"
                        + String.format(cell, 0, "fr_task_name") + String.format(cell, 1, "fr_task_state") + String.format(cell, 2, "fr_task_sender")
                        + String.format(cell, 3, "area") + String.format(cell, 4, "fr_task_id") + "</CellElementList></Report></WorkBook>",
                "names.cpt", "<WorkBook><TableDataMap><TableData name=\"ds\" class=\"com.fr.data.impl.EmbeddedTableData\">"
                        + "<Columns><C name=\"name\"/></Columns><Rows><R><V>x</V></R><R><V>y</V></R><R><V>z</V></R></Rows></TableData></TableDataMap>"
                        + "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList><C c=\"0\" r=\"0\"><O>name</O></C>"
                        + "<C c=\"0\" r=\"1\"><O t=\"XMLable\" class=\"com.fr.report.cell.cellattr.core.group.DSColumn\"><Attributes dsName=\"ds\" columnName=\"name\"/>"
                        + "</O><Expand dir=\"0\"/><Widget class=\"com.fr.form.ui.TextEditor\" widgetName=\"name\"/></C></CellElementList></Report></WorkBook>"),
                ServletContextHandler.NO_SESSIONS);
    }

    @AfterClass
    public static void stop() throws Exception {
        servlet.close();
    }

    private static String get(String query) throws Exception {
        // Each request is a GET of the servlet's base URL followed by the raw query, so callers
        // must encode values themselves, as save() does.
        return TestSupport.text(new URL(servlet.base + query).openConnection());
    }

    /** The session of the page the query opens. */
    private static String open(String query) throws Exception {
        // The page embeds its report session as sessionID = "digits"; the first match is taken,
        // and a page without one fails the test.
        Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(get(query));
        assertTrue(m.find());
        return m.group(1);
    }

    private static WB sheet(String session) {
        // Reads the first report of the session from the server-side session registry, cast to the
        // write-mode WB, so tests can change rows and read values without HTTP.
        return (WB) ((ReportSessionIDInfor) SessionDealWith.getSessionIDInfor(session)).getReport2Show(0);
    }

    private static String process(String user, String query) throws Exception {
        // fr_username names the acting user on each call; the command itself comes from the cmd
        // value and its extra parameters.
        return get("op=process&fr_username=" + user + "&" + query);
    }

    private static JSONObject only(String list) throws Exception {
        JSONArray array = new JSONArray(list);
        // The whole list is the failure message, so a wrong count shows what came back.
        assertEquals(list, 1, array.length());
        return array.getJSONObject(0);
    }

    /** A task of a new process "Budget" (li01 fills task.cpt for the area north, wang checks it), issued; li01's instance to do. */
    private static JSONObject issue(String name) throws Exception {
        save(name, "");
        return only(process("li01", "cmd=todo&word=" + name));
    }

    /** Saves the task of a new process "Budget" to be issued at startTime (empty: at once); its id. */
    private static long save(String name, String startTime) throws Exception {
        // Nodes are sent as JSON: fill by li01 with the area=north parameter, check by wang with
        // none, each with its own authority string.
        String node = "{name:'%s', authority:'%s', needAllComplete:true, reportControl:[{reportPath:'task.cpt', operator:'1##1##%s', parameters:[%s]}]}";
        String nodes = String.format(node, "fill", "10000110000", "li01", "{name:'area', value:'north'}") + "," + String.format(node, "check", "01110011000", "wang", "");
        JSONObject process = new JSONObject(process("li01", "cmd=save_process&process=" + URLEncoder.encode("{name:'Budget', nodes:[" + nodes + "]}", "UTF-8")));
        // The operator comes back as "1##1##wang"; substring(6) drops the six-character "1##1##"
        // prefix, so this checks that the second node kept wang.
        assertEquals("wang", process.getJSONArray("nodes").getJSONObject(1).getJSONArray("reportControl").getJSONObject(0).getString("operator").substring(6));
        // startTime is either empty, issuing at once, or the formatted time passed in by the
        // restart test.
        String task = "{name:'" + name + "', processId:" + process.getLong("id") + ", deadLineDate:3, deadLineType:'d', startTime:'" + startTime + "', onlyOnce:true}";
        JSONObject saved = new JSONObject(process("li01", "cmd=save_task&task=" + URLEncoder.encode(task, "UTF-8")));
        assertEquals(name, saved.getString("name"));
        // The task must also be listed by cmd=tasks before its id is returned.
        assertTrue(process("li01", "cmd=tasks").contains("\"name\":\"" + name + "\""));
        return saved.getLong("id");
    }

    /** The write page of the instance for the user. */
    private static String openTask(JSONObject instance, String user) throws Exception {
        // The instance id goes as __processtaskid__ and its task's id as __allprocesstaskid__; the
        // returned session is what operate() needs later.
        return open("reportlet=task.cpt&op=write&fr_username=" + user + "&__processtaskid__=" + instance.getLong("id") + "&__allprocesstaskid__=" + instance.getLong("taskId"));
    }

    private static String operate(String user, JSONObject instance, String session, String cmd) throws Exception {
        return process(user, "cmd=" + cmd + "&__processtaskid__=" + instance.getLong("id") + "&sessionID=" + session);
    }

    @Test
    public void taskParametersShowInItsReport() throws Exception {
        JSONObject instance = issue("Params");
        // Tags become spaces and runs of whitespace become one space, leaving the five cell
        // values: Params, state 0, li01, north, and a task id value that must begin with the
        // task's id and go on with more digits.
        String content = get("op=page_content&sessionID=" + openTask(instance, "li01")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(content, content.matches(" ?Params 0 li01 north " + instance.getLong("taskId") + "\\d+ ?"));
    }

    /** A task saved to be issued in a few seconds, the server restarted before then: the start issues it on time. */
    @Test
    public void taskIssuedLaterIsIssuedAfterARestart() throws Exception {
        // The start time is three seconds ahead, in the text form save() sends.
        long id = save("Later", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000)));
        // the server stops, its timers with it, and starts again
        ProcessManager.clearIssue(id);
        // Dropping the pending timer and resetting the flag makes waitForRun repeat the manager's
        // startup, which has to find the saved task in the database and schedule it again.
        ProcessManager.initialized = false;
        ProcessBridge.getInstance().waitForRun();
        // Right after the restart nothing is issued yet, so a task issued at once would fail here.
        assertEquals(0, new JSONArray(process("li01", "cmd=todo&word=Later")).length());
        // Polls every 100 ms for at most 100 tries, about ten seconds, stopping as soon as the
        // task shows in li01's to-do list.
        for (int i = 0; i < 100 && new JSONArray(process("li01", "cmd=todo&word=Later")).length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("To report", only(process("li01", "cmd=todo&word=Later")).getString("stateName"));
    }

    @Test
    public void taskWalkedFromIssueToCloseByTwoUsers() throws Exception {
        JSONObject fill = issue("Walk");
        String ok = "{\"success\":true}";
        // li01 reports the fill node (nodeIdx=0) from a fresh write page, which moves the instance
        // to wang as "To check".
        assertEquals(ok, operate("li01", fill, openTask(fill, "li01"), "report&nodeIdx=0"));
        JSONObject check = only(process("wang", "cmd=todo&word=Walk"));
        assertEquals("To check", check.getString("stateName"));
        // wang sends it back; li01's instance then reads "Roll back", and his next report, without
        // nodeIdx, sends it to wang again.
        assertEquals(ok, operate("wang", check, openTask(check, "wang"), "back"));

        fill = only(process("li01", "cmd=todo&word=Walk"));
        assertEquals("Roll back", fill.getString("stateName"));
        assertEquals(ok, operate("li01", fill, openTask(fill, "li01"), "report"));
        check = only(process("wang", "cmd=todo&word=Walk"));
        // One session serves both wang's note and his pass; after the pass wang has no to-do left
        // for the task.
        String session = openTask(check, "wang");
        assertEquals(ok, operate("wang", check, session, "note&message=fine"));
        assertEquals(ok, operate("wang", check, session, "pass"));

        assertEquals(0, new JSONArray(process("wang", "cmd=todo&word=Walk")).length());
        assertEquals("Closed", only(process("li01", "cmd=done&word=Walk")).getString("stateName"));
        assertTrue(process("li01", "cmd=processes").contains("\"name\":\"Budget\""));
        StringBuilder log = new StringBuilder();
        // Only log entries of task Walk are kept, each as operator name and message; the expected
        // text holds li01's two reports and none of wang's back, note or pass.
        JSONArray logs = new JSONArray(process("li01", "cmd=log"));
        for (int i = 0; i < logs.length(); i++) {
            if ("Walk".equals(logs.getJSONObject(i).optString("taskName"))) {
                log.append(logs.getJSONObject(i).getString("operatorName")).append(' ').append(logs.getJSONObject(i).getString("message")).append(", ");
            }
        }
        // li01's own entries, not wang's
        assertEquals("Li(li01) report, Li(li01) report, ", log.toString());
    }

    @Test
    public void userWhoDoesNotUndertakeTheTaskIsRefused() throws Exception {
        JSONObject fill = issue("Refused");
        String session = openTask(fill, "li01");
        // A user who does not hold the instance gets the same refusal text for every operation.
        String refused = "{\"success\":false,\"message\":\"You have no privilege for this task.\"}";
        // wang acts on li01's fill instance through li01's page session and is refused for report
        // and note; li01 himself then reports.
        assertEquals(refused, operate("wang", fill, session, "report"));
        assertEquals(refused, operate("wang", fill, session, "note&message=x"));
        assertEquals("{\"success\":true}", operate("li01", fill, session, "report&nodeIdx=0"));

        JSONObject check = only(process("wang", "cmd=todo&word=Refused"));
        // At the check node the roles reverse, so li01 cannot close wang's instance.
        assertEquals(refused, operate("li01", check, session, "close"));
        // a page opened at a node the task has left
        assertEquals("{\"success\":false,\"message\":\"completed node\"}", operate("wang", check, session, "pass&nodeIdx=0"));
        assertEquals("{\"success\":true}", operate("wang", check, session, "close"));
        assertEquals("Closed", only(process("li01", "cmd=done&word=Refused")).getString("stateName"));
    }

    /** An entry, a row added under x and y deleted, stashed by li01: his reopened page has them, wang's has not. */
    @Test
    public void stashComesBackIntoTheReopenedWritePage() throws Exception {
        // Rows start as A2 x, A3 y, A4 z. A2 becomes x2, and a row appended under it pushes y to
        // A4 and z to A5. The new A3 gets w, and the row at index 3 (A4, holding y) is deleted.
        String session = open("reportlet=names.cpt&op=write&fr_username=li01");
        get("op=write_cell&cell=A2&value=x2&sessionID=" + session);
        WB sheet = sheet(session);
        sheet.simpleAppendData(ColumnRow.valueOf(0, 1), false, 1, false, false);
        get("op=write_cell&cell=A3&value=w&sessionID=" + session);
        sheet.simpleDeleteData(ColumnRow.valueOf(0, 3));
        assertEquals("{\"stashed\":true}", get("op=write_stash&fr_username=li01&sessionID=" + session));

        // li01's reopened page has the stashed state x2, w, y, z: the inserted row is flagged new,
        // y stays but is flagged deleted, and the rendered HTML shows x2.
        String reopened = open("reportlet=names.cpt&op=write&fr_username=li01");
        sheet = sheet(reopened);
        assertEquals("x2 w y z", sheet.getCellValue(0, 1) + " " + sheet.getCellValue(0, 2) + " " + sheet.getCellValue(0, 3) + " " + sheet.getCellValue(0, 4));
        assertTrue(((BCE_WRITE) sheet.getCellElement(0, 2)).isNewInsert());
        assertTrue(((WriteCellElement) sheet.getCellElement(0, 3)).isDel());
        assertTrue(get("op=page_content&sessionID=" + reopened).contains(">x2</td>"));
        // wang has no stash, so his page shows the template's x in A2.
        assertEquals("x", sheet(open("reportlet=names.cpt&op=write&fr_username=wang")).getCellValue(0, 1));

        // Clearing answers stashed false, and li01's next page is back to x.
        assertEquals("{\"stashed\":false}", get("op=write_clear_stash&fr_username=li01&sessionID=" + reopened));
        assertEquals("x", sheet(open("reportlet=names.cpt&op=write&fr_username=li01")).getCellValue(0, 1));
    }

    /** Stashes of one report with no user, by li01, then by wang: each replaces the one before, which its user alone gets back. */
    @Test
    public void laterStashOfTheReportReplacesTheOneBefore() throws Exception {
        String session = open("reportlet=names.cpt&op=write&fr_username=wang");
        get("op=write_cell&cell=A2&value=w&sessionID=" + session);
        // The three stashes of wang's session go without a user, as li01, then as wang, and each
        // answers stashed true.
        assertEquals("{\"stashed\":true}", get("op=write_stash&sessionID=" + session));
        assertEquals("{\"stashed\":true}", get("op=write_stash&fr_username=li01&sessionID=" + session));
        assertEquals("{\"stashed\":true}", get("op=write_stash&fr_username=wang&sessionID=" + session));
        // li01 gets x because his stash was replaced by wang's, and wang gets w.
        assertEquals("x", sheet(open("reportlet=names.cpt&op=write&fr_username=li01")).getCellValue(0, 1));
        // The clear after this removes wang's stash, so later pages of names.cpt opened by wang
        // start from x again, as stashComesBackIntoTheReopenedWritePage expects.
        assertEquals("w", sheet(open("reportlet=names.cpt&op=write&fr_username=wang")).getCellValue(0, 1));
        get("op=write_clear_stash&fr_username=wang&sessionID=" + session);
    }
}
