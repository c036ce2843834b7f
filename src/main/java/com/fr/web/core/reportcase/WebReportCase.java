package com.fr.web.core.reportcase;

import java.util.Iterator;

/**
 * A grid of cells as the browser shows it: column widths and row heights in pixels.
 */
public interface WebReportCase {

    int getColumnCount();

    int getRowCount();

    int getColumnPixWidth(int column);

    int getRowPixHeight(int row);

    /** The CellElements of the grid. */
    Iterator cellIterator();
}
