/*
 * Stores cells in a list of rows, each a list of slots, and every slot a cell covers refers to
 * that same cell object. Writes go through set, which pads with nulls and raises columnCount;
 * reads clip to what exists and return null elsewhere. Row and column edits change the cells' own
 * row, column and spans as well as the slots, so both stay in step. Those edits and clone need the
 * cells to be AbstractCellElement.
 */
package com.fr.report.cellcase;

import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.Cell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A cell case in rows of slots. Inserting or removing a row or column moves the cells after it,
 * and grows or shrinks a merged cell that spans it.
 */
public class DefaultCellCase implements CellCase {

    /**
     * Rows may differ in length; a missing slot reads as empty.
     */
    private List<List<Cell>> rows = new ArrayList<List<Cell>>();
    /**
     * One past the highest column set. It is changed otherwise only by insertColumn, removeColumn,
     * clear and recalculate.
     */
    private int columnCount;

    public Cell get(int column, int row) {
        if (row < 0 || row >= rows.size() || column < 0) {
            return null;
        }
        List<Cell> slots = rows.get(row);
        return column < slots.size() ? slots.get(column) : null;
    }

    /**
     * Example: set(3, 2, c) on an empty case adds three rows, pads row 2 to four slots and makes
     * columnCount 4.
     */
    private void set(int column, int row, Cell cell) {
        while (rows.size() <= row) {
            rows.add(new ArrayList<Cell>());
        }
        List<Cell> slots = rows.get(row);
        while (slots.size() <= column) {
            slots.add(null);
        }
        slots.set(column, cell);
        columnCount = Math.max(columnCount, column + 1);
    }

    /**
     * A span below 1 counts as 1. With removeExisted, each cell met in the span is removed from
     * all its slots, even those outside the new span, before the new cell takes the slot.
     */
    public void add(Cell cell, boolean removeExisted) {
        if (cell == null || cell.getColumn() < 0 || cell.getRow() < 0) {
            return;
        }
        int columnSpan = Math.max(1, cell.getColumnSpan());
        int rowSpan = Math.max(1, cell.getRowSpan());
        for (int r = cell.getRow(); r < cell.getRow() + rowSpan; r++) {
            for (int c = cell.getColumn(); c < cell.getColumn() + columnSpan; c++) {
                if (removeExisted) {
                    removeCell(c, r);
                }
                set(c, r, cell);
            }
        }
    }

    /**
     * Clears every slot inside the found cell's own spans that still refers to it. Removing
     * through any slot of a merged cell therefore removes all of it.
     */
    public Cell removeCell(int column, int row) {
        Cell cell = get(column, row);
        if (cell == null) {
            return null;
        }
        for (int r = cell.getRow(); r < cell.getRow() + Math.max(1, cell.getRowSpan()); r++) {
            for (int c = cell.getColumn(); c < cell.getColumn() + Math.max(1, cell.getColumnSpan()); c++) {
                if (get(c, r) == cell) {
                    rows.get(r).set(c, null);
                }
            }
        }
        return cell;
    }

    public void clear() {
        rows.clear();
        columnCount = 0;
    }

    /**
     * The empty row goes in first, so later rows' slots move down along with their cells' new row
     * numbers. A cell starting above the row but reaching it grows by one and fills the new row's
     * slots. A row at or past the row count changes nothing.
     */
    public void insertRow(int row) {
        if (row >= rows.size()) {
            return;
        }
        List<Cell> inserted = new ArrayList<Cell>();
        rows.add(row, inserted);
        for (Cell cell : distinctCells()) {
            AbstractCellElement element = (AbstractCellElement) cell;
            if (element.getRow() >= row) {
                element.setRow(element.getRow() + 1);
            } else if (element.getRow() + element.getRowSpan() > row) {
                element.setRowSpan(element.getRowSpan() + 1);
                for (int c = element.getColumn(); c < element.getColumn() + element.getColumnSpan(); c++) {
                    set(c, row, element);
                }
            }
        }
    }

    public int removeRow(int row) {
        if (row < 0 || row >= rows.size()) {
            return 0;
        }
        for (Cell cell : distinctCells()) {
            AbstractCellElement element = (AbstractCellElement) cell;
            if (element.getRow() > row) {
                element.setRow(element.getRow() - 1);
            } else if (element.getRow() + element.getRowSpan() > row && element.getRowSpan() > 1) {
                element.setRowSpan(element.getRowSpan() - 1);
            }
        }
        rows.remove(row);
        return 1;
    }

