package com.fr.report.cellcase;

import com.fr.report.cell.CellElement;
import com.fr.stable.unit.UNIT;

import java.util.Iterator;

/**
 * Reads the cells and the sizes of an element case.
 */
public interface CellElementCaseGetter {

    CellElement getCellElement(int column, int row);

    Iterator cellIterator();

    int getColumnCount();

    int getRowCount();

    /**
     * Sizes come with their unit, not in pixels.
     */
    UNIT getColumnWidth(int column);

    UNIT getRowHeight(int row);
}
