/*
 * A template worksheet that holds cells, float elements, sheet and layered-report attributes, a
 * privilege control and extension attributes keyed by XML tag. readXML dispatches each child tag.
 * Workbook-level data such as table data and web, parameter and export attributes is routed into
 * the owning TemplateWorkBook through readNotEmptyWorkBook and nowWorkBook, depending on the
 * book's first report name and the file's XML version. Sheet-level tags fill this object's fields,
 * and writeXML emits those fields after the superclass output. execute clones the sheet and hands
 * the copy to a page-query, layered or page-context engine, while __mod_column_row carries row and
 * column edits into formulas, extension attributes, frozen settings and the sheet attribute.
 */
package com.fr.report.worksheet;

import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.base.TableData;
import com.fr.base.headerfooter.FormulaHFElement;
import com.fr.base.headerfooter.HFElement;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.MOD_COLUMN_ROW;
import com.fr.io.attr.ReportExportAttr;
import com.fr.main.TemplateWorkBook;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.privilege.finegrain.WorkSheetPrivilegeControl;
import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellCaseCreator;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.layer.paging.LayerPagedReport;
import com.fr.report.core.layer.paging.PageQueryReport;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.elementcase.mod.InsertDeleteRowOrColumnAction;
import com.fr.report.extension.AttributeTarget;
import com.fr.report.extension.AttributeTargetPool;
import com.fr.report.report.AbstractECReport;
import com.fr.report.report.ResultReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.LayerReportAttr;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.stable.StringUtils;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.attr.ReportWebAttr;
import com.fr.xml.ReportXMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WorkSheet extends AbstractECReport implements TemplateReport, TemplateElementCase {

    /**
     * Version threshold used by nowWorkBook: legacy table data and parameter handling runs only
     * when the reader's XML version is below 6.5, for example 6.4 but not 6.5 or 7.0.
     */
    private static final double NUM = 6.5;

    private static final long serialVersionUID = -8922304295595224713L;

    //表名称
    public static final String REPORT_NAME_COMPATIBLE0651WORKSHEET = "Compatible0651WorkSheet";

    /**
     * Null until set or read; readXML creates it on the first WorkSheetAttr tag and reuses it
     * afterwards, writeXML emits it only when non-null, and __mod_column_row adjusts it unless its
     * direction is 2.
     */
    private WorkSheetAttr workSheetAttr = null;  //sheet属性

    /**
     * When non-null, execute switches to page-query or layered execution for actors that can
     * calculate on demand; a LayerAttr tag with value true creates a default instance.
     */
    private LayerReportAttr layerReportAttr = null; //分层报表属性

    /**
     * Defaults to true; this class only stores and returns it, and neither equals nor clone
     * handles it beyond the superclass copy.
     */
    private boolean isPaintSelection = true;

    //特权设置
    private WorkSheetPrivilegeControl workSheetPrivilegeControl;

    /**
     * 复合模板的各个扩展属性的值，以xml标签为键存放，由各个属性实现自己实现数据的存储
     */

    private Map<String, AttributeTarget> attributeTargetMap;

    /**
     * 是否绘制单元格选中效果
     *
     * @param isPaintSelection 是否绘制单元格选中效果
     */
    public void setPaintSelection(boolean isPaintSelection) {
        this.isPaintSelection = isPaintSelection;
    }

    public boolean isPaintSelection() {
        return isPaintSelection;
    }

    /**
     * 得到TemplateWorkBook
     *
     * @return 当前报表关联的TemplateWorkBook
     */
    public TemplateWorkBook getTemplateWorkBook() {
        // The cast assumes the book set through setBook is a TemplateWorkBook; another book type
        // fails here with ClassCastException, and before any book is set the result is whatever
        // getBook returns.
        return (TemplateWorkBook) super.getBook();
    }

    /**
     * 设置当前的WorkBook
     *
     * @param book TemplateWorkBook
     */
    public void setTemplateWorkBook(TemplateWorkBook book) {
        super.setBook(book);
    }

    /**
     * 当前报表
     *
     * @return 当前report
     */
    public TemplateReport getTemplateReport() {
        // The worksheet is itself the template report, so the same object is returned.
        return this;
    }


    /**
     * Targets are keyed by their own xmlTag, so adding a second target with the same tag replaces
     * the first.
     */
    public void addAttributeTarget(AttributeTarget target) {
        // The map is created lazily, so a sheet with no extension attributes keeps null, which
        // writeXML, clone, equals and __mod_column_row all tolerate.
        if (attributeTargetMap == null) {
            attributeTargetMap = new HashMap<String, AttributeTarget>();
        }
        attributeTargetMap.put(target.xmlTag(), target);
    }

    /**
     * Returns null when no map exists or the tag is absent; the unchecked cast to T means a wrong
     * expected type fails with ClassCastException only where the caller assigns the result.
     */
    public <T> T getAttributeTarget(String xmlTag) {
        if (attributeTargetMap == null) {
            return null;
        }
        AttributeTarget attr = attributeTargetMap.get(xmlTag);
        if (attr != null) {
            return (T) attr;
        }
        return null;

    }

    /**
     * Adds a cell element meta data to the This class.
     *
     * @param ele the specified cell element meta data
     */
    public void addCellElement(TemplateCellElement ele) {
        super.addCellElement(ele);
    }

    /**
     * readXML passes false here while loading cell lists; this overload just forwards the flag to
     * the superclass.
     */
    public void addCellElement(TemplateCellElement ele, boolean changeSize) {
        super.addCellElement(ele, changeSize);
    }


    /**
     * Remove cell element from report
     *
     * @param cell the cell element to be removed
     * @return if remove success
     */
    public boolean removeCellElement(TemplateCellElement cell) {
        // A null cell is treated as already removed and reports success without reaching the
        // superclass.
        if (cell == null) {
            return true;
        }
        return super.removeCellElement(cell);
    }

    /**
     * Gets the cell element at the specified column and row.
     *
     * @param column the specified position to get the cell data
     * @param row    the specified position to get the cell data
     * @return the cell element at the specified column and row
     */
    public TemplateCellElement getTemplateCellElement(int column, int row) {
        // The cast relies on the block only holding template cells, which
        // createElementCaseBlockImplement and createDefaultCellElementCase supply.
        return (TemplateCellElement) super.getCellElement(column, row);
    }

    /**
     * Remove TemplateCellElement at specified column and row.
     *
     * @param column specified column
     * @param row    specified row
     * @return the TemplateCellElement removed
     */
    public TemplateCellElement removeTemplateCellElement(int column, int row) {
        return (TemplateCellElement) super.removeCellElement(column, row);
    }


    /**
     * 兼容0650报表数据提取
     *
     * @param reader 数据类
     */
    private void compatibleTableDataRead(XMLableReader reader) {
        // Only child nodes are handled. A NameTableData wrapper has its nested TableData parsed
        // and stored under the wrapper's name; any other node is parsed directly as table data, so
        // the name may be null if the attribute is missing.
        if (reader.isChildNode()) {
            // Captured as final so the anonymous reader below can store the nested table data
            // under the outer element's name.
            final String name = reader.getAttrAsString("name", null);
            if (ComparatorUtils.equals("NameTableData", reader.getTagName())) {
                //数据集数据提取
                reader.readXMLObject(new XMLReadable() {

                    @Override
                    public void readXML(XMLableReader child) {
                        if (ComparatorUtils.equals(child.getTagName(), "TableData")) {
                            TableData tabledata = DataCoreXmlUtils.readXMLTableData(child);
                            // The table data goes into the workbook rather than this sheet, so
                            // every sheet in the book shares it.
                            getTemplateWorkBook().putTableData(name, tabledata);
                        }
                    }
                });
            } else {
                //模板数据解析方法
                TableData tableData = DataCoreXmlUtils.readXMLTableData(reader);
                getTemplateWorkBook().putTableData(name, tableData);
            }
        }
    }

    /**
     * 得到sheet属性
     *
     * @return sheet属性
     */
    public WorkSheetAttr getWorkSheetAttr() {
        return workSheetAttr;
    }

    /**
     * 设置Sheet属性
     *
     * @param attr sheet属性
     */
    public void setWorkSheetAttr(WorkSheetAttr attr) {
        this.workSheetAttr = attr;
    }

    /**
     * 得到分层报表属性
     *
     * @return 分层报表属性
     */
    public LayerReportAttr getLayerReportAttr() {
        return layerReportAttr;
    }

    /**
     * 设置分层报表属性
     *
     * @param layerReportAttr 分层报表属性
     */
    public void setLayerReportAttr(LayerReportAttr layerReportAttr) {
        this.layerReportAttr = layerReportAttr;
    }

    /**
     * 得到sheet特权设置
     *
     * @return sheet特权设置
     */
    public WorkSheetPrivilegeControl getWorkSheetPrivilegeControl() {
        // Created lazily, so this getter never returns null; writeXML and clone rely on that and
        // create a control on a sheet that had none.
        if (workSheetPrivilegeControl == null) {
            workSheetPrivilegeControl = new WorkSheetPrivilegeControl();
        }
        return workSheetPrivilegeControl;
    }

    /**
     * 设置sheet特权
     *
     * @param workSheetPrivilegeControl sheet特权
     */
    public void setWorkSheetPrivilegeControl(WorkSheetPrivilegeControl workSheetPrivilegeControl) {
        // Null is accepted; the next getWorkSheetPrivilegeControl call then builds a fresh default
        // control.
        this.workSheetPrivilegeControl = workSheetPrivilegeControl;
    }

    /**
     * 执行此工作表
     *
     * @param parameterMap 参数map
     * @param actor        执行方式
     * @return 结果报表
     */
    public ResultReport execute(Map<String, Object> parameterMap, Actor actor) {
        // Execution runs on a clone so that the engines never alter the template; the clone shares
        // the parameter map but not the attributes copied by clone.
        WorkSheet sheet;
        try {
            sheet = (WorkSheet) this.clone();
        } catch (CloneNotSupportedException e) {
            // Clone failure is rethrown unchecked, so callers see a RuntimeException wrapping
            // CloneNotSupportedException.
            throw new RuntimeException(e);
        }
        if (parameterMap == null) {
            // A null parameter map becomes an immutable empty map, so the engines never receive
            // null.
            parameterMap = Collections.emptyMap();
        }
        // Example: an on-demand actor with page query enabled and 30 rows per page yields
        // PageQueryReport(sheet, params, 30); with page query off it yields LayerPagedReport;
        // without layerReportAttr, or with an actor that cannot calculate on demand, execution
        // falls through to PageContext.
        if (actor.canCalculateOnDemand()) {
            if (layerReportAttr != null) {
                //分页
                if (layerReportAttr.isPageQuery()) {
                    return new PageQueryReport(sheet, parameterMap, layerReportAttr.getCountPerPage());
                }
                //分层
                return new LayerPagedReport(sheet, parameterMap);
            }
        }
        // The table data source comes from the clone, and the context executes with the given
        // actor to build the result report.
        PageContext pageContext = new PageContext(sheet, parameterMap, null, sheet.getTableDataSource());
        return pageContext.execute(actor);
    }

    /**
     * Read the xml
     *
     * @param reader xml reader
     */
    @Override
    public void readXML(XMLableReader reader) {
        // The superclass reads the node first; the branches below then handle the tags this class
        // owns, so each child tag passes through both.
        super.readXML(reader);
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            // Workbook-level tags are only routed when a book is attached; readNotEmptyWorkBook
            // hands back the same reader it receives.
            if (getTemplateWorkBook() != null) {//表的封装的模板数据集
                reader = readNotEmptyWorkBook(reader, tagName);
            }
            // Passed only as a scratch variable into setSheetRegion, which overwrites it before
            // use.
            String attrTag = null;
            if ("WorkSheetAttr".equals(tagName)) {
                // An existing attribute is reused, so reading fills the current object instead of
                // replacing it.
                if (workSheetAttr == null) {
                    workSheetAttr = new WorkSheetAttr();
                }
                reader.readXMLObject(workSheetAttr);
            } else if ("LayerAttr".equals(tagName)) {
                // The element text is parsed with Boolean.valueOf, so only "true" in any letter
                // case creates a default LayerReportAttr; any other value leaves the current one
                // untouched rather than clearing it.
                boolean isWhereCreate = Boolean.valueOf(reader.getElementValue());
                if (isWhereCreate) {
                    setLayerReportAttr(new LayerReportAttr());
                }
            } else if ("ElementCase".equals(tagName)) {
                setElementCase(reader);
            } else if ("LayerReportAttr".equals(tagName)) {
                // Reuse-or-create keeps an attribute made earlier by a LayerAttr tag and fills it
                // with the detailed settings.
                if (getLayerReportAttr() == null) {
                    setLayerReportAttr(new LayerReportAttr());
                }
                reader.readXMLObject(getLayerReportAttr());
            } else if (tagName.equals("SheetRegion")) {
                // SheetRegion carries repeat header and footer ranges as attributes, which
                // setSheetRegion stores on the page attribute.
                setSheetRegion(attrTag, reader);

            } else {
                // Every registered extension tag is checked; a match builds a new target, reads it
                // and stores it through addAttributeTarget, replacing any earlier target with the
                // same tag.
                for (String tag : AttributeTargetPool.getKeySet()) {
                    if (tag.equals(tagName)) {
                        AttributeTarget target = AttributeTargetPool.buildByTag(tag);
                        if (target != null) {
                            reader.readXMLObject(target);
                            addAttributeTarget(target);
                        }
                    }
                }
                // Reached for every tag not handled above, including tags already consumed by an
                // extension target.
                readOthers(tagName, reader);

            }
        }
    }


    private void readOthers(String tagName, XMLableReader reader) {
        if ("ReportPageAttr".equals(tagName)) {
            // The page attribute is built by name through StableFactory and cast both to the
            // provider and to XMLReadable; it replaces any page attribute set earlier, including
            // one created by setSheetRegion.
            final ReportPageAttrProvider pageAttr = (ReportPageAttrProvider) StableFactory.createXmlObject("ReportPageAttr");
            reader.readXMLObject((XMLReadable) pageAttr);

            setReportPageAttr(pageAttr);
        } else if ("CellElementList".equals(tagName)) {
            setCellElementList(reader);
        } else if ("FloatElementList".equals(tagName)) {
            // Float elements are first read into a temporary list with the block as context, then
            // added to the block one by one.
            ArrayList list = new ArrayList();
            ReportXMLUtils.readFloatElementList(reader, list, block);
            for (int i = 0, size = list.size(); i < size; i++) {
                block.addFloatElement((FloatElement) list.get(i));
            }
        } else if ("PrivilegeControl".equals(tagName)) {
            // A fresh control is read and installed, replacing any existing one rather than
            // merging.
            WorkSheetPrivilegeControl privilegeControl = new WorkSheetPrivilegeControl();
            reader.readXMLObject(privilegeControl);
            setWorkSheetPrivilegeControl(privilegeControl);
        }
    }

    private void setElementCase(XMLableReader reader) {

        // Only the children of ElementCase are forwarded to the block, so the wrapper element
        // itself is skipped.
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode()) {
                    block.readXML(reader);
                }
            }
        });
    }

    private void setCellElementList(XMLableReader reader) {
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode()) {
                    // Each child becomes a new DefaultTemplateCellElement, read in place and added
                    // with changeSize false.
                    DefaultTemplateCellElement cellElement = new DefaultTemplateCellElement();
                    reader.readXMLObject(cellElement);
                    addCellElement((CellElement) cellElement, false);
                }
            }
        });
    }

    private void setSheetRegion(String attrTag, XMLableReader reader) {
        // The page attribute is created and installed first if absent, so region attributes always
        // have a target.
        ReportPageAttrProvider pageAttr = getReportPageAttr();
        if (pageAttr == null) {
            pageAttr = (ReportPageAttrProvider) StableFactory.createXmlObject("ReportPageAttr");
            setReportPageAttr(pageAttr);
        }

        // Each present attribute is parsed leniently; for example prhf="2" and drf="abc" give a
        // header row range from 2 to -1, and absent attributes leave existing values unchanged.
        if ((attrTag = reader.getAttrAsString("prhf", null)) != null) {
            pageAttr.setRepeatHeaderRowFrom(parseIntWithoutException(attrTag));
        }
        if ((attrTag = reader.getAttrAsString("drf", null)) != null) {
            pageAttr.setRepeatHeaderRowTo(parseIntWithoutException(attrTag));
        }
        if ((attrTag = reader.getAttrAsString("prff", null)) != null) {
            pageAttr.setRepeatFooterRowFrom(parseIntWithoutException(attrTag));
        }
        if ((attrTag = reader.getAttrAsString("frff", null)) != null) {
            pageAttr.setRepeatFooterRowTo(parseIntWithoutException(attrTag));
        }
        if ((attrTag = reader.getAttrAsString("pcht", null)) != null) {
            // The header column range always starts at 0 here, with only its end read from pcht;
            // pcff sets only the footer column start.
            pageAttr.setRepeatHeaderColumnFrom(0);
            pageAttr.setRepeatHeaderColumnTo(parseIntWithoutException(attrTag));
        }
        if ((attrTag = reader.getAttrAsString("pcff", null)) != null) {
            pageAttr.setRepeatFooterColumnFrom(parseIntWithoutException(attrTag));
        }
    }

    private XMLableReader readNotEmptyWorkBook(XMLableReader reader, final String tagName) {
        // The book's first report name selects the path: the compatible worksheet name takes the
        // old routing below, and any other name goes to nowWorkBook.
        String workBookTag = getTemplateWorkBook().getReportName(0);
        if (REPORT_NAME_COMPATIBLE0651WORKSHEET.equals(workBookTag)) {//兼容旧版工作表
            if ("TableDataMap".equals(tagName)) {
                reader.readXMLObject(new XMLReadable() {
                    public void readXML(XMLableReader reader) {
                        if (reader.isAttr()) {
                            // On the attribute callback of TableDataMap, all workbook table data
                            // is cleared, so the entries read after it replace rather than merge
                            // with existing ones.
                            getTemplateWorkBook().clearAllTableData();
                        }
                        compatibleTableDataRead(reader);
                    }
                });
            } else if ("ReportWebAttr".equals(tagName)) {
                // The same reuse-or-create pattern is applied to the web, parameter and export
                // attributes, so the element fills the book's existing object.
                ReportWebAttr reportWebAttr = getTemplateWorkBook().getReportWebAttr();
                if (reportWebAttr == null) {
                    reportWebAttr = new ReportWebAttr();
                    getTemplateWorkBook().setReportWebAttr(reportWebAttr);
                }
                reader.readXMLObject(reportWebAttr);
            } else if ("ReportParameterAttr".equals(tagName)) {
                ReportParameterAttr reportParameterAttr = getTemplateWorkBook().getReportParameterAttr();
                if (reportParameterAttr == null) {
                    reportParameterAttr = new ReportParameterAttr();
                    getTemplateWorkBook().setReportParameterAttr(reportParameterAttr);
                }
                reader.readXMLObject(reportParameterAttr);
            } else if ("ReportExportAttr".equals(tagName)) {
                ReportExportAttr reportExportAttr = getTemplateWorkBook().getReportExportAttr();
                if (reportExportAttr == null) {
                    reportExportAttr = new ReportExportAttr();
                    getTemplateWorkBook().setReportExportAttr(reportExportAttr);
                }
                reader.readXMLObject(reportExportAttr);
            }
            return reader;
        } else {
            nowWorkBook(reader, tagName);
        }
        return reader;
    }

    private void nowWorkBook(XMLableReader reader, final String tagName) {
        // For files below version 6.5, table data is merged into the book without clearing, and
        // parameter attributes are installed or appended.
        if (reader.getXMLVersion().getVersion() < WorkSheet.NUM) {
            //兼容低版本各个数据属性
            if ("TableDataMap".equals(tagName)) {
                reader.readXMLObject(new XMLReadable() {
                    public void readXML(XMLableReader reader) {
                        compatibleTableDataRead(reader);
                    }
                });
            } else if ("ReportParameterAttr".equals(tagName)) {
                ReportParameterAttr parameterAttr = new ReportParameterAttr();
                reader.readXMLObject(parameterAttr);
                // With no book parameter attribute the whole one read here is installed; otherwise
                // only its parameters are appended to the book's existing attribute.
                if (getTemplateWorkBook().getReportParameterAttr() == null) {
                    getTemplateWorkBook().setReportParameterAttr(parameterAttr);
                } else {
                    Parameter[] parameterArray = parameterAttr.getParameters();
                    for (int i = 0; i < parameterArray.length; i++) {
                        getTemplateWorkBook().getReportParameterAttr().addParameter(parameterArray[i]);
                    }
                }
            }
        }
        //将ReportWebAttr或ReportExportAttr读入WorkBook中
        if (getTemplateWorkBook() != null && "ReportWebAttr".equals(tagName)) {
            if (!reader.getXMLVersion().isAfterREPORT_REFECT_FOR65_XML_VERSION()) {
                ReportWebAttr reportWebAttr = new ReportWebAttr();
                reader.readXMLObject(reportWebAttr);
                mergeWebAttr(reportWebAttr);
            }
        } else if (getTemplateWorkBook() != null && "ReportExportAttr".equals(tagName)) {
            // An export attribute is read only when the book has none; when one already exists the
            // element is not read here and the book's value stays.
            if (getTemplateWorkBook().getReportExportAttr() == null) {
                ReportExportAttr reportExportAttr = new ReportExportAttr();
                getTemplateWorkBook().setReportExportAttr(reportExportAttr);
                reader.readXMLObject(reportExportAttr);
            }
        }
    }

    private void mergeWebAttr(ReportWebAttr reportWebAttr) {
        // Values already on the book win; sheet values fill only missing parts, except the CSS and
        // JS imports, which are all appended.
        ReportWebAttr bookWebAttr = getTemplateWorkBook().getReportWebAttr();
        if (bookWebAttr == null) {
            getTemplateWorkBook().setReportWebAttr(reportWebAttr);
        } else {
            // Toolbar managers are copied only when the book already has a web page that lacks
            // them; a book without a web page takes the sheet's whole page.
            if (reportWebAttr.getWebPage() != null) {
                if (bookWebAttr.getWebPage() == null) {
                    bookWebAttr.setWebPage(reportWebAttr.getWebPage());
                } else {
                    if (bookWebAttr.getWebPage().getToolBarManagers() == null) {
                        bookWebAttr.getWebPage().setToolBarManagers(reportWebAttr.getWebPage().getToolBarManagers());
                    }
                }
            }
            if (reportWebAttr.getWebWrite() != null) {
                if (bookWebAttr.getWebWrite() == null) {
                    bookWebAttr.setWebWrite(reportWebAttr.getWebWrite());
                } else {
                    if (bookWebAttr.getWebWrite().getToolBarManagers() == null) {
                        bookWebAttr.getWebWrite().setToolBarManagers(reportWebAttr.getWebWrite().getToolBarManagers());
                    }
                }
            }
            if (reportWebAttr.getBackground() != null) {
                if (bookWebAttr.getBackground() == null) {
                    bookWebAttr.setBackground(reportWebAttr.getBackground());
                }
            }
            if (reportWebAttr.getPrinter() != null) {
                if (bookWebAttr.getPrinter() == null) {
                    bookWebAttr.setPrinter(reportWebAttr.getPrinter());
                }
            }
            // Every import is appended without checking for duplicates already in the book.
            int count = reportWebAttr.getCSSImportCount();
            for (int i = 0; i < count; i++) {
                bookWebAttr.addCSSImport(reportWebAttr.getCSSImport(i));
            }
            count = reportWebAttr.getJSImportCount();
            for (int i = 0; i < count; i++) {
                bookWebAttr.addJSImport(reportWebAttr.getJSImport(i));
            }
            // The title is copied only when the sheet's is not blank and the book's is blank.
            if (StringUtils.isNotBlank(reportWebAttr.getTitle()) && StringUtils.isBlank(bookWebAttr.getTitle())) {
                bookWebAttr.setTitle(reportWebAttr.getTitle());
            }
        }
    }

    /**
     * Unparseable text maps to -1, for example "12" gives 12 while "x", an empty string or
     * "2147483648" give -1.
     */
    private int parseIntWithoutException(String attrTag) {
        try {
            return Integer.parseInt(attrTag);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Write the xml
     *
     * @param writer xml writer
     */
    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Output order is superclass content, sheet attribute, layered attribute, extension
        // targets in HashMap order, then the privilege control.
        super.writeXML(writer);
        if (workSheetAttr != null) {
            workSheetAttr.writeXML(writer);
        }
        if (layerReportAttr != null) {
            layerReportAttr.writeXML(writer);
        }
        if (attributeTargetMap != null) {
            for (AttributeTarget attr : attributeTargetMap.values()) {
                attr.writeXML(writer);
            }
        }
        WorkSheetPrivilegeControl workSheetPrivilegeControl;
        // Because the getter creates a control on demand, this check always passes and the control
        // is always written.
        if ((workSheetPrivilegeControl = getWorkSheetPrivilegeControl()) != null) {
            workSheetPrivilegeControl.writeXML(writer);
        }
    }

    /**
     * Return if the object is a WorkSheet with the same contents as this WorkSheet.
     *
     * @param obj object to be compared
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the superclass state, sheet attribute, layered attribute and extension map; the
        // privilege control and paint-selection flag are not part of equality.
        return (obj instanceof WorkSheet)
                && super.equals(obj)
                && ComparatorUtils.equals(this.workSheetAttr, ((WorkSheet) obj).workSheetAttr)
                && ComparatorUtils.equals(this.layerReportAttr, ((WorkSheet) obj).layerReportAttr)
                && ComparatorUtils.equals(this.attributeTargetMap, ((WorkSheet) obj).attributeTargetMap);
    }


    /**
     * Clone except for the CellCase
     *
     * @param report to be cloned
     * @throws CloneNotSupportedException if the ResultReport can not be cloned
     */
    @Override
    public void cloneWithoutCellCase(AbstractECReport report)
            throws CloneNotSupportedException {
        // Only delegates; the fields added by this class are not copied here.
        super.cloneWithoutCellCase(report);
    }

    /**
     * Clone this WorkSheet.
     *
     * @return the cloned object of this WorkSheet object
     * @throws CloneNotSupportedException if the WorkSheet can not be cloned
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Attributes and each extension target are cloned into a new map, so edits on the copy do
        // not reach the original.
        WorkSheet report = (WorkSheet) super.clone();
        if (this.workSheetAttr != null) {
            report.workSheetAttr = (WorkSheetAttr) this.workSheetAttr.clone();
        }
        if (this.layerReportAttr != null) {
            report.layerReportAttr = (LayerReportAttr) this.layerReportAttr.clone();
        }
        if (this.attributeTargetMap != null) {
            Map<String, AttributeTarget> temp = new HashMap<String, AttributeTarget>();
            for (Map.Entry<String, AttributeTarget> entry : this.attributeTargetMap.entrySet()) {
                temp.put(entry.getKey(), (AttributeTarget) entry.getValue().clone());
            }
            report.attributeTargetMap = temp;
        }
        // The getter creates a control on this sheet if needed, so both original and clone end up
        // holding one.
        report.workSheetPrivilegeControl = (WorkSheetPrivilegeControl) getWorkSheetPrivilegeControl().clone();
        return report;
    }

    @Override
    protected ElementCaseBlockImplement createElementCaseBlockImplement() {
        // Blocks are built with the template cell creator, so cells created inside the block are
        // template cells.
        return new TemplateElementCaseBlockImplement(TemplateCellCaseCreator.getInstance());
    }

    protected CellElement createDefaultCellElementCase() {
        return new DefaultTemplateCellElement();
    }

    /**
     * 修改语法
     *
     * @param mod_column_row 修改语法
     * @return 形参内部语法
     */
    @Override
    protected Object __mod_column_row(MOD_COLUMN_ROW mod_column_row) {

        Object returnObject;

        // The superclass applies the edit to the cells first; a null result means it was not
        // applied, so nothing else is adjusted.
        returnObject = super.__mod_column_row(mod_column_row);
        if (returnObject == null) {
            return null;
        }

        //公式
        setFormula(mod_column_row);

        //xml属性
        if (attributeTargetMap != null) {
            // Each extension target rewrites its own references, receiving this sheet for context.
            for (AttributeTarget attr : attributeTargetMap.values()) {
                attr.__mod_column_row(mod_column_row, this);
            }
        }
        //冻结属性
        __mod_write_frozen(mod_column_row);
        WorkSheetAttr fs = getWorkSheetAttr();
        // The sheet attribute is adjusted only for insert or delete actions and only when its
        // direction is not 2.
        if (fs != null && fs.getDirection() != 2 && mod_column_row instanceof InsertDeleteRowOrColumnAction) {//方向为2时不自动调整sheet属性
            ((InsertDeleteRowOrColumnAction) mod_column_row).mod_sheetAttr(fs);
        }
        return mod_column_row;
    }

    /**
     * 改变填报冻结属性
     *
     * @param mod_column_row 修改语法
     */
    private void __mod_write_frozen(MOD_COLUMN_ROW mod_column_row) {
        if (getReportSettings() == null) {
            return;
        }
        ReportSettingsProvider settingsProvider;
        try {
            // The settings are cloned, edited and set back rather than changed in place.
            settingsProvider = (ReportSettingsProvider) getReportSettings().clone();
        } catch (CloneNotSupportedException e) {
            FRContext.getLogger().error(e.getMessage());
            settingsProvider = null;
        }
        settingsProvider.setWriteFrozenColumnRow(mod_column_row.mod_columnrow(settingsProvider.getWriteFrozenColumnRow()));
        setReportSettings(settingsProvider);
    }

    private void setFormula(MOD_COLUMN_ROW modColumnRow) {
        // Header and footer slots 0 to 4 inclusive are visited; headers go through set, and
        // footers use the same rewriting inline.
        for (int headerType = 0; headerType <= 4; headerType++) {
            if (getHeader(headerType) != null) {
                set(getHeader(headerType), modColumnRow);
            }
            if (getFooter(headerType) != null) {
                ReportHFProvider _worksheetFooter = getFooter(headerType);
                for (int i = 0; i < _worksheetFooter.getLeftList().size(); i++) {
                    HFElement hFElement = (HFElement) _worksheetFooter.getLeftList().get(i);
                    if (hFElement instanceof FormulaHFElement) {
                        String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                        if (statement != null) {
                            // Each non-null footer formula is passed through mod_fm_statement and
                            // written back, so cell references follow the inserted or deleted rows
                            // and columns.
                            statement = modColumnRow.mod_fm_statement(statement);
                            ((FormulaHFElement) hFElement).setFormulaContent(statement);
                        }
                    }
                }
                for (int i = 0; i < _worksheetFooter.getCenterList().size(); i++) {
                    HFElement hFElement = (HFElement) _worksheetFooter.getCenterList().get(i);
                    if (hFElement instanceof FormulaHFElement) {
                        String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                        if (statement != null) {
                            statement = modColumnRow.mod_fm_statement(statement);
                            ((FormulaHFElement) hFElement).setFormulaContent(statement);
                        }
                    }
                }
                for (int i = 0; i < _worksheetFooter.getRightList().size(); i++) {
                    HFElement hFElement = (HFElement) _worksheetFooter.getRightList().get(i);
                    if (hFElement instanceof FormulaHFElement) {
                        String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                        if (statement != null) {
                            statement = modColumnRow.mod_fm_statement(statement);
                            ((FormulaHFElement) hFElement).setFormulaContent(statement);
                        }
                    }
                }
            }
        }

    }

    /**
     * Rewrites every formula element in the left, center and right lists in place and returns the
     * same provider, whose return value setFormula ignores.
     */
    private ReportHFProvider set(ReportHFProvider _worksheetHeader, MOD_COLUMN_ROW mod_column_row) {
        for (int i = 0; i < _worksheetHeader.getLeftList().size(); i++) {
            HFElement hFElement = (HFElement) _worksheetHeader.getLeftList().get(i);
            if (hFElement instanceof FormulaHFElement) {
                String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                if (statement != null) {
                    // Null formulas are skipped; others are rewritten by the action and stored
                    // back on the element.
                    statement = mod_column_row.mod_fm_statement(statement);
                    ((FormulaHFElement) hFElement).setFormulaContent(statement);
                }
            }
        }
        for (int i = 0; i < _worksheetHeader.getCenterList().size(); i++) {
            HFElement hFElement = (HFElement) _worksheetHeader.getCenterList().get(i);
            if (hFElement instanceof FormulaHFElement) {
                String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                if (statement != null) {
                    statement = mod_column_row.mod_fm_statement(statement);
                    ((FormulaHFElement) hFElement).setFormulaContent(statement);
                }
            }
        }
        for (int i = 0; i < _worksheetHeader.getRightList().size(); i++) {
            HFElement hFElement = (HFElement) _worksheetHeader.getRightList().get(i);
            if (hFElement instanceof FormulaHFElement) {
                String statement = ((FormulaHFElement) hFElement).getFormulaContent();
                if (statement != null) {
                    statement = mod_column_row.mod_fm_statement(statement);
                    ((FormulaHFElement) hFElement).setFormulaContent(statement);
                }
            }
        }
        return _worksheetHeader;
    }
}
