/*
 * Holds the layout state of an element case: cells in a CellCase, row and column sizes in unit
 * lists built with default values, floating elements in a list, and privilege controls per row and
 * column index. Cell methods hand their work to the CellCase, and the fit methods grow the size
 * lists from the preferred size of a cell's content. readXML reads the two size lists, and
 * writeXML writes them together with the cells and floating elements. clone copies the cell case
 * first and then, through cloneWithoutCellCase, the sizes, controls and floating elements, so a
 * copy can be changed without touching its source.
 */
package com.fr.report.elementcase;

import com.fr.base.DynamicUnitList;
import com.fr.page.ReportPageAttrProvider;
import com.fr.general.ComparatorUtils;
import com.fr.privilege.finegrain.ColumnRowPrivilegeControl;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.Elem;
import com.fr.report.cell.FloatElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.DefaultCellCase;
import com.fr.report.core.PaintUtils;
import com.fr.script.Calculator;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cells of an element case (in a {@link CellCase}), its row heights and column widths, and
 * its floating elements, and the roles that may not see each row or column. XML: {@code <RowHeight>} and {@code <ColumnWidth>} hold the sizes set, as
 * comma-separated FU values by index; {@code <CellElementList>} holds the cells.
 */
public abstract class AbstractElementCase implements ElementCase, XMLReadable, Cloneable, Serializable {

    /**
     * The default row height and column width, built from pixel counts 19 and 72 and given to each
     * new size list as its default value.
     */
    public static final UNIT DEFAULT_ROW_HEIGHT = FU.valueOfPix(19, 96);
    public static final UNIT DEFAULT_COLUMN_WIDTH = FU.valueOfPix(72, 96);

    /**
     * This field initializer calls the overridable createCellCase, so a subclass's override runs
     * before that subclass's own fields are assigned.
     */
    private CellCase cellCase = createCellCase();
    private DynamicUnitList rowHeightList = new DynamicUnitList(DEFAULT_ROW_HEIGHT);
    private DynamicUnitList columnWidthList = new DynamicUnitList(DEFAULT_COLUMN_WIDTH);
    private List<Elem> floatElementList = new ArrayList<Elem>();
    /**
     * Entries are keyed by column or row index and are added only when a getter below asks for
     * that index.
     */
    private Map<Integer, ColumnRowPrivilegeControl> columnPrivilegeControls = new HashMap<Integer, ColumnRowPrivilegeControl>();
    private Map<Integer, ColumnRowPrivilegeControl> rowPrivilegeControls = new HashMap<Integer, ColumnRowPrivilegeControl>();

    protected CellCase createCellCase() {
        return new DefaultCellCase();
    }

    protected abstract CellElement createDefaultCellElementCase();

    public CellCase getCellCase() {
        return cellCase;
    }

    public void setCellCase(CellCase cellCase) {
        this.cellCase = cellCase;
    }

    public CellElement getCellElement(int column, int row) {
        return (CellElement) cellCase.get(column, row);
    }

    public void addCellElement(CellElement cellElement) {
        addCellElement(cellElement, true);
    }

    /**
     * A null cell is ignored; the override flag goes to the CellCase, which decides what happens
     * to a cell already at that position.
     */
    public void addCellElement(CellElement cellElement, boolean override) {
        if (cellElement != null) {
            cellCase.add(cellElement, override);
        }
    }

    public boolean removeCellElement(CellElement cellElement) {
        // Removes the cell only if this exact object sits at its own position; a different cell
        // found there leaves the case unchanged and gives false.
        if (cellElement == null || cellCase.get(cellElement.getColumn(), cellElement.getRow()) != cellElement) {
            return false;
        }
        cellCase.removeCell(cellElement.getColumn(), cellElement.getRow());
        return true;
    }

    public CellElement removeCellElement(int column, int row) {
        return (CellElement) cellCase.removeCell(column, row);
    }

    public Iterator cellIterator() {
        return cellCase.cellIterator();
    }

    public Iterator getColumn(int column) {
        return cellCase.getColumn(column);
    }

    public Iterator getRow(int row) {
        return cellCase.getRow(row);
    }

    /**
     * A bare element case has no page attributes; the reports holding one have them.
     */
    public ReportPageAttrProvider getReportPageAttr() {
        return null;
    }

    public Iterator intersect(int column, int row, int columnSpan, int rowSpan) {
        return cellCase.intersect(column, row, columnSpan, rowSpan);
    }

    public int getColumnCount() {
        return cellCase.getColumnCount();
    }

    public int getRowCount() {
        return cellCase.getRowCount();
    }

    public UNIT getColumnWidth(int column) {
        return columnWidthList.get(column);
    }

    public void setColumnWidth(int column, UNIT width) {
        columnWidthList.set(column, width);
    }

