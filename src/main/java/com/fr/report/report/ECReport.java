package com.fr.report.report;

import com.fr.report.cell.FloatElement;
import com.fr.report.elementcase.ElementCase;

/**
 * A sheet made of one element case.
 */
public interface ECReport extends Report, ElementCase {

    /**
     * The value of the cell at the position; null where there is no cell.
     */
    Object getCellValue(int column, int row);

    /**
     * The floating element of the name; null when there is none.
     */
    FloatElement getFloatElement(String name);
}
