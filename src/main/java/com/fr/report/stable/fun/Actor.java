package com.fr.report.stable.fun;

import com.fr.base.Formula;
import com.fr.base.present.Present;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.core.layer.BoxCEFactory;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.script.ExTool;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.page.PageSetChainProvider;
import com.fr.report.web.ToolBarManager;
import com.fr.stable.web.Repository;
import com.fr.web.cache.ReportCache;
import com.fr.web.cache.ReportEntry;
import com.fr.web.core.ReportSessionIDInfor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * How a template is run and shown: page, data analysis (view) or data entry (write). It makes the
 * result books and cells of its mode and decides what the engine does along the way.
 */
public interface Actor {

    /**
     * A text naming this mode.
     */
    String description();

    String panelType();

    String mainJavaScriptPath();

    /**
     * Whether a large-data (layer) sheet may be computed page by page in this mode.
     */
    boolean canCalculateOnDemand();

    boolean supportPolyExecute();

    boolean considerBuildRelation();

    boolean shouldRecord();

    /**
     * A new, empty result book of this mode; the map is the caller's.
     */
    ResultWorkBook createResultBook(Map map);

    /** The cache of the template's result for the parameters; null when no cache is used. */
    ReportCache createReportCache(TemplateWorkBook book, ReportEntry reportEntry, Map parameterMap, boolean useCache);

    /**
     * The result book kept in the cache, else the book executed whole and kept; with no cache, the
     * sheet of the index executed (-1 every sheet).
     */
    ResultWorkBook getResultBookFromCacheIfNeed(TemplateWorkBook book, String bookPath, ReportCache cache, Map parameterMap, int reportIndex);

    /**
     * The factory of the expanded cells of this mode.
     */
    BoxCEFactory createBoxFactory();

    /**
     * The result sheet of this mode that the context fills.
     */
    AbstractResECWorkSheet createResultECWorkSheet(PageContext context);

    /**
     * Whether plain cells may be calculated before the expansion.
     */
    boolean willPreCalculate();

    /**
     * Frees or keeps what the calculation left, as this mode needs it later.
     */
    void release(SheetExecutor executor);

    /**
     * Keeps a formula of a result cell with what it refers to, when this mode recalculates.
     */
    void buildRelation(ExTool exTool, Calculator calculator, Formula formula, Formula boxFormula, BoxCEProvider value);

    /**
     * The result block of this mode, to be filled from a template block.
     */
    ResultECBlock createResultECBlock();

    /**
     * Lets the result sheet keep its cells outside memory as this mode allows.
     */
    void cacheCellElement(AbstractResECWorkSheet sheet, int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress);

    /**
     * The optional attribute a result cell of this mode gets from its template cell.
     */
    OptionalAttribute cloneOptionalAttribute(OptionalAttribute attribute);

    /**
     * Each of these makes the attribute of its kind for a result cell of this mode.
     */
    CellElementAttribute createHyperCellAttr();

    CellElementAttribute createCellGUIAttr();

    CellElementAttribute createWidgetAttr();

    /**
     * Keeps the shown value of a result cell as this mode needs it.
     */
    void present(CellElement cell, Present present, Object value);

    /** The pages of the result book as this mode shows them. */
    PageSetChainProvider getPageSet(ResultWorkBook book);

    /** The toolbars of this mode's page; null for none. */
    ToolBarManager[] toolbarManagers(Repository repo);

    /** The settings of this mode's pane in the page. */
    JSONObject panelConfig(Repository repo) throws JSONException;

    /** The map the page template of this mode is rendered with. */
    Map<String, Object> createContext4Tpl(HttpServletRequest request, ReportSessionIDInfor rsii);

    /** The report settings of this mode sent to a mobile client; null for none. */
    JSONObject createReportWebAttr4Mobile(HttpServletRequest request, ReportSessionIDInfor rsii) throws JSONException;

    /** Writes the page of this mode, rendered with the map. */
    void flushHtml(HttpServletRequest req, HttpServletResponse res, Map paras, ReportSessionIDInfor infor) throws Exception;
}