    public void insertColumn(int column) {
        if (column >= columnCount) {
            return;
        }
        // Cells are gathered before the slots shift, while columnCount still reaches the rightmost
        // cells.
        Set<Cell> cells = distinctCells();
        for (List<Cell> slots : rows) {
            if (column < slots.size()) {
                slots.add(column, null);
            }
        }
        columnCount++;
        for (Cell cell : cells) {
            AbstractCellElement element = (AbstractCellElement) cell;
            if (element.getColumn() >= column) {
                element.setColumn(element.getColumn() + 1);
            } else if (element.getColumn() + element.getColumnSpan() > column) {
                element.setColumnSpan(element.getColumnSpan() + 1);
                for (int r = element.getRow(); r < element.getRow() + element.getRowSpan(); r++) {
                    set(column, r, element);
                }
            }
        }
    }

    public int removeColumn(int column) {
        if (column < 0 || column >= columnCount) {
            return 0;
        }
        for (Cell cell : distinctCells()) {
            AbstractCellElement element = (AbstractCellElement) cell;
            if (element.getColumn() > column) {
                element.setColumn(element.getColumn() - 1);
            } else if (element.getColumn() + element.getColumnSpan() > column && element.getColumnSpan() > 1) {
                element.setColumnSpan(element.getColumnSpan() - 1);
            }
        }
        for (List<Cell> slots : rows) {
            if (column < slots.size()) {
                slots.remove(column);
            }
        }
        columnCount--;
        return 1;
    }

    private Set<Cell> distinctCells() {
        return collect(0, 0, columnCount, rows.size());
    }

    /**
     * The cells having a slot in the range, each once, row by row.
     */
    private Set<Cell> collect(int column, int row, int columnSpan, int rowSpan) {
        // The linked set drops the repeats of a merged cell's slots and keeps first-seen order.
        // The range is clipped to existing rows and to each row's length.
        Set<Cell> cells = new LinkedHashSet<Cell>();
        for (int r = Math.max(0, row); r < Math.min(rows.size(), row + rowSpan); r++) {
            List<Cell> slots = rows.get(r);
            for (int c = Math.max(0, column); c < Math.min(slots.size(), column + columnSpan); c++) {
                if (slots.get(c) != null) {
                    cells.add(slots.get(c));
                }
            }
        }
        return cells;
    }

    public Iterator cellIterator() {
        return distinctCells().iterator();
    }

    public Iterator intersect(int column, int row, int columnSpan, int rowSpan) {
        return collect(column, row, columnSpan, rowSpan).iterator();
    }

    public Iterator getColumn(int column) {
        return collect(column, 0, 1, rows.size()).iterator();
    }

    public Iterator getRow(int row) {
        return collect(0, row, columnCount, 1).iterator();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Example: rows whose last used slots are at 2 and 4 give columnCount 5. Empty rows at the end
     * are then dropped, while empty rows between used ones stay.
     */
    public void recalculate() {
        columnCount = 0;
        for (List<Cell> slots : rows) {
            for (int c = slots.size() - 1; c >= 0; c--) {
                if (slots.get(c) != null) {
                    columnCount = Math.max(columnCount, c + 1);
                    break;
                }
            }
        }
        while (!rows.isEmpty() && collect(0, rows.size() - 1, columnCount, 1).isEmpty()) {
            rows.remove(rows.size() - 1);
        }
    }

    /**
     * This case keeps all its cells in memory.
     */
    public void toCache(int maxMemoryColumnCount, int maxMemoryRowCount, boolean needCompress) {
    }

    /**
     * Nothing to release, as toCache moves nothing out.
     */
    public void releaseCache() {
    }

    /**
     * The clone has its own slots and its own copy of each cell.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares the rows list, so a new list is set up. It is filled by add with a
        // clone of each cell, placed at the clone's own column, row and spans.
        DefaultCellCase cloned = (DefaultCellCase) super.clone();
        cloned.rows = new ArrayList<List<Cell>>();
        cloned.columnCount = 0;
        for (Cell cell : distinctCells()) {
            cloned.add((Cell) ((AbstractCellElement) cell).clone(), false);
        }
        return cloned;
    }
}
