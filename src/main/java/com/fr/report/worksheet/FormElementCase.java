/*
 * Keeps an element case embedded in a form: its template cells, report attributes and a table data
 * source, and turns them into computed results that are cached in a widget session. executeAll
 * builds a result workbook from the data source and stores each result report in the session under
 * the report's name. generateNewPageSet, resolveVariable and resolveExpandAttr then look up the
 * cached result by this case's name, so a result must be cached before they can return anything
 * but empty values. Pages are laid out on a zero-margin paper and written out as JSON, HTML or an
 * image at 96 dpi. XML reading and writing covers the cells plus the ReportAttrSet and
 * WorkSheetAttr children, while the workbook-level accessors throw UnsupportedOperationException.
 */
package com.fr.report.worksheet;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.present.Present;
import com.fr.data.Dictionary;
import com.fr.data.TableDataSource;
import com.fr.data.impl.CustomDictionary;
import com.fr.form.FormElementCaseProvider;
import com.fr.form.FormElementCaseResultProvider;
import com.fr.form.FormProvider;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.json.JSONObject;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.privilege.finegrain.WorkSheetPrivilegeControl;
import com.fr.report.ResultWorkBookProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.CellUtils;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.core.ReportHF;
import com.fr.report.core.ReportParameterHelper;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.build.WorkBookBuilder;
import com.fr.report.core.layer.SortComparator;
import com.fr.report.core.layer.SortKey;
import com.fr.report.core.layer.ExpandCell;
import com.fr.report.core.layer.PageContext;
import com.fr.report.elementcase.AbstractElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.report.AbstractECReport;
import com.fr.report.stable.ReportAttrSet;
import com.fr.report.stable.ReportSettings;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.script.Calculator;
import com.fr.script.CalculatorNameSpace;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.ColumnRow;
import com.fr.stable.DependenceProvider;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.html.Tag;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.core.WidgetSessionIDInfor;
import com.fr.web.output.html.HTMLOutlet;
import com.fr.web.output.html.chwriter.PageCellWriter;
import com.fr.xml.SynchronizedStyleList;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class FormElementCase extends AbstractElementCase implements TemplateElementCase, FormElementCaseProvider {

    public static final int DEFAULT_TOOLBAR_HEIGHT = 21;

    /**
     * Source for getResultBook, which casts it to FormProvider, so it must be one whenever results
     * are built; toImage fills it from the calculator if it is still unset.
     */
    private TableDataSource datasource;

    /**
     * Starts non-null and backs setReportSettings and getReportSettings; readXML reuses it for a
     * ReportAttrSet child and recreates it only if it has become null.
     */
    private ReportAttrSet reportAttrSet = new ReportAttrSet();

    /**
     * Left null until getWorkSheetAttr or readXML creates it; writeXML skips it while it is null.
     */
    private WorkSheetAttr workSheetAttr = null;

    /**
     * Transient, so Java serialization drops it; it is the key for the session result cache and
     * selects the matching report in toImage.
     */
    private transient String name;

    public void setName(String elementCaseName) {
        this.name = elementCaseName;
    }

    /**
     * Never returns null: an unset name reads as the empty string, while the session lookups in
     * this class use the raw field.
     */
    public String getName() {
        return this.name == null ? StringUtils.EMPTY : this.name;
    }

    public WorkSheetAttr getWorkSheetAttr() {
        if (workSheetAttr == null) {
            workSheetAttr = new WorkSheetAttr();
        }
        return workSheetAttr;
    }

    public void setWorkSheetAttr(WorkSheetAttr workSheetAttr) {
        this.workSheetAttr = workSheetAttr;
    }

    /**
     * Returns at once when the session already holds a result under this case's name, so the
     * workbook is built at most once per cached result. Otherwise it builds the whole result
     * workbook and caches each of its reports under that report's own name, which is what the
     * later lookups by name find.
     */
    public void executeAll(WidgetSessionIDInfor sessionIDInfor, Map<String, Object> parameterMap) {

        if (sessionIDInfor.getElementCaseResult(this.name) != null) {
            return;
        }
        ResultWorkBook resultWorkBook = (ResultWorkBook) getResultBook(parameterMap);

        int reportCount = resultWorkBook.getReportCount();
        for (int i = 0; i < reportCount; i++) {
            FormElementCaseResultProvider elementCaseResult = (FormElementCaseResultProvider) resultWorkBook.getResultReport(i);
            sessionIDInfor.putElementCaseResult(resultWorkBook.getReportName(i), elementCaseResult);
        }
    }

    /**
     * A null parameter map becomes an empty immutable map, so the builder always receives a map.
     * The data source must be a FormProvider, or the cast throws ClassCastException.
     */
    public ResultWorkBookProvider getResultBook(Map<String, Object> parameterMap) {

        if (parameterMap == null) {
            parameterMap = Collections.emptyMap();
        }

        return new WorkBookBuilder((FormProvider) this.datasource, parameterMap).build();
    }

    /**
     * Returns the empty string rather than null when no cell exists at that position; otherwise
     * the raw cell value, unevaluated.
     */
    public Object getCellElementValue(int column, int row) {
        CellElement cellElement = getCellElement(column, row);
        if (cellElement == null) {
            return StringUtils.EMPTY;
        }
        return cellElement.getValue();
    }

    /**
     * Parses the string as a single cell reference, resolves it against the cached result and
     * returns the expand direction of the first resolved box cell. Returns 0 when nothing is
     * cached, the string is empty, nothing resolves, or that cell has no expand attribute.
     */
    public int resolveExpandAttr(WidgetSessionIDInfor sessionIDInfor, String string) {
        ElementCaseResultWorkSheet ecResultWorkSheet = (ElementCaseResultWorkSheet) sessionIDInfor.getElementCaseResult(this.name);
        if (ecResultWorkSheet == null || StringUtils.isEmpty(string)) {
            return 0;
        }

        // Result page context of the cached sheet; its calculator is shared by every evaluation
        // below.
        PageContext resultWorkSheet = ecResultWorkSheet.getSe();

        List<BoxCell> list = resultWorkSheet.resolveColumnRowRange(ColumnRowRange.columnRow2Range(ColumnRow.valueOf(string)));

        boolean listIsNull = list == null || list.isEmpty();
        return listIsNull ? 0 : getCellExpandDir(list.get(0));

    }

    /**
     * Returns null when no result is cached for this case; otherwise an FArray built from the
     * resolved cells after any sort formula has been applied. Each cell's value is repeated once
     * per row or column it spans along its expand direction. For example, a cell expanding with
     * direction 1, column span 3 and value 5 adds 5, 5, 5.
     */
    public Object resolveVariable(WidgetSessionIDInfor sessionIDInfor, ColumnRowRange rangeCal, CalculatorProvider pro) {

        ElementCaseResultWorkSheet ecResultWorkSheet = (ElementCaseResultWorkSheet) sessionIDInfor.getElementCaseResult(this.name);
        if (ecResultWorkSheet == null) {
            return null;
        }

        PageContext resultPageSet = ecResultWorkSheet.getSe();
        // The caller's calculator is pushed as an extra namespace for the duration of resolving
        // and sorting, then removed again so that the shared context calculator is left as it was.
        CalculatorNameSpace calculatorNameSpace = new CalculatorNameSpace((Calculator) pro);
        resultPageSet.calculator.pushNameSpace(calculatorNameSpace);
        // Clears any ColumnRow attribute left on the shared calculator before the range is
        // resolved.
        resultPageSet.calculator.removeAttribute(ColumnRow.class);

        List<BoxCell> list = resultPageSet.resolveColumnRowRange(rangeCal);
        list = sortColumnRowRange(list, rangeCal, resultPageSet);
        resultPageSet.calculator.removeNameSpace(calculatorNameSpace);

        // A null list yields an empty FArray rather than null.
        int size = list == null ? 0 : list.size();
        FArray fArray = new FArray();

        for (int i = 0; i < size; i++) {
            Object eleVal = getCellValue(list.get(i));

            int expandSize = getCellExpandSize(list.get(i));
            for (int k = 0; k < expandSize; k++) {
                fArray.add(eleVal);
            }
        }

        return fArray;
    }

    /**
     * Searches for the expand attribute that carries a sort formula for the range's start cell. It
     * first tries the start cell, then walks its left parents, and then, starting again from the
     * start cell, its up parents, stopping at the first non-null formula. It returns null only
     * when no template cell exists at the start; otherwise it returns the last attribute
     * inspected, which may itself be null or lack a formula. For example, if A2 has no formula and
     * its left parent A1 sorts by "=B1", A1's attribute is returned.
     */
    public CellExpandAttr getCellNotEmptyExpandAttr(ColumnRowRange rangeCal, PageContext resultPageSet) {
        ColumnRow fColumnRow = rangeCal.getFrom().getTargetColumnRow();
        TemplateCellElement cellAttribute = getTemplateCellElement(fColumnRow.column, fColumnRow.row);
        if (cellAttribute == null) {
            return null;
        }
        CellExpandAttr expandAttr = cellAttribute.getCellExpandAttr();
        String formula = expandAttr == null ? null : expandAttr.getSortFormula();

        ExpandCell familyMember = resultPageSet.getCellFamilyMember(fColumnRow.column, fColumnRow.row);
        ExpandCell fm = familyMember;

        while (formula == null && fm != null && fm.leftParent != null) {
            fm = fm.leftParent;
            cellAttribute = getTemplateCellElement(fm.templateCellElement.getColumn(), fm.templateCellElement.getRow());
            expandAttr = cellAttribute.getCellExpandAttr();
            formula = expandAttr == null ? null : expandAttr.getSortFormula();
        }

        // The up-parent chain is searched only when the left-parent chain found no formula, and it
        // starts again from the original cell.
        fm = familyMember;
        while (formula == null && fm != null && fm.upParent != null) {
            fm = fm.upParent;
            cellAttribute = getTemplateCellElement(fm.templateCellElement.getColumn(), fm.templateCellElement.getRow());
            expandAttr = cellAttribute.getCellExpandAttr();
            formula = expandAttr == null ? null : expandAttr.getSortFormula();
        }

        return expandAttr;
    }

    /**
     * Only single-cell references (no "to" part) with a non-empty result are sorted; ranges are
     * returned untouched. The sort formula is evaluated once per box cell, with that cell's value
     * set as the current value. If the formula yields an FArray, its i-th element becomes the key
     * for the i-th cell. The cells are then sorted by key in the attribute's order and written
     * back into the same list.
     */
    private List<BoxCell> sortColumnRowRange(List<BoxCell> list, ColumnRowRange rangeCal, PageContext resultPageSet) {
        if (list == null || list.isEmpty() || rangeCal.getTo() != null) {
            return list;
        }

        CellExpandAttr expandAttr = getCellNotEmptyExpandAttr(rangeCal, resultPageSet);
        if (expandAttr == null) {
            return list;
        }

        // The leading "=" is stripped; a blank remainder means there is no sort and the list keeps
        // its resolution order.
        String formulaStr = StringUtils.cutStringStartWith(expandAttr.getSortFormula(), "=");
        if (StringUtils.isBlank(formulaStr)) {
            return list;
        }

        SortKey[] entries = new SortKey[list.size()];
        CurrentValueNameSpace currentValueNameSpace = new CurrentValueNameSpace(null);
        resultPageSet.calculator.pushNameSpace(currentValueNameSpace);

        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object order = null;

            currentValueNameSpace.setCurrentValue(list.get(i).getValue());
            try {
                order = resultPageSet.calculator.evalValue(formulaStr);
            } catch (UtilEvalError utilEvalError) {
                FRContext.getLogger().error(utilEvalError.getMessage());
            }

            if (order instanceof FArray) {
                order = ((FArray) order).elementAt(i);
            }

            entries[i] = new SortKey(list.get(i), order);
        }

        resultPageSet.calculator.removeNameSpace(currentValueNameSpace);

        // Arrays.sort on objects is stable, so cells with equal keys keep their resolved order.
        Arrays.sort(entries, new SortComparator(expandAttr.getOrder()));

        int length = entries.length;
        for (int i = 0; i < length; i++) {
            list.set(i, entries[i].getBoxCell());
            // Each cell is given its 1-based position in the sorted order.
            list.get(i).mark_result_index(i + 1);
        }

        return list;
    }

    /**
     * Formula values are unwrapped to their computed result, and null becomes Primitive.NULL, so
     * the FArray gets a placeholder rather than null.
     */
    private Object getCellValue(com.fr.report.cell.CellElement cellElement) {
        Object eleVal = cellElement.getValue();
        eleVal = eleVal instanceof Formula ? ((Formula) eleVal).getResult() : eleVal;
        if (eleVal == null) {
            eleVal = Primitive.NULL;
        }
        return eleVal;
    }

    /**
     * A cell without an expand attribute reports 0, which callers treat as no direction.
     */
    private int getCellExpandDir(CellElement cellElement) {
        CellExpandAttr cellExpandAttr = cellElement.getCellExpandAttr();
        return cellExpandAttr == null ? 0 : (int) cellExpandAttr.getDirection();
    }

    /**
     * Any direction other than 1, including 0 for no expand attribute, counts the row span
     * instead.
     */
    private int getCellExpandSize(CellElement cellElement) {
        // direction 1 expands horizontally, so the column span counts
        boolean horizontal = getCellExpandDir(cellElement) == 1;
        return horizontal ? cellElement.getColumnSpan() : cellElement.getRowSpan();
    }

    /**
     * A null session gives EMPTY_PAGE. Otherwise the result is computed or reused through
     * executeAll, and EMPTY_PAGE is returned when no report under this case's name was cached.
     */
    public PageSetProvider generateNewPageSet(Map<String, Object> parameterMap, WidgetSessionIDInfor sessionIDInfor) {
        if (sessionIDInfor == null) {
            return PageSetProvider.EMPTY_PAGE;
        }

        executeAll(sessionIDInfor, parameterMap);

        FormElementCaseResultProvider ecResultWorkSheet = sessionIDInfor.getElementCaseResult(this.name);
        if (ecResultWorkSheet == null) {
            return PageSetProvider.EMPTY_PAGE;
        }

        return this.generateCachedPageset(ecResultWorkSheet);
    }

    /**
     * This case's report settings are copied onto the result before paging. The paper is
     * Integer.MAX_VALUE FU in both directions, so paper size does not split the content.
     */
    public PageSetProvider generateCachedPageset(FormElementCaseResultProvider pageSet) {
        pageSet.setReportSettings(this.getReportSettings());

        FU width = FU.getInstance((long) Integer.MAX_VALUE);
        FU height = width;

        return pageSet.generateReportPageSet(initPaperSetting(width, height));
    }

    /**
     * pageIndex is 1-based. The page is taken at 96 dpi and written as JSON; a failure is logged
     * and leaves the output empty. The writer is flushed and closed in every case, so the caller
     * cannot write to it afterwards.
     */
    public void toJsonTag(int pageIndex, HttpServletRequest req, SessionIDInfor sessionIDInfor,
                          PrintWriter jsonWriter, String tdID, PageSetProvider pageSetProvider) {

        ReportPageProvider pageProvider = pageSetProvider.getPage(pageIndex - 1).deriveResolution(96);

        try {
            jsonWriter.write(pageProvider.toJSONObject(new ReportRepositoryDeal(req, sessionIDInfor, 96)).toString());
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

        jsonWriter.flush();
        jsonWriter.close();
    }

    /**
     * Writes a JSON object holding the rendered page as "htmlTag" and the page count as
     * "totalPage". Exceptions from building the tag propagate before anything is written; a
     * failure while filling the JSON is only logged, and the writer is closed either way.
     */
    public void toHtmlTag(int pageIndex, HttpServletRequest req, SessionIDInfor sessionIDInfor,
                          PrintWriter htmlWriter, String tdID, PageSetProvider pageSetProvider) throws Exception {

        ReportPageProvider pageProvider = pageSetProvider.getPage(pageIndex - 1).deriveResolution(96);
        Tag contentTag = createAndfillPageContentTag(sessionIDInfor, pageProvider, req, tdID);

        JSONObject json = new JSONObject();
        try {
            json.put("htmlTag", contentTag.toString());
            json.put("totalPage", pageSetProvider.size());
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

        htmlWriter.write(json.toString());
        htmlWriter.flush();
        htmlWriter.close();
    }

    /**
     * The given sizes are read as screen pixels at 96 dpi and converted to FU.
     */
    private PaperSettingProvider initPaperSetting(int wpix, int hpix) {
        int resolution = 96;

        return initPaperSetting(FU.valueOfPix(wpix, resolution),
                FU.valueOfPix(hpix, resolution));
    }

    /**
     * The paper setting instance comes from StableFactory under the "PaperSetting" mark, and its
     * zero margins let content use the whole paper.
     */
    private PaperSettingProvider initPaperSetting(UNIT w, UNIT h) {
        PaperSettingProvider paperSettingProvider = (PaperSettingProvider) StableFactory.getMarkedInstanceObjectFromClass("PaperSetting", PaperSettingProvider.class);
        PaperSize paperSize = new PaperSize(w, h);
        paperSettingProvider.setPaperSize(paperSize);
        paperSettingProvider.setMargin(new Margin(UNIT.ZERO, UNIT.ZERO, UNIT.ZERO, UNIT.ZERO));
        return paperSettingProvider;
    }

    private Tag createAndfillPageContentTag(SessionIDInfor sessionIDInfor, ReportPageProvider reportPageProvider,
                                            HttpServletRequest req, String tdID) throws Exception {

        // The page is wrapped in a div with class pageContentDIV whose id is the caller's tdID.
        Tag pageContentTag = new Tag("div").cls("pageContentDIV").ids(tdID);

        Repository repository = new ReportRepositoryDeal(req, sessionIDInfor, 96);

        // The cell writer gets a fresh default ReportSettings rather than this case's settings,
        // and takes its quirks-mode flag from the requesting browser.
        PageCellWriter cellWriter = new PageCellWriter(repository, 0, new ReportSettings(), false);
        cellWriter.setQuickModel(repository.getBrowser().isQuirksModel());

        writeContent(pageContentTag, reportPageProvider, cellWriter, repository);

        return pageContentTag;
    }

    private void writeContent(Tag contentTag, ReportPageProvider reportPageProvider,
                              PageCellWriter cellWriter, Repository repository) throws Exception {

        // Relative positioning is added only for browsers that need it for zoom CSS.
        if (repository.getBrowser().shouldRelativePosition4ZoomCSS()) {
            contentTag.css("position", "relative");
        }

        HTMLOutlet outlet = new HTMLOutlet(reportPageProvider, cellWriter, repository);
        // The freeze setting is taken from the page attributes when present; otherwise null is
        // passed.
        outlet.setFrozenColumnRow(reportPageProvider.getReportPageAttr() == null
                ? null : reportPageProvider.getReportPageAttr().getFreezeColumnRow());
        outlet.setShowHeaderAndFooter(true);
        outlet.out(contentTag);
    }

    /**
     * Lets the superclass read the node first, then handles four child tags. ElementCase is routed
     * back to the superclass, and each CellElementList entry becomes a template cell.
     * ReportAttrSet and WorkSheetAttr are read into the existing objects, which are created first
     * if they are null. Other tags get nothing further here.
     */
    @Override
    public void readXML(XMLableReader reader) {

        super.readXML(reader);

        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            XMLReadable xmlReadable = null;
            if ("ElementCase".equals(tagName)) {
                readElementCase(reader);
            } else if ("CellElementList".equals(tagName)) {
                readCellElementList(reader);
            } else if ("ReportAttrSet".equals(tagName)) {
                if (reportAttrSet == null) {
                    reportAttrSet = new ReportAttrSet();
                }
                xmlReadable = this.reportAttrSet;
                reader.readXMLObject(xmlReadable);
            } else if ("WorkSheetAttr".equals(tagName)) {
                if (workSheetAttr == null) {
                    workSheetAttr = new WorkSheetAttr();
                }
                xmlReadable = this.workSheetAttr;
                reader.readXMLObject(xmlReadable);
            }
        }
    }

    /**
     * Routes every child of the nested ElementCase node to AbstractElementCase.readXML, bypassing
     * this class's override, so the tags handled only in this class are not recognised inside it.
     */
    private void readElementCase(XMLableReader reader) {
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader rreader) {
                if (rreader.isChildNode()) {
                    FormElementCase.super.readXML(rreader);
                }
            }
        });
    }

    /**
     * Each child node is read into a new DefaultTemplateCellElement and added with setSpan false.
     */
    private void readCellElementList(XMLableReader reader) {
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader rreader) {
                if (rreader.isChildNode()) {
                    DefaultTemplateCellElement templateCellElement = new DefaultTemplateCellElement();
                    rreader.readXMLObject(templateCellElement);
                    FormElementCase.this.addCellElement((CellElement) templateCellElement, false);
                }
            }
        });
    }

    /**
     * A null target is ignored. Otherwise the target's block takes this case's name, which is
     * empty if unset, before the superclass copies the rest into that block.
     */
    public void cloneWithoutCellCase(AbstractECReport clonedBook) throws CloneNotSupportedException {
        if (clonedBook == null) {
            return;
        }
        clonedBook.getBlock().setBlockName(this.getName());
        super.cloneWithoutCellCase(clonedBook.getBlock());
    }

    @Override
    protected CellElement createDefaultCellElementCase() {
        return new DefaultTemplateCellElement();
    }

    /**
     * Writes the superclass content, then ReportAttrSet and WorkSheetAttr, each only when
     * non-null; readXML reads both back by tag name.
     */
    @Override
    public void writeXML(XMLPrintWriter writer) {

        super.writeXML(writer);

        if (reportAttrSet != null) {
            reportAttrSet.writeXML(writer);
        }

        if (workSheetAttr != null) {
            workSheetAttr.writeXML(writer);
        }
    }

    /**
     * Styles go through the shared SynchronizedStyleList instance and are written separately from
     * writeXML; readStyleXML is the matching reader.
     */
    public void writeStyleXML(XMLPrintWriter writer) {
        SynchronizedStyleList ssl = SynchronizedStyleList.getSynchronizedStyleList();
        ssl.xmlizeStyleList(writer);
    }

    public void readStyleXML(XMLableReader reader) {
        SynchronizedStyleList ssl = SynchronizedStyleList.getSynchronizedStyleList();
        ssl.deXmlizeStyleList(reader);
    }

    /**
     * Builds a fresh result workbook with no parameters, without using the session cache, and
     * picks the report whose name matches this case, ignoring case. If no name matches, an empty
     * PageRWorkSheet is used instead. Its first page is laid out on width by height pixels at 96
     * dpi and rendered as an image.
     */
    public BufferedImage toImage(Calculator pro, int width, int height) {
        if (datasource == null) {
            setTabledataSource((TableDataSource) pro.getAttribute(TableDataSource.class));
        }

        ResultWorkBook workBook = (ResultWorkBook) getResultBook(Collections.emptyMap());

        PageRWorkSheet reportResult = new PageRWorkSheet();
        int reportCount = workBook.getReportCount();

        for (int index = 0; index < reportCount; index++) {
            if (ComparatorUtils.equalsIgnoreCase(workBook.getReportName(index), name)) {
                reportResult = (PageRWorkSheet) workBook.getResultReport(index);
                break;
            }
        }

        ReportPageProvider pageProvider = reportResult.generateReportPageSet(initPaperSetting(width, height)).
                getPage(0).deriveResolution(96);

        return (BufferedImage) pageProvider.toImage(false, false);
    }

    public void setTabledataSource(TableDataSource tableDS) {
        this.datasource = tableDS;
    }

    public TableDataSource getTableDataSource() {
        return this.datasource;
    }

    public boolean isElementCaseReport() {
        return true;
    }

    /**
     * The one-argument form passes true for setSpan.
     */
    public void addCellElement(TemplateCellElement tcellElement) {
        addCellElement(tcellElement, true);
    }

    public void addCellElement(TemplateCellElement tcellElement, boolean setSpan) {
        if (tcellElement == null) {
            return;
        }

        super.addCellElement(tcellElement, setSpan);
    }

    /**
     * A null cell counts as removed and returns true without touching the cells.
     */
    public boolean removeCellElement(TemplateCellElement tcellElement) {
        if (tcellElement == null) {
            return true;
        }

        return super.removeCellElement(tcellElement);
    }

    /**
     * Coordinates of -1 are rejected with UnsupportedOperationException; any other value goes to
     * the superclass, and a non-null result must be a TemplateCellElement for the cast to succeed.
     */
    public TemplateCellElement getTemplateCellElement(int column, int row) {
        if (column == -1 || row == -1) {
            throw new UnsupportedOperationException();
        }

        return (TemplateCellElement) super.getCellElement(column, row);
    }

    public TemplateCellElement removeTemplateCellElement(int column, int row) {
        if (column == -1 || row == -1) {
            throw new UnsupportedOperationException();
        }

        return (TemplateCellElement) super.removeCellElement(column, row);
    }

    /**
     * Gathers the names each cell depends on from its value, its present and its highlight group.
     * Passing them through a HashSet removes duplicates, so the returned order is not fixed. Every
     * cell in the iterator must be a DefaultTemplateCellElement, or the cast throws.
     */
    public String[] dependence(CalculatorProvider ca) {
        Iterator iterator = cellIterator();
        List<String> list = new ArrayList<String>();
        while (iterator.hasNext()) {
            DefaultTemplateCellElement ce = (DefaultTemplateCellElement) iterator.next();

            Object value = ce.getValue();
            if (value instanceof DependenceProvider) {
                String[] cv = ((DependenceProvider) value).dependence(ca);
                list.addAll(Arrays.asList(cv));
            }

            Present present = ce.getPresent();
            if (present != null) {
                String[] pv = present.dependence(ca);
                list.addAll(Arrays.asList(pv));
            }

            HighlightGroup highlightGroup = ce.getHighlightGroup();
            if (highlightGroup != null) {
                String[] pv = highlightGroup.dependence(ca);
                list.addAll(Arrays.asList(pv));
            }
        }

        Set<String> set = new HashSet<String>(list);
        return set.toArray(new String[set.size()]);
    }

    /**
     * An element case in a form has no book, headers, footers, sheet iterator or privilege
     * control, so these accessors throw UnsupportedOperationException.
     */
    public FineBook getBook() {
        throw new UnsupportedOperationException();
    }

    public void setHeader(int pageType, ReportHF reportHF) {
        throw new UnsupportedOperationException();
    }

    public void setFooter(int pageType, ReportHF reportHF) {
        throw new UnsupportedOperationException();
    }

    public ReportHFProvider getHeader(int pageType) {
        throw new UnsupportedOperationException();
    }

    public ReportHFProvider getFooter(int pageType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Report settings live in reportAttrSet, which generateCachedPageset copies onto each result
     * before paging.
     */
    public void setReportSettings(ReportSettingsProvider report) {
        reportAttrSet.setReportSettings(report);
    }

    public ReportSettingsProvider getReportSettings() {
        return reportAttrSet.getReportSettings();
    }

    public Iterator iteratorOfElementCase() {
        throw new UnsupportedOperationException();
    }

    public TemplateWorkBook getTemplateWorkBook() {
        throw new UnsupportedOperationException();
    }

    public void setTemplateWorkBook(TemplateWorkBook w) {
        throw new UnsupportedOperationException();
    }

    public WorkSheetPrivilegeControl getWorkSheetPrivilegeControl() {
        throw new UnsupportedOperationException();
    }

    public void setWorkSheetPrivilegeControl(WorkSheetPrivilegeControl wpc) {
        throw new UnsupportedOperationException();
    }

    /**
     * For each cell, records the table data referenced by its value into parameterMap, and
     * replaces any dictionary with a CustomDictionary built from that dictionary's current
     * entries.
     */
    public void convertCellElementDictionary(Map parameterMap) {
        Iterator iterator = cellIterator();
        while (iterator.hasNext()) {
            TemplateCellElement elementCase = (TemplateCellElement) iterator.next();
            ReportParameterHelper.collectValueTableData(elementCase.getValue(), parameterMap);

            Dictionary dictionary = CellUtils.getDictionary(elementCase);
            if (dictionary != null) {
                CellUtils.setDictionary(elementCase, customify(dictionary));
            }
        }
    }

    /**
     * Evaluates the dictionary with a newly created calculator and copies each model/view pair
     * into parallel key and value arrays. A null dictionary yields an empty CustomDictionary. The
     * result is a fixed snapshot that does not follow later changes in the source data.
     */
    private CustomDictionary customify(Dictionary dictionary) {
        List keyList = new ArrayList();
        List valueList = new ArrayList();
        if (dictionary != null) {
            Iterator entries = dictionary.entrys(Calculator.createCalculator());
            while (entries.hasNext()) {
                Dictionary.MV entry = (Dictionary.MV) entries.next();
                Object key = entry.getModel();
                Object value = entry.getView();
                keyList.add(key);
                valueList.add(value);
            }
        }

        return new CustomDictionary(keyList.toArray(), valueList.toArray());
    }
}
