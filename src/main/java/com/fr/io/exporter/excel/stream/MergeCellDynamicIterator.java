package com.fr.io.exporter.excel.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The rows below the first row of cells spanning rows, still to be filled in, in row order from
 * the current row on: each step gives one row's cells.
 */
public class MergeCellDynamicIterator {
    private TreeMap<Integer, List<MergeCellHelper>> rows = new TreeMap<Integer, List<MergeCellHelper>>();
    private int currentRow;

    public void addMergeCell(MergeCellHelper mergeCell) {
        // The first row is written with the cell itself, so only the rows below it are kept: rows
        // 4 to 6 register rows 5 and 6, and a one-row cell registers none.
        for (int row = mergeCell.getFirstRow() + 1; row <= mergeCell.getLastRow(); row++) {
            List<MergeCellHelper> cells = rows.get(row);
            if (cells == null) {
                cells = new ArrayList<MergeCellHelper>();
                rows.put(row, cells);
            }
            cells.add(mergeCell);
        }
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * The next row with cells to fill in; Integer.MAX_VALUE when there is none.
     */
    public int getCurrentRow() {
        // tailMap includes currentRow itself, so a row set as current is still given.
        SortedMap<Integer, List<MergeCellHelper>> rest = rows.tailMap(currentRow);
        return rest.isEmpty() ? Integer.MAX_VALUE : rest.firstKey();
    }

    public boolean hasNext() {
        return !rows.tailMap(currentRow).isEmpty();
    }

    /**
     * The cells of the next row; the current row moves past it.
     */
    public List<MergeCellHelper> next() {
        int row = getCurrentRow();
        currentRow = row + 1;
        // The row is removed, so each row's cells are given once.
        return rows.remove(row);
    }
}
