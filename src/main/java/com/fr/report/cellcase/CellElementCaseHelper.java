/*
 * Each of the two shared instances answers three questions about an element case for its own
 * direction. One piece of code can then walk either rows or columns by being handed the matching
 * helper.
 */
package com.fr.report.cellcase;

import com.fr.base.DynamicUnitList;
import com.fr.report.elementcase.ElementCase;

/**
 * Reads an element case along one direction: ROW_LEAD_HELPER along rows (row heights, row count),
 * COL_LEAD_HELPER along columns.
 */
public abstract class CellElementCaseHelper {

    public static final CellElementCaseHelper ROW_LEAD_HELPER = new CellElementCaseHelper() {
        public DynamicUnitList getSizeList(ElementCase elementCase) {
            return elementCase.getRowHeightList_DEC();
        }

        public int getUnitSize(ElementCase elementCase) {
            return elementCase.getRowCount();
        }

        // The count along the other direction: columns for the row helper.
        public int getOppoUnitSize(ElementCase elementCase) {
            return elementCase.getColumnCount();
        }
    };

    public static final CellElementCaseHelper COL_LEAD_HELPER = new CellElementCaseHelper() {
        public DynamicUnitList getSizeList(ElementCase elementCase) {
            return elementCase.getColumnWidthList_DEC();
        }

        public int getUnitSize(ElementCase elementCase) {
            return elementCase.getColumnCount();
        }

        public int getOppoUnitSize(ElementCase elementCase) {
            return elementCase.getRowCount();
        }
    };

    /**
     * The sizes along the helper's direction: row heights or column widths.
     */
    public abstract DynamicUnitList getSizeList(ElementCase elementCase);

    /**
     * The count of rows or columns along the helper's direction.
     */
    public abstract int getUnitSize(ElementCase elementCase);

    public abstract int getOppoUnitSize(ElementCase elementCase);
}