    public UNIT getRowHeight(int row) {
        return rowHeightList.get(row);
    }

    public void setRowHeight(int row, UNIT height) {
        rowHeightList.set(row, height);
    }

    public DynamicUnitList getColumnWidthList_DEC() {
        return columnWidthList;
    }

    public DynamicUnitList getRowHeightList_DEC() {
        return rowHeightList;
    }

    public void shrinkToFitPaper(Calculator calculator) {
    }

    /** The last row of the cell grows by what its content needs beyond the rows' height. */
    public void shrinkTOFitRowHeightForCellElement(CellElement cellElement) {
        // last is the bottom row of the span: a cell at row 4 with row span 3 covers rows 4, 5 and
        // 6, so last is 6, and the height sum runs from row 4 up to, but not including, 7.
        int last = cellElement.getRow() + cellElement.getRowSpan() - 1;
        // The width of all the cell's columns, using the same exclusive end, is what the preferred
        // height is measured against.
        UNIT width = columnWidthList.getRangeValue(cellElement.getColumn(), cellElement.getColumn() + cellElement.getColumnSpan());
        UNIT lack = PaintUtils.analyzeCellElementPreferredHeight(cellElement, width).subtract(rowHeightList.getRangeValue(cellElement.getRow(), last + 1));
        // Rows grow only when there is a shortfall; a row that is already taller than needed is
        // never reduced here.
        if (lack.more_than_zero()) {
            rowHeightList.set(last, rowHeightList.get(last).add(lack));
        }
    }

    /** The last column of the cell grows by what its content needs beyond the columns' width. */
    public void shrinkTOFitColumnWidthForCellElement(CellElement cellElement) {
        int last = cellElement.getColumn() + cellElement.getColumnSpan() - 1;
        UNIT width = columnWidthList.getRangeValue(cellElement.getColumn(), last + 1);
        // Example: columns of 70 and 80 FU with a preferred width of 200 give a lack of 50, which
        // is added to the last column, taking it from 80 to 130.
        UNIT lack = PaintUtils.getPreferredWidth(cellElement, width).subtract(width);
        if (lack.more_than_zero()) {
            columnWidthList.set(last, columnWidthList.get(last).add(lack));
        }
    }

    public ColumnRowPrivilegeControl getColumnPrivilegeControl(int column) {
        return privilegeControl(columnPrivilegeControls, column);
    }

    public ColumnRowPrivilegeControl getRowPrivilegeControl(int row) {
        return privilegeControl(rowPrivilegeControls, row);
    }

    /**
     * Creates a control on first request and stores it, so every call for the same index returns
     * the same non-null object.
     */
    private static ColumnRowPrivilegeControl privilegeControl(Map<Integer, ColumnRowPrivilegeControl> controls, int index) {
        ColumnRowPrivilegeControl control = controls.get(index);
        if (control == null) {
            control = new ColumnRowPrivilegeControl();
            controls.put(index, control);
        }
        return control;
    }

    /**
     * Each control is cloned so the copy's settings can change without affecting this case's
     * controls.
     */
    private static Map<Integer, ColumnRowPrivilegeControl> copy(Map<Integer, ColumnRowPrivilegeControl> controls) throws CloneNotSupportedException {
        Map<Integer, ColumnRowPrivilegeControl> copy = new HashMap<Integer, ColumnRowPrivilegeControl>();
        for (Map.Entry<Integer, ColumnRowPrivilegeControl> entry : controls.entrySet()) {
            copy.put(entry.getKey(), (ColumnRowPrivilegeControl) entry.getValue().clone());
        }
        return copy;
    }

    public Iterator floatIterator() {
        return floatElementList.iterator();
    }

    /**
     * A null element is ignored; the same element can be added more than once.
     */
    public void addFloatElement(Elem floatElement) {
        if (floatElement != null) {
            floatElementList.add(floatElement);
        }
    }

    /**
     * Searches in insertion order; the first FloatElement with an equal name is returned, and
     * other Elem kinds are skipped.
     */
    public FloatElement getFloatElement(String name) {
        for (int i = 0; i < floatElementList.size(); i++) {
            Object element = floatElementList.get(i);
            if (element instanceof FloatElement && ComparatorUtils.equals(((FloatElement) element).getName(), name)) {
                return (FloatElement) element;
            }
        }
        return null;
    }

    public FloatElement removeFloatElement(String name) {
        FloatElement element = getFloatElement(name);
        if (element != null) {
            // List.remove takes out the first entry equal to the element found.
            floatElementList.remove(element);
        }
        return element;
    }

    public void cacheCellElement(int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress) {
        cellCase.toCache(maxMemoryColumnCount, maxMemoryRowCount, needCompress);
    }

