package com.fr.web.core.reserve;

import com.fr.json.JSONObject;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ReportPageProvider;
import com.fr.report.worksheet.AnalysisRWorkSheet;
import com.fr.stable.ViewActor;
import com.fr.stable.WriteActor;
import com.fr.stable.html.Tag;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.reportcase.WebElementReportCase;
import com.fr.web.output.html.HTMLOutlet;
import com.fr.web.output.html.chwriter.CellHtmlWriter;
import com.fr.web.output.html.chwriter.PageCellWriter;
import com.fr.web.output.html.chwriter.ViewCellWriter;
import com.fr.web.output.json.JSONOutlet;
import com.fr.web.utils.WebUtils;
import com.fr.write.cal.WB;
import com.fr.write.web.chwriter.WriteCellWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * op=page_content&amp;sessionID=..&amp;pn=N: page N (from 1; default 1) of a session's report as
 * HTML, a div whose attribute "pages" holds the page count (-1 while it is not known); to a phone
 * or tablet the page as JSON; a view session's sheets whole.
 */
public class PageContentService {

    private PageContentService() {
    }

    public static void dealWithPageContent(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        // View sessions are checked first, so phones also get a view session's sheets whole as
        // HTML.
        if (infor.getActor() instanceof ViewActor) {
            writeView(req, res, infor);
            return;
        }
        // A write session on a phone falls through to the paged JSON below; only other devices get
        // the whole sheet.
        if (infor.getActor() instanceof WriteActor && !WebUtils.getDevice(req).isMobile()) {
            writeWrite(req, res, infor);
            return;
        }
        String pn = WebUtils.getHTTPRequestParameter(req, "pn");
        // pn counts from 1, and a non-numeric pn throws NumberFormatException. A null page is
        // answered as an empty JSON object or an empty div.
        ReportPageProvider page = infor.getReportPage(pn == null ? 1 : Integer.parseInt(pn));
        if (WebUtils.getDevice(req).isMobile()) {
            // Phones always get JSON, an empty object when there is no page.
            WebUtils.printAsJSON(res, page == null ? new JSONObject() : new JSONOutlet(page, new ReportRepositoryDeal(req, infor)).out());
            return;
        }
        // The count is read before the page is written and may still be -1 while paging goes on.
        Tag tag = new Tag("div").cls("pageContentDIV").attr("pages", String.valueOf(infor.getPageCount()));
        if (page != null) {
            ReportRepositoryDeal repo = new ReportRepositoryDeal(req, infor);
            CellHtmlWriter cellWriter = new PageCellWriter(repo, 0, page.getReportSettings(), false);
            cellWriter.setQuickModel(repo.getBrowser().isQuirksModel());
            HTMLOutlet outlet = new HTMLOutlet(page, cellWriter, repo);
            // A page without page attributes has no frozen rows or columns.
            outlet.setFrozenColumnRow(page.getReportPageAttr() == null ? null : page.getReportPageAttr().getFreezeColumnRow());
            outlet.setShowHeaderAndFooter(true);
            outlet.out(tag);
        }
        write(res, tag);
    }

    /**
     * The data analysis view shows its sheets whole, on one page, through the view's cell writer:
     * tree nodes to collapse and expand, cells to sort.
     */
    private static void writeView(HttpServletRequest req, HttpServletResponse res, ReportSessionIDInfor infor) throws Exception {
        // pages is always 1 here, because every sheet is written into this one div.
        Tag tag = new Tag("div").cls("pageContentDIV").attr("pages", "1");
        ResultWorkBook book = infor.getWorkBook2Show();
        ReportRepositoryDeal repo = new ReportRepositoryDeal(req, infor);
        for (int i = 0; i < book.getReportCount(); i++) {
            // Only analysis sheets are written; the book's other sheets add nothing to the div.
            if (book.getResultReport(i) instanceof AnalysisRWorkSheet) {
                // Each sheet gets its own writer with its own index. Its tree node relations are
                // dealt with only after that sheet is written.
                ViewCellWriter cellWriter = new ViewCellWriter(repo, i, null, true);
                ((AnalysisRWorkSheet) book.getResultReport(i)).writeHtml(tag, HTMLWriter.getInstance(), cellWriter, i, repo);
                cellWriter.dealWithAllTreeNodeRelation(repo.getCalculator());
            }
        }
        write(res, tag);
    }

    /**
     * A data-entry sheet is shown whole, on one page, its editor cells written by the write cell
     * writer, which keeps their configs in the sheet (the td's attribute "editor" names the cell).
     */
    private static void writeWrite(HttpServletRequest req, HttpServletResponse res, ReportSessionIDInfor infor) throws Exception {
        Tag tag = new Tag("div").cls("pageContentDIV").attr("pages", "1");
        // Only sheet 0 is shown, and the cast requires it to be a write sheet.
        WB sheet = (WB) infor.getReport2Show(0);
        ReportRepositoryDeal repo = new ReportRepositoryDeal(req, infor);
        WriteCellWriter cellWriter = new WriteCellWriter(repo, 0, sheet);
        tag.sub(HTMLWriter.getInstance().writeReportToHtml(new WebElementReportCase(sheet, repo), 0, cellWriter, repo, null));
        write(res, tag);
    }

    private static void write(HttpServletResponse res, Tag tag) throws Exception {
        // The content type is set before the writer is made, since a servlet response takes
        // character encoding changes only until its writer is obtained.
        res.setContentType("text/html");
        PrintWriter writer = WebUtils.createPrintWriter(res);
        writer.print(tag.toHtml());
        writer.flush();
    }
}
