package com.fr.stable;

import com.fr.base.BaseUtils;
import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.base.TemplateUtils;
import com.fr.base.present.Present;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.general.Inter;
import com.fr.general.LogConfig;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetChainProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.layer.BoxCEFactory;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.stable.fun.Actor;
import com.fr.report.web.ToolBarManager;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.ElementCaseResultWorkSheet;
import com.fr.report.worksheet.FormElementCase;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.script.ExTool;
import com.fr.stable.web.Repository;
import com.fr.web.cache.ReportCache;
import com.fr.web.cache.ReportEntry;
import com.fr.web.RepositoryHelper;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.ReportWebUtils;

import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The actor of page mode, and what the other modes (view, write) do alike: the report is
 * calculated whole (or page by page when large), each cell keeps its presented value, and the
 * browser gets the paged HTML page.
 */
public abstract class AbstractActor implements Actor {

    /** The page the browser gets, rendered with the map of createContext4Tpl. */
    private static final String PAGE_TEMPLATE = "/com/fr/web/core/tpl/page.html";

    public String description() {
        return Inter.getLocText("FR-Engine-Reportlet_Net");
    }

    public String panelType() {
        return "page";
    }

    public String mainJavaScriptPath() {
        return "/com/fr/web/core/js/page.js";
    }

    /** A large-data sheet is calculated page by page as its pages are asked for. */
    public boolean canCalculateOnDemand() {
        return true;
    }

    public boolean supportPolyExecute() {
        return true;
    }

    /** Page results are not recalculated, so no cell relations are kept. */
    public boolean considerBuildRelation() {
        return false;
    }

    public boolean shouldRecord() {
        // Whether executions in this mode are logged follows the log configuration.
        return LogConfig.getLogConfig().isRecordExe4page();
    }

    /** Plain cells of a sheet may be calculated before the expansion. */
    public boolean willPreCalculate() {
        return true;
    }

    public ResultWorkBook createResultBook(Map map) {
        return new PageRWorkBook(map);
    }

    public ReportCache createReportCache(TemplateWorkBook book, ReportEntry reportEntry, Map parameterMap, boolean useCache) {
        // Sorting the parameters in a TreeMap gives the same key whatever their order. The mode
        // prefix keeps page and write results apart. parameterMap must not be null when useCache
        // is set, as a TreeMap cannot be built from null.
        return useCache ? ReportCache.getReportCache(panelType() + ":" + reportEntry.getBookPath() + ":" + new TreeMap(parameterMap)) : null;
    }

    public ResultWorkBook getResultBookFromCacheIfNeed(TemplateWorkBook book, String bookPath, ReportCache cache, Map parameterMap, int reportIndex) {
        // Without a cache only the asked report is executed.
        if (cache == null) {
            return book.execute(parameterMap, this, reportIndex);
        }
        // Locked on the cache, so concurrent requests for the same key execute the book once.
        synchronized (cache) {
            if (cache.getResultWorkBook() == null) {
                // The whole book is executed, not one report, so the cached result serves every
                // report index.
                cache.setResultWorkBook(book.execute(parameterMap, this));
            }
            return cache.getResultWorkBook();
        }
    }

    public BoxCEFactory createBoxFactory() {
        return new BoxCEFactory();
    }

    /** The result sheet; a form's report block keeps its context, for formulas that reach into it. */
    public AbstractResECWorkSheet createResultECWorkSheet(PageContext context) {
        if (context.getElementCase() instanceof FormElementCase) {
            return new ElementCaseResultWorkSheet(context);
        }
        return new PageRWorkSheet();
    }

    public ResultECBlock createResultECBlock() {
        return new ResultECBlock();
    }

    public void cacheCellElement(AbstractResECWorkSheet sheet, int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress) {
        sheet.cacheCellElement(maxMemoryColumnCount, maxMemoryRowCount, needCompress);
    }

    /** Nothing of the calculation is kept for later. */
    public void release(SheetExecutor executor) {
    }

    /** The attributes of the template cell are shared; the engine copies them before it changes one. */
    public OptionalAttribute cloneOptionalAttribute(OptionalAttribute attribute) {
        return attribute;
    }

    public CellElementAttribute createHyperCellAttr() {
        return CellElementAttribute.NAMEHYPERLINKGROUP;
    }

    public CellElementAttribute createCellGUIAttr() {
        return CellElementAttribute.CELLGUIATTR;
    }

    public CellElementAttribute createWidgetAttr() {
        return CellElementAttribute.WIDGET;
    }

    /**
     * A formula kept in the result keeps its result, and its text moved to the result cell's
     * place. The leading "=" is dropped before the move.
     */
    public void buildRelation(ExTool exTool, Calculator calculator, Formula formula, Formula boxFormula, BoxCEProvider value) {
        ResultFormula result = new ResultFormula(formula);
        // substring(1) drops the "=" ("=A1+B1" gives "A1+B1"), so the content must have at least
        // one character. The position is 0-based and is restored once the text has been moved.
        result.setTransferContent(calculator.exStatement(ColumnRow.valueOf(value.getColumn(), value.getRow()), boxFormula.getContent().substring(1)));
        value.setValue(result);
    }

    /** The cell shows the presented value in place of its own. */
    public void present(CellElement cell, Present present, Object value) {
        cell.setValue(value);
    }

    /** The pages of the result book, on the paper each of its reports is set to. */
    public PageSetChainProvider getPageSet(ResultWorkBook book) {
        return book.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(book));
    }

    /** The toolbars of page mode set in the book, else on the server, else the default page toolbar. */
    public ToolBarManager[] toolbarManagers(Repository repo) {
        // Toolbar index 0 asks for the page toolbar; write mode asks with 1.
        ToolBarManager[] managers = ReportUtils.getToolBarFromWorkBook(((ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repo)).getContextBook(), 0);
        return managers == null ? new ToolBarManager[]{ToolBarManager.createDefaultPageToolBar()} : managers;
    }

    /** The settings of the page pane: whether the page is shown at the centre of the window. */
    public JSONObject panelConfig(Repository repo) throws JSONException {
        JSONObject config = new JSONObject();
        ReportSessionIDInfor session = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repo);
        config.put("center", ReportUtils.isWebPageViewAtCenter(session.getContextBook().getReportWebAttr()));
        return config;
    }

    public Map<String, Object> createContext4Tpl(HttpServletRequest request, ReportSessionIDInfor rsii) {
        return ReportWebUtils.context4PageTpl(request, rsii);
    }

    /** Page mode sends no report attributes of its own to a mobile client. */
    public JSONObject createReportWebAttr4Mobile(HttpServletRequest request, ReportSessionIDInfor rsii) throws JSONException {
        return null;
    }

    /**
     * Writes the HTML page rendered from the page template with the map; its script begins with
     * the mode's own (mainJavaScriptPath), where the mode has one.
     */
    public void flushHtml(HttpServletRequest req, HttpServletResponse res, Map paras, ReportSessionIDInfor infor) throws Exception {
        String main = BaseUtils.readResourceAsString(mainJavaScriptPath());
        if (main != null) {
            // The mode's script is put ahead of the script already in the map, with a newline
            // between them.
            paras.put("script", main + '\n' + paras.get("script"));
        }
        // The charset is set before getWriter, so the writer encodes the page as UTF-8.
        res.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = res.getWriter();
        writer.write(TemplateUtils.renderTemplate(PAGE_TEMPLATE, paras));
        // The writer is flushed but not closed; the container closes the response.
        writer.flush();
    }
}
