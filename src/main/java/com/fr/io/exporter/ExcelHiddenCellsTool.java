package com.fr.io.exporter;

import com.fr.cache.list.IntList;
import com.fr.report.report.Report;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.ExTool;

import java.util.Map;

/**
 * Rewrites the cell references of a formula written to Excel past the rows and columns the export
 * leaves out: each reference moves up and left by the hidden rows and columns before it; a range
 * ending on hidden ones ends at the last shown one; a range of hidden cells only becomes "".
 */
public class ExcelHiddenCellsTool implements ExTool {

    private IntList rowHiddenList = new IntList();
    private IntList colHiddenList = new IntList();
    private Report report;
    /** Rewritten ranges by their text, while set. */
    private Map hhMap;

    public void setRowHiddenList(IntList rowHiddenList) {
        this.rowHiddenList = rowHiddenList;
    }

    public void setColHiddenList(IntList colHiddenList) {
        this.colHiddenList = colHiddenList;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public void setHhMap(Map hhMap) {
        this.hhMap = hhMap;
    }

    /**
     * The flag is ignored.
     */
    public void setCreateRelation(boolean createRelation) {
    }

    public String ex(CalculatorProvider calculator, ColumnRow currentColumnRow, ColumnRowRange range) {
        // Results are cached by range text only, so the same text gives the same result from any
        // cell.
        String key = range.toString();
        if (hhMap != null && hhMap.containsKey(key)) {
            return (String) hhMap.get(key);
        }
        ColumnRow from = range.getFrom().getTargetColumnRow();
        // A single cell is read as a range from itself to itself.
        ColumnRow to = range.getTo() == null ? from : range.getTo().getTargetColumnRow();
        // min and max accept a range written in either direction.
        int left = Math.min(from.column, to.column), right = Math.max(from.column, to.column);
        int top = Math.min(from.row, to.row), bottom = Math.max(from.row, to.row);
        // The start counts the hidden indexes strictly before it, and the end counts its own as
        // well. With columns 2 and 3 hidden, 1:3 becomes 1:1, and 2:3 gives a right of 1, below
        // its left of 2.
        int newLeft = left - countBefore(colHiddenList, left, false);
        int newRight = right - countBefore(colHiddenList, right, true);
        int newTop = top - countBefore(rowHiddenList, top, false);
        int newBottom = bottom - countBefore(rowHiddenList, bottom, true);
        String result;
        if (newRight < newLeft || newBottom < newTop) {
            // Every covered row or column is hidden, so the formula gets the empty text "".
            result = "\"\"";
        } else if (range.getTo() == null) {
            result = ColumnRow.valueOf(newLeft, newTop).toString();
        } else {
            result = ColumnRow.valueOf(newLeft, newTop) + ":" + ColumnRow.valueOf(newRight, newBottom);
        }
        if (hhMap != null) {
            hhMap.put(key, result);
        }
        return result;
    }

    private static int countBefore(IntList hidden, int index, boolean inclusive) {
        int count = 0;
        // A null list counts as none hidden.
        for (int i = 0, size = hidden == null ? 0 : hidden.size(); i < size; i++) {
            int h = hidden.get(i);
            if (h < index || inclusive && h == index) {
                count++;
            }
        }
        return count;
    }
}
