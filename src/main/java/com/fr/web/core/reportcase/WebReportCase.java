package com.fr.web.core.reportcase;

import com.fr.stable.html.Tag;

import java.util.Iterator;

/**
 * A grid of cells as the browser shows it: column widths and row heights in pixels.
 */
public interface WebReportCase {

    /**
     * Counts of the grid as shown, which bound the indexes given to getColumnPixWidth and
     * getRowPixHeight.
     */
    int getColumnCount();

    int getRowCount();

    /**
     * Sizes are in pixels, the unit the browser lays the grid out in.
     */
    int getColumnPixWidth(int column);

    int getRowPixHeight(int row);

    /** The CellElements of the grid. */
    Iterator cellIterator();

    /** What the grid shows: the report or the page. */
    Object getPackee();

    /** Whether editors are shown as their widgets, not only when a cell is edited. */
    boolean isShowWidgets();

    /** Marks the tag as the cell first selected, if no tag of the grid is marked yet. */
    void setFirstSelectedFlag(Tag tag);
}
