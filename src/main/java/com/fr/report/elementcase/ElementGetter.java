package com.fr.report.elementcase;

import java.util.Iterator;

/**
 * Reads the cells of an element case row by row.
 */
public interface ElementGetter {

    int getColumnCount();

    int getRowCount();

    /**
     * Same signature as ElementCase.getRow, so one method in a case meets both interfaces.
     */
    Iterator getRow(int row);
}
