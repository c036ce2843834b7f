/*
 * Wraps one element-case block and a ReportAttrSet into a sheet: the cell, size, float, cache and
 * privilege methods forward to the block, while settings, page attributes, headers and footers
 * forward to the attribute set. The subclass picks the block kind through
 * createElementCaseBlockImplement, which the constructor and cloneWithoutCellCase both call. XML
 * reading routes the ReportAttrSet child to the set and every other child to the block. The copy
 * methods differ in what they share: clone copies block and set, cloneWithoutCellCase gives a
 * fresh block with copied sizes, copyReadOnlyAttr shares the set.
 */
package com.fr.report.report;

import com.fr.base.DynamicUnitList;
import com.fr.data.TableDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.MOD_COLUMN_ROW;
import com.fr.main.FineBook;
import com.fr.page.ReportHFProvider;
import com.fr.privilege.finegrain.ColumnRowPrivilegeControl;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.Elem;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cellcase.CellCase;
import com.fr.script.Calculator;
import com.fr.report.stable.ReportAttrSet;
import com.fr.stable.ColumnRow;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.Iterator;

/**
 * A sheet made of one element case (the block) and its page attributes. XML: the block's sizes
 * and cells, then {@code <ReportAttrSet>}.
 */
public abstract class AbstractECReport implements ECReport, XMLReadable {

    /**
     * Replaced only by the clone methods, which give each copy its own block.
     */
    protected ElementCaseBlockImplement block;
    protected ReportAttrSet reportAttrSet = new ReportAttrSet();
    private FineBook book;

    protected AbstractECReport() {
        // The factory runs during base construction, before subclass field initializers, so an
        // implementation must not rely on its own fields.
        block = createElementCaseBlockImplement();
    }

    protected abstract ElementCaseBlockImplement createElementCaseBlockImplement();

    public ElementCaseBlockImplement getBlock() {
        return block;
    }

    public FineBook getBook() {
        return book;
    }

    public void setBook(FineBook book) {
        this.book = book;
    }

    /**
     * The data sets of the book, when the book holds them.
     */
    public TableDataSource getTableDataSource() {
        // FineBook is itself a TableDataSource; null while no book is set.
        return book;
    }

    public ReportSettingsProvider getReportSettings() {
        return reportAttrSet.getReportSettings();
    }

    public void setReportSettings(ReportSettingsProvider reportSettings) {
        reportAttrSet.setReportSettings(reportSettings);
    }

    public ReportPageAttrProvider getReportPageAttr() {
        return reportAttrSet.getReportPageAttr();
    }

    public void setReportPageAttr(ReportPageAttrProvider reportPageAttr) {
        reportAttrSet.setReportPageAttr(reportPageAttr);
    }

    public ReportHFProvider getHeader(int pageType) {
        return reportAttrSet.getHeader(pageType);
    }

    public void setHeader(int pageType, ReportHFProvider header) {
        reportAttrSet.setHeader(pageType, header);
    }

    public ReportHFProvider getFooter(int pageType) {
        return reportAttrSet.getFooter(pageType);
    }

    public void setFooter(int pageType, ReportHFProvider footer) {
        reportAttrSet.setFooter(pageType, footer);
    }

    public void setCellCase(CellCase cellCase) {
        block.setCellCase(cellCase);
    }

    public CellElement getCellElement(int column, int row) {
        return block.getCellElement(column, row);
    }

    public Object getCellValue(int column, int row) {
        CellElement cell = getCellElement(column, row);
        // Null both for an empty place and for a cell whose value is null.
        return cell == null ? null : cell.getValue();
    }

    /**
     * Sets the value of the cell at that place, if there is one.
     */
    public void setCellValue(int column, int row, Object value) {
        CellElement cell = getCellElement(column, row);
        if (cell != null) {
            cell.setValue(value);
        }
    }

    public void addCellElement(CellElement cellElement) {
        block.addCellElement(cellElement);
    }

    public void addCellElement(CellElement cellElement, boolean override) {
        block.addCellElement(cellElement, override);
    }

    public boolean removeCellElement(CellElement cellElement) {
        return block.removeCellElement(cellElement);
    }

    public CellElement removeCellElement(int column, int row) {
        return block.removeCellElement(column, row);
    }

    public Iterator cellIterator() {
        return block.cellIterator();
    }

    public Iterator getColumn(int column) {
        return block.getColumn(column);
    }

    public Iterator getRow(int row) {
        return block.getRow(row);
    }

    public Iterator intersect(int column, int row, int columnSpan, int rowSpan) {
        return block.intersect(column, row, columnSpan, rowSpan);
    }

    public int getColumnCount() {
        return block.getColumnCount();
    }

    public int getRowCount() {
        return block.getRowCount();
    }

    /** In FU, which the sheets of the analysis view return in place of a hidden column's width. */
    public FU getColumnWidth(int column) {
        // Converted through FU so callers get one unit type whatever UNIT the block stores.
        return FU.getInstance(block.getColumnWidth(column).toFU());
    }

    public void setColumnWidth(int column, UNIT width) {
        block.setColumnWidth(column, width);
    }

    public FU getRowHeight(int row) {
        return FU.getInstance(block.getRowHeight(row).toFU());
    }

    public void setRowHeight(int row, UNIT height) {
        block.setRowHeight(row, height);
    }

    public DynamicUnitList getColumnWidthList_DEC() {
        return block.getColumnWidthList_DEC();
    }

