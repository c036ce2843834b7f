package com.fr.io.exporter.excel.stream;

import com.fr.cache.list.IntList;
import com.fr.io.exporter.ExcelHiddenCellsTool;

import java.util.Set;

/**
 * The hidden rows and columns of a streamed sheet, given as sets, past the formulas' references.
 */
public class StreamExcelHiddenCellsTool extends ExcelHiddenCellsTool {

    /**
     * The set's order doesn't matter, since the rewrite only counts hidden indexes below a bound.
     */
    public void setRowHiddenList(Set<Integer> hidden) {
        setRowHiddenList(toIntList(hidden));
    }

    public void setColHiddenList(Set<Integer> hidden) {
        setColHiddenList(toIntList(hidden));
    }

    /**
     * One IntList entry for each set element.
     */
    private static IntList toIntList(Set<Integer> hidden) {
        IntList list = new IntList();
        for (Integer index : hidden) {
            list.add(index.intValue());
        }
        return list;
    }
}
