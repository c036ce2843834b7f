/*
 * Checks "view" actor execution and how view cells are written to HTML. regionTree() executes a
 * grouped region/amount sheet with tree toggle widgets into an AnalysisRWorkSheet. writer() builds
 * a ViewCellWriter over a fresh view session and a request stub, and td() renders one cell into a
 * TD tag. The tests check the result sheet's parent–son links, the tree and sort attributes
 * written on each TD, a button's widget config, and finally the served view page.
 */
package com.fr.stable;

import com.fr.data.impl.EmbeddedTableData;
import com.fr.form.ui.Button;
import com.fr.json.JSONObject;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.DefaultViewCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.web.button.form.TreeNodeToggleButton;
import com.fr.report.worksheet.AnalysisRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.html.Tag;
import com.fr.TestSupport;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.output.html.chwriter.HtmlWriteCellBox;
import com.fr.web.output.html.chwriter.ViewCellWriter;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewActorTest {

    /**
     * The cell is bound to a "ds" column. When leftParent is given, it also gets an explicit left
     * parent at that column and row, with leftParentDefault off.
     */
    private static DefaultTemplateCellElement column(int c, int r, String name, ColumnRow leftParent) throws Exception {
        DefaultTemplateCellElement cell = TestSupport.column(c, r, name);
        if (leftParent != null) {
            // dir 0 keeps the same expand direction as the plain column cell.
            cell.setCellExpandAttr(read(new CellExpandAttr(), "<Expand dir=\"0\" leftParentDefault=\"false\" leftC=\"" + leftParent.getColumn() + "\" leftR=\"" + leftParent.getRow() + "\"/>"));
        }
        return cell;
    }

    /** A1 the regions, a tree node; B2 the amounts of each region, in the rows below it. */
    private static AnalysisRWorkSheet regionTree() throws Exception {
        AnalyRWorkBook book = new AnalyRWorkBook(new HashMap());
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"region\"/><C name=\"amount\" class=\"java.lang.Integer\"/></Columns>"
                + "<Rows><R><V>East</V><V>10</V></R><R><V>West</V><V>20</V></R><R><V>East</V><V>5</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        DefaultTemplateCellElement region = column(0, 0, "region", null);
        // Both cells carry a TreeNodeToggleButton, so the expanded copies render as tree nodes.
        region.setWidget(new TreeNodeToggleButton());
        sheet.addCellElement(region);
        // B2's left parent is A1, so each region's amounts expand in the rows below that region.
        DefaultTemplateCellElement amount = column(1, 1, "amount", ColumnRow.valueOf(0, 0));
        amount.setWidget(new TreeNodeToggleButton());
        sheet.addCellElement(amount);
        // The "view" actor makes execution yield an AnalysisRWorkSheet.
        return (AnalysisRWorkSheet) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("view"));
    }

    @Test
    public void viewCellsKnowTheirSons() throws Exception {
        AnalysisRWorkSheet rs = regionTree();
        DefaultViewCellElement east = (DefaultViewCellElement) rs.getAnalyCellElement(0, 0);
        assertEquals("East", east.getValue());
        // East has two son cells, its amounts 10 and 5, in that order.
        assertEquals(2, east.getSonBoxCEs().size());
        assertEquals(5, ((DefaultViewCellElement) east.getSonBoxCEs().get(1)).getValue());
        // East sits at row 0 and its amounts at rows 1 and 2, so West lands on row 3.
        assertEquals("West", rs.getAnalyCellElement(0, 3).getValue());
        assertTrue(rs.getAnalyCellElement(0, 3).getWidget() instanceof TreeNodeToggleButton);
    }

    /** The writer of the second report of a view session. */
    private static ViewCellWriter writer() {
        ReportSessionIDInfor session = new ReportSessionIDInfor("127.0.0.1", new HashMap(), new AnalyRWorkBook(new HashMap()), "t", "t.cpt", ActorFactory.getActor("view"), null);
        // A request of no parameters and no headers.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ViewActorTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> null);
        // Report index 1 is what later appears as reportIndex in the written JSON.
        return new ViewCellWriter(new ReportRepositoryDeal(req, session), 1, null, true);
    }

    private static Tag td(ViewCellWriter writer, CellElement ce) {
        return writer.createTDTag(new HtmlWriteCellBox(ce, 1, 1, 80, 20));
    }

    @Test
    public void treeNodesToggleTheirSonsAndSortableCellsSayHow() throws Exception {
        AnalysisRWorkSheet rs = regionTree();
        DefaultViewCellElement east = (DefaultViewCellElement) rs.getAnalyCellElement(0, 0);
        // These values reappear on the TD as its "at" and "ast" attributes.
        east.setAnalysisType(1);
        east.setSortType(2);
        ViewCellWriter writer = writer();
        Tag eastTd = td(writer, east);
        // (1, 2) is the amount 5, a leaf under East.
        Tag fiveTd = td(writer, rs.getAnalyCellElement(1, 2));
        assertTrue(eastTd.toHtml(), eastTd.toHtml().contains("x-treenode-unexpand") && eastTd.toHtml().contains(">East</span>"));
        assertFalse(eastTd.toHtml().contains("no-child"));
        // "no-child" marks the leaf; East, which has sons, lacks it.
        assertTrue(fiveTd.toHtml().contains("no-child"));
        assertEquals("1", eastTd.getAttr("at"));
        assertEquals("2", eastTd.getAttr("ast"));
        assertEquals(null, fiveTd.getAttr("at"));
        // cef names the template cell a result cell came from: 5 was expanded from B2.
        assertEquals("B2", fiveTd.getAttr("cef"));

        // This runs after both TDs exist, and only then is their "tree" attribute read.
        writer.dealWithAllTreeNodeRelation(Calculator.createCalculator());
        // East toggles the rows of its amounts; an amount hangs on East.
        JSONObject eastTree = new JSONObject(eastTd.getAttr("tree"));
        assertEquals("[-1,1,2]", eastTree.getJSONArray("relativeIndexList").toString());
        assertEquals("null", eastTree.getString("parNode"));
        assertEquals(1, eastTree.getInt("reportIndex"));
        // The amount's parent node is named by its template cell, A1.
        assertEquals("A1", new JSONObject(fiveTd.getAttr("tree")).getString("parNode"));
    }

    @Test
    public void aButtonKnowsTheReportItStandsIn() throws Exception {
        DefaultViewCellElement ce = new DefaultViewCellElement(null, "go", null);
        ce.setWidget(new Button());
        // The "widget" attribute holds the button's JSON config, carrying the cell value and the
        // writer's report index.
        JSONObject config = new JSONObject(td(writer(), ce).getAttr("widget"));
        assertEquals("go", config.getString("value"));
        assertEquals(1, config.getInt("reportIndex"));
    }

    private static String get(String base, String query) throws Exception {
        return TestSupport.text(new URL(base + query).openConnection());
    }

    @Test
    public void theServletAnswersTheViewPageAndItsSheet() throws Exception {
        File home = TestSupport.home("v.cpt", "<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Hello</O></C></CellElementList></Report></WorkBook>");
        try (TestSupport.Servlet servlet = new TestSupport.Servlet(home, ServletContextHandler.NO_SESSIONS)) {
            String base = servlet.base;
            String page = get(base, "reportlet=v.cpt&op=view");
            // The session id is taken from the page's script, and the next request needs it.
            Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(page);
            // The page carries the view's script, which collapses and expands the tree nodes.
            assertTrue(m.find() && page.contains("FR.TreeNode = {"));
            // The whole sheet, each cell telling the template cell it was expanded from.
            String content = get(base, "op=page_content&sessionID=" + m.group(1));
            // The A1 cell is written with id "A1-0" and cef "A1".
            assertTrue(content, content.contains("id=\"A1-0\" cef=\"A1\"") && content.contains(">Hello<"));
        }
    }
}
