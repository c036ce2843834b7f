package com.fr.report.cell;

import com.fr.base.Style;
import com.fr.js.NameJavaScriptGroup;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.report.WriteECReport;

import java.io.Serializable;

/**
 * A cell of a report: position, spans, value, style and its optional attributes.
 */
public interface CellElement extends Cell, Elem, Cloneable, Serializable {

    /**
     * These setters change the cell only. A case holding it by position is not told of the move.
     */
    void setColumn(int column);

    void setRow(int row);

    void setColumnSpan(int columnSpan);

    void setRowSpan(int rowSpan);

    Object getValue();

    void setValue(Object value);

    void setStyle(Style style);

    /**
     * The value as shown: the value itself unless the cell keeps a presented one.
     */
    Object getShowValue();

    /**
     * False for a cell that was removed from a data-entry sheet but is still referenced.
     */
    boolean isExist();

    /**
     * Each optional attribute getter gives null where the cell has none, and callers check for it
     * before use.
     */
    CellExpandAttr getCellExpandAttr();

    void setCellExpandAttr(CellExpandAttr cellExpandAttr);

    CellGUIAttr getCellGUIAttr();

    void setCellGUIAttr(CellGUIAttr cellGUIAttr);

    CellPageAttr getCellPageAttr();

    void setCellPageAttr(CellPageAttr cellPageAttr);

    NameJavaScriptGroup getNameHyperlinkGroup();

    void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup);

    /**
     * A copy of this cell moved to the given position and spans.
     */
    CellElement deriveCellElement(int column, int row, int columnSpan, int rowSpan);

    /**
     * In AbstractCellElement, a shared attribute map stays shared with the copy until either side
     * changes it.
     */
    Object clone() throws CloneNotSupportedException;

    /**
     * After an Excel import merged this cell across columns (span) at (column, row) of the sheet:
     * lets the cells expanding from it above follow.
     */
    void doExcelImportWithUpSon(WriteECReport report, CellElement cell, int column, int row, int span);

    /**
     * After an Excel import merged this cell across rows (span): lets the cells expanding from
     * it on the left follow.
     */
    void doExcelImportWithLeftSon(WriteECReport report, CellElement cell, int column, int row, int span);
}
