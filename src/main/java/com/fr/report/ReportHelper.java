package com.fr.report;

import com.fr.base.DynamicUnitList;
import com.fr.base.ResultFormula;
import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.elementcase.AbstractElementCase;
import com.fr.report.elementcase.ElementCase;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.web.core.Reportlet;
import com.fr.web.reportlet.TemplateReportlet;

import java.awt.Point;
import java.util.Iterator;

/**
 * Sizes of element cases and pages, and where floating elements lie on their grid.
 */
public class ReportHelper {

    private ReportHelper() {
    }

    /**
     * The element case's own row heights.
     */
    public static DynamicUnitList getRowHeightList(ElementCase elementCase) {
        // This is the case's own list, unlike createRowHeightList, which builds a new one.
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
        // Rows past the count keep the default height.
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
        // Columns past the count keep the default width.
        DynamicUnitList list = new DynamicUnitList(AbstractElementCase.DEFAULT_COLUMN_WIDTH);
        for (int i = 0, count = elementCase.getColumnCount(); i < count; i++) {
            list.set(i, elementCase.getColumnWidth(i));
        }
        return list;
    }

    /**
     * The column and row in which the floating element's top left corner lies.
     */
    public static Point calculateStartColumnAndRowOfFloatElement(ElementCase elementCase, FloatElement floatElement) {
        return calculateStartColumnAndRowOfFloatElement(elementCase.getColumnWidthList_DEC(), elementCase.getRowHeightList_DEC(), floatElement);
    }

    public static Point calculateStartColumnAndRowOfFloatElement(DynamicUnitList columnWidthList, DynamicUnitList rowHeightList, FloatElement floatElement) {
        // Start-inclusive: a left or top edge exactly on a line belongs to the column or row after
        // it.
        return new Point(indexAt(columnWidthList, floatElement.getLeftDistance().toFU(), false),
                indexAt(rowHeightList, floatElement.getTopDistance().toFU(), false));
    }

    /**
     * The column and row in which the floating element's bottom right corner lies, and the
     * corner's distance from the left of that column and from the top of that row:
     * {Point, UNIT, UNIT}.
     */
    public static Object[] calculateLastColumnAndRowOfFloatElement(ElementCase elementCase, FloatElement floatElement) {
        DynamicUnitList columnWidthList = elementCase.getColumnWidthList_DEC();
        DynamicUnitList rowHeightList = elementCase.getRowHeightList_DEC();
        // Right and bottom edges are in FU: a left of 5 plus a width of 25 gives 30.
        long right = floatElement.getLeftDistance().toFU() + floatElement.getWidth().toFU();
        long bottom = floatElement.getTopDistance().toFU() + floatElement.getHeight().toFU();
        // End-inclusive: with widths 10, 20, 30 a right edge at 30 lies in column 1, not 2. Its
        // offset is 30 minus column 1's start of 10, giving 20.
        int column = indexAt(columnWidthList, right, true);
        int row = indexAt(rowHeightList, bottom, true);
        return new Object[]{new Point(column, row),
                FU.getInstance(right - columnWidthList.getRangeValueFromZero(column).toFU()),
                FU.getInstance(bottom - rowHeightList.getRangeValueFromZero(row).toFU())};
    }

    /**
     * The index whose range holds the distance: the start of a range belongs to it, or with
     * endInclusive its end does (so an edge on a line ends in the index before it).
     */
    private static int indexAt(DynamicUnitList sizeList, long distance, boolean endInclusive) {
        int index = 0;
        long sum = sizeList.get(0).toFU();
        // With widths 10, 20, a distance of 10 gives 1 when start-inclusive and 0 when
        // end-inclusive; a distance of 0 gives 0 either way.
        while (endInclusive ? sum < distance : sum <= distance) {
            sum += sizeList.get(++index).toFU();
        }
        return index;
    }

    /**
     * The width and height of what is on the page: the furthest right and bottom edge of its
     * clipped pieces.
     */
    public static UNIT[] getReportPageContentSize(ReportPageProvider reportPage) {
        // With no pages, the size is 0 by 0.
        long width = 0;
        long height = 0;
        ClippedPageProvider[] pages = reportPage.getPages();
        for (int i = 0; i < pages.length; i++) {
            // This takes the furthest edge, not a sum, since each piece's offset already places it
            // on the page.
            width = Math.max(width, pages[i].getOffsetX().toFU() + pages[i].getActualWidth().toFU());
            height = Math.max(height, pages[i].getOffsetY().toFU() + pages[i].getActualHeight().toFU());
        }
        return new UNIT[]{FU.getInstance(width), FU.getInstance(height)};
    }

    /**
     * Forgets the results of the formulas kept in the cells, before they are calculated again.
     */
    public static void clearFormulaResult(CellElementCaseGetter elementCase) {
        for (Iterator it = elementCase.cellIterator(); it.hasNext(); ) {
            Object value = ((CellElement) it.next()).getValue();
            // Only formula cells are reset; other values are left alone.
            if (value instanceof ResultFormula) {
                ((ResultFormula) value).setResult(null);
            }
        }
    }

    /**
     * The reportlet of the template at the path under the server's folder "reportlets".
     */
    public static Reportlet generateReportlet(String templatePath) {
        return new TemplateReportlet(templatePath);
    }
}
