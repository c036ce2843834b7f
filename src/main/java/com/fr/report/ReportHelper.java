package com.fr.report;

import com.fr.base.DynamicUnitList;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.elementcase.AbstractElementCase;
import com.fr.report.elementcase.ElementCase;

/**
 * Sizes of element cases.
 */
public class ReportHelper {

    private ReportHelper() {
    }

    /**
     * The element case's own row heights.
     */
    public static DynamicUnitList getRowHeightList(ElementCase elementCase) {
        return elementCase.getRowHeightList_DEC();
    }

    /**
     * The element case's own column widths.
     */
    public static DynamicUnitList getColumnWidthList(ElementCase elementCase) {
        return elementCase.getColumnWidthList_DEC();
    }

    /**
     * A new list of the heights of the case's rows, read one by one.
     */
    public static DynamicUnitList createRowHeightList(CellElementCaseGetter elementCase) {
        DynamicUnitList list = new DynamicUnitList(AbstractElementCase.DEFAULT_ROW_HEIGHT);
        for (int i = 0, count = elementCase.getRowCount(); i < count; i++) {
            list.set(i, elementCase.getRowHeight(i));
        }
        return list;
    }

    /**
     * A new list of the widths of the case's columns, read one by one.
     */
    public static DynamicUnitList createColumnWidthList(CellElementCaseGetter elementCase) {
        DynamicUnitList list = new DynamicUnitList(AbstractElementCase.DEFAULT_COLUMN_WIDTH);
        for (int i = 0, count = elementCase.getColumnCount(); i < count; i++) {
            list.set(i, elementCase.getColumnWidth(i));
        }
        return list;
    }
}
