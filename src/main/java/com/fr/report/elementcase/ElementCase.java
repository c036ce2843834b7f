package com.fr.report.elementcase;

import com.fr.base.DynamicUnitList;
import com.fr.page.ReportPageAttrProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.script.Calculator;
import com.fr.stable.unit.UNIT;

import java.util.Iterator;

/**
 * A grid of cells with row heights and column widths, and floating elements over it.
 */
public interface ElementCase extends CellElementCaseGetter, ElementGetter {

    Iterator getColumn(int column);

    Iterator getRow(int row);

    /**
     * The cells in the area columnSpan columns wide and rowSpan rows high whose top-left corner is
     * at column, row.
     */
    Iterator intersect(int column, int row, int columnSpan, int rowSpan);

    void addCellElement(CellElement cellElement);

    /**
     * The override flag is passed through unchanged; its effect is decided by the implementation.
     */
    void addCellElement(CellElement cellElement, boolean override);

    boolean removeCellElement(CellElement cellElement);

    CellElement removeCellElement(int column, int row);

    void setColumnWidth(int column, UNIT width);

    void setRowHeight(int row, UNIT height);

    /**
     * The widths of the columns, indexed by column.
     */
    DynamicUnitList getColumnWidthList_DEC();

    /**
     * The heights of the rows, indexed by row.
     */
    DynamicUnitList getRowHeightList_DEC();

    Iterator floatIterator();

    /**
     * Its page attributes (repeated and frozen rows and columns), or null.
     */
    ReportPageAttrProvider getReportPageAttr();

    /** Fits the case to its paper after it is calculated (where a fitting processor is registered). */
    void shrinkToFitPaper(Calculator calculator);

    /** Makes the rows of the cell high enough for its content. */
    void shrinkTOFitRowHeightForCellElement(CellElement cellElement);

    /** Makes the columns of the cell wide enough for its content. */
    void shrinkTOFitColumnWidthForCellElement(CellElement cellElement);
}