    public void releaseCellElementCache() {
        cellCase.releaseCache();
    }

    public void readXML(XMLableReader reader) {
        // Only RowHeight and ColumnWidth child tags are read here; this method passes over any
        // other tag.
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            if ("RowHeight".equals(tagName)) {
                readSizes(reader.getElementValue(), rowHeightList);
            } else if ("ColumnWidth".equals(tagName)) {
                readSizes(reader.getElementValue(), columnWidthList);
            }
        }
    }

    /**
     * An empty entry keeps its index but sets nothing, so "100,,300" sets indexes 0 and 2 and
     * leaves index 1 at its default; a non-numeric entry makes Long.parseLong throw
     * NumberFormatException.
     */
    private static void readSizes(String text, DynamicUnitList list) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        String[] values = text.trim().split(",");
        for (int i = 0; i < values.length; i++) {
            if (values[i].length() > 0) {
                list.set(i, FU.getInstance(Long.parseLong(values[i].trim())));
            }
        }
    }

    /**
     * Writes every index from 0 to size minus 1 as FU values joined by commas, the form readSizes
     * reads back; for example, rows of 100 and 200 FU give "100,200".
     */
    private static String writeSizes(DynamicUnitList list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(list.get(i).toFU());
        }
        return text.toString();
    }

    public void writeXML(XMLPrintWriter writer) {
        // A list of size 0 writes no tag at all.
        if (rowHeightList.size() > 0) {
            writer.startTAG("RowHeight").textNode(writeSizes(rowHeightList)).end();
        }
        if (columnWidthList.size() > 0) {
            writer.startTAG("ColumnWidth").textNode(writeSizes(columnWidthList)).end();
        }
        writer.startTAG("CellElementList");
        Iterator it = cellIterator();
        while (it.hasNext()) {
            Object cell = it.next();
            // Only AbstractCellElement cells are written; cells of any other CellElement kind are
            // passed over.
            if (cell instanceof AbstractCellElement) {
                ((AbstractCellElement) cell).writeXML(writer);
            }
        }
        writer.end();
        if (!floatElementList.isEmpty()) {
            writer.startTAG("FloatElementList");
            for (int i = 0; i < floatElementList.size(); i++) {
                writer.startTAG("FloatElement");
                ((FloatElement) floatElementList.get(i)).writeXML(writer);
                writer.end();
            }
            writer.end();
        }
    }

    /**
     * Copies into the target everything but the cells: sizes and floating elements.
     */
    public void cloneWithoutCellCase(AbstractElementCase target) throws CloneNotSupportedException {
        // Sizes are copied index by index into new lists, so later changes to the target's list do
        // not change this case's list.
        target.rowHeightList = copy(rowHeightList, DEFAULT_ROW_HEIGHT);
        target.columnWidthList = copy(columnWidthList, DEFAULT_COLUMN_WIDTH);
        target.columnPrivilegeControls = copy(columnPrivilegeControls);
        target.rowPrivilegeControls = copy(rowPrivilegeControls);
        // Floating elements are cloned one by one into a new list instead of sharing this case's
        // list.
        target.floatElementList = new ArrayList<Elem>();
        for (int i = 0; i < floatElementList.size(); i++) {
            target.floatElementList.add((Elem) floatElementList.get(i).clone());
        }
    }

    private static DynamicUnitList copy(DynamicUnitList list, UNIT defaultValue) {
        DynamicUnitList copy = new DynamicUnitList(defaultValue);
        for (int i = 0; i < list.size(); i++) {
            copy.set(i, list.get(i));
        }
        return copy;
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies field references only, so each mutable field is replaced next;
        // otherwise the clone would share its cells, sizes, controls and lists with this case.
        AbstractElementCase cloned = (AbstractElementCase) super.clone();
        cloned.cellCase = (CellCase) cellCase.clone();
        cloneWithoutCellCase(cloned);
        return cloned;
    }

    /**
     * Compares the grid size, then each of this case's cells with the cell at the same position in
     * the other case, then the floating lists in order; sizes and privilege controls are not
     * compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractElementCase)) {
            return false;
        }
        AbstractElementCase other = (AbstractElementCase) obj;
        if (getColumnCount() != other.getColumnCount() || getRowCount() != other.getRowCount()) {
            return false;
        }
        Iterator it = cellIterator();
        while (it.hasNext()) {
            CellElement cell = (CellElement) it.next();
            if (!ComparatorUtils.equals(cell, other.getCellElement(cell.getColumn(), cell.getRow()))) {
                return false;
            }
        }
        return floatElementList.equals(other.floatElementList);
    }

    /**
     * Built only from the two counts that equals checks first, so equal cases always give equal
     * hashes.
     */
    public int hashCode() {
        return getColumnCount() * 31 + getRowCount();
    }
}
