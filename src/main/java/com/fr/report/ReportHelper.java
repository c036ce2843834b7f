package com.fr.report;

import com.fr.base.DynamicUnitList;
import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.elementcase.AbstractElementCase;
import com.fr.report.elementcase.ElementCase;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;

/**
 * Sizes of element cases and pages.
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

    /**
     * The width and height of what is on the page: the furthest right and bottom edge of its
     * clipped pieces.
     */
    public static UNIT[] getReportPageContentSize(ReportPageProvider reportPage) {
        long width = 0;
        long height = 0;
        ClippedPageProvider[] pages = reportPage.getPages();
        for (int i = 0; i < pages.length; i++) {
            width = Math.max(width, pages[i].getOffsetX().toFU() + pages[i].getActualWidth().toFU());
            height = Math.max(height, pages[i].getOffsetY().toFU() + pages[i].getActualHeight().toFU());
        }
        return new UNIT[]{FU.getInstance(width), FU.getInstance(height)};
    }
}
