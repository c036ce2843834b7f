package com.fr.report.elementcase;

import com.fr.stable.unit.UNIT;

import java.util.Iterator;

/**
 * A grid of cells with row heights and column widths.
 */
public interface ElementCase {

    Iterator cellIterator();

    int getColumnCount();

    int getRowCount();

    UNIT getColumnWidth(int column);

    UNIT getRowHeight(int row);
}