    public DynamicUnitList getRowHeightList_DEC() {
        return block.getRowHeightList_DEC();
    }

    public void shrinkToFitPaper(Calculator calculator) {
        block.shrinkToFitPaper(calculator);
    }

    public void shrinkTOFitRowHeightForCellElement(CellElement cellElement) {
        block.shrinkTOFitRowHeightForCellElement(cellElement);
    }

    public void shrinkTOFitColumnWidthForCellElement(CellElement cellElement) {
        block.shrinkTOFitColumnWidthForCellElement(cellElement);
    }

    public ColumnRowPrivilegeControl getColumnPrivilegeControl(int column) {
        return block.getColumnPrivilegeControl(column);
    }

    public ColumnRowPrivilegeControl getRowPrivilegeControl(int row) {
        return block.getRowPrivilegeControl(row);
    }

    public Iterator floatIterator() {
        return block.floatIterator();
    }

    public void addFloatElement(Elem floatElement) {
        block.addFloatElement(floatElement);
    }

    public FloatElement getFloatElement(String name) {
        return block.getFloatElement(name);
    }

    public FloatElement removeFloatElement(String name) {
        return block.removeFloatElement(name);
    }

    /**
     * Lets the cell case keep its cells outside memory beyond the given counts.
     */
    public void cacheCellElement(int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress) {
        block.cacheCellElement(maxMemoryColumnCount, maxMemoryRowCount, needCompress);
    }

    /**
     * Lets the given report share this report's page attributes, which neither changes.
     */
    public void copyReadOnlyAttr(AbstractECReport report) {
        // The same object is assigned, not a copy, so a later setter call on either report changes
        // both.
        report.reportAttrSet = reportAttrSet;
    }

    public void releaseCellElementCache() {
        block.releaseCellElementCache();
    }

    /**
     * Moves the cell references the sheet holds (the parents of expanding cells) after rows or
     * columns were inserted or removed; returns the change.
     */
    protected Object __mod_column_row(MOD_COLUMN_ROW mod_column_row) {
        // Only template cells carry expand attributes; other cells are skipped. With
        // InsertDeleteRowOrColumnAction(DELETE_ROW, 3, 1), a left parent at row 5 becomes row 4,
        // and null parents stay null.
        Iterator it = cellIterator();
        while (it.hasNext()) {
            Object cell = it.next();
            if (cell instanceof TemplateCellElement) {
                CellExpandAttr expandAttr = ((TemplateCellElement) cell).getCellExpandAttr();
                if (expandAttr != null) {
                    expandAttr.setLeftParentColumnRow(modColumnRow(mod_column_row, expandAttr.getLeftParentColumnRow()));
                    expandAttr.setUpParentColumnRow(modColumnRow(mod_column_row, expandAttr.getUpParentColumnRow()));
                }
            }
        }
        // The argument itself is returned unchanged.
        return mod_column_row;
    }

    private static ColumnRow modColumnRow(MOD_COLUMN_ROW mod_column_row, ColumnRow columnRow) {
        // Guards null here so mod_columnrow is never handed a missing parent.
        return columnRow == null ? null : mod_column_row.mod_columnrow(columnRow);
    }

    public void readXML(XMLableReader reader) {
        // Attributes of the sheet's own tag are ignored; only child tags are dispatched, and any
        // tag other than ReportAttrSet goes to the block, so the block must accept its size and
        // cell tags.
        if (reader.isChildNode()) {
            if ("ReportAttrSet".equals(reader.getTagName())) {
                reader.readXMLObject(reportAttrSet);
            } else {
                block.readXML(reader);
            }
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Block first, then the attribute set; readXML dispatches by tag, so it accepts either
        // order.
        block.writeXML(writer);
        reportAttrSet.writeXML(writer);
    }

    /**
     * Copies everything but the cells into the given report: page attributes, sizes and floating
     * elements; the report keeps its own cell case.
     */
    public void cloneWithoutCellCase(AbstractECReport report) throws CloneNotSupportedException {
        // The book is shared, not copied; the attribute set is cloned; the block copies into the
        // target's block, which keeps its own cell case.
        report.book = book;
        report.reportAttrSet = (ReportAttrSet) reportAttrSet.clone();
        block.cloneWithoutCellCase(report.block);
    }

    /**
     * A clone of this report with an empty cell case.
     */
    public AbstractECReport cloneWithoutCellCase() throws CloneNotSupportedException {
        // super.clone shares every field, so the block is replaced by a new one before copying;
        // otherwise the copy step would write into this report's block.
        AbstractECReport report = (AbstractECReport) super.clone();
        report.block = createElementCaseBlockImplement();
        cloneWithoutCellCase(report);
        return report;
    }

    public Object clone() throws CloneNotSupportedException {
        // Deep for block and attribute set; the book stays shared between both.
        AbstractECReport cloned = (AbstractECReport) super.clone();
        cloned.block = (ElementCaseBlockImplement) block.clone();
        cloned.reportAttrSet = (ReportAttrSet) reportAttrSet.clone();
        return cloned;
    }

    public boolean equals(Object obj) {
        // The book is left out of equality.
        return obj instanceof AbstractECReport && ComparatorUtils.equals(block, ((AbstractECReport) obj).block)
                && ComparatorUtils.equals(reportAttrSet, ((AbstractECReport) obj).reportAttrSet);
    }

    public int hashCode() {
        // Uses only the block, which equal reports have equal, so it agrees with equals as long as
        // the block's equals and hashCode agree.
        return block.hashCode();
    }
}
