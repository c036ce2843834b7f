package com.fr.stable.fun;

import com.fr.report.cell.CellElement;
import com.fr.script.Calculator;

/**
 * A plugin's hook on Excel export: gives the value written for a cell.
 */
public interface ExcelExportCellValueProvider {

    /**
     * The value to write for the cell, given the value the export made of it.
     */
    Object getCellValue(CellElement cellElement, Object value, Calculator calculator);
}
