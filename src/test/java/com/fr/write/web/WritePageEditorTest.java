package com.fr.write.web;

import com.fr.TestSupport;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WritePageEditorTest {

    private static String get(String url) throws Exception {
        return TestSupport.text(new URL(url).openConnection());
    }

    /**
     * The editor a template file gives a cell reaches the write page: its td is an editor; a formula the file keeps for writing shows its result and is recalculated.
     */
    @Test
    public void editorOfATemplateCellReachesTheWritePage() throws Exception {
        // B1 holds 1 with a NumberEditor, and C1 keeps =B1*2 for writing, so the page shows 2 in
        // C1.
        File home = TestSupport.home("edit.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>a</O></C><C c=\"1\" r=\"0\"><O t=\"I\">1</O><Widget class=\"com.fr.form.ui.NumberEditor\" widgetName=\"amount\"/></C>"
                + "<C c=\"2\" r=\"0\"><O t=\"XMLable\" class=\"com.fr.base.Formula\" reserveOnWriteOrAnaly=\"true\">=B1*2</O></C>"
                + "</CellElementList></Report></WorkBook>");
        // NO_SESSIONS: the session is carried only by the sessionID parameter, not by a servlet
        // session.
        try (TestSupport.Servlet servlet = new TestSupport.Servlet(home, ServletContextHandler.NO_SESSIONS)) {
            String base = servlet.base;
            // The write page holds the session id as sessionID = "digits", and both later requests
            // reuse it.
            Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(get(base + "reportlet=edit.cpt&op=write"));
            assertTrue(m.find());
            String content = get(base + "op=page_content&sessionID=" + m.group(1));
            // [^>]* lets other attributes come before editor.
            assertTrue(content, Pattern.compile("<td[^>]*editor=\"B1\"").matcher(content).find());
            // A cell without an editor is plain text.
            assertTrue(content, content.contains(">a</td>") && content.contains(">2</td>"));
            // Writing 5 into B1 answers with the recalculated cells as JSON: C1 = 5 * 2 = 10.
            assertEquals("{\"C1\":10}", get(base + "op=write_cell&cell=B1&value=5&sessionID=" + m.group(1)));
        }
    }
}
