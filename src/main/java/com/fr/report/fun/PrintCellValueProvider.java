package com.fr.report.fun;

import com.fr.report.cell.CellElement;
import com.fr.report.cell.cellattr.CellGUIAttr;

/**
 * A plug-in that changes the value of a cell as it is printed.
 */
public interface PrintCellValueProvider {

    /**
     * Returns the value printed in place of value.
     */
    Object getCellValue(CellElement cell, CellGUIAttr guiAttr, Object value, int width, int height);
}
