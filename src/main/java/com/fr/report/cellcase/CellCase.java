package com.fr.report.cellcase;

import com.fr.report.cell.Cell;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The grid of an element case: each slot refers to the cell covering it (a merged cell fills all
 * of its slots). Iterators give each cell once.
 */
public interface CellCase extends Cloneable, Serializable {

    /**
     * Null for an empty slot; a merged cell is returned from any slot it covers.
     */
    Cell get(int column, int row);

    /**
     * Puts the cell into all the slots of its spans; with removeExisted the cells there are
     * removed first.
     */
    void add(Cell cell, boolean removeExisted);

    /**
     * Takes the covering cell out of every one of its slots, and returns it; null when the slot is
     * empty.
     */
    Cell removeCell(int column, int row);

    void clear();

    void insertRow(int row);

    /**
     * Returns the number of rows removed.
     */
    int removeRow(int row);

    void insertColumn(int column);

    int removeColumn(int column);

    Iterator cellIterator();

    Iterator intersect(int column, int row, int columnSpan, int rowSpan);

    Iterator getColumn(int column);

    Iterator getRow(int row);

    int getColumnCount();

    int getRowCount();

    void recalculate();

    /**
     * Keeps the cells outside memory beyond the given counts, where the case can.
     */
    void toCache(int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress);

    void releaseCache();

    Object clone() throws CloneNotSupportedException;
}
