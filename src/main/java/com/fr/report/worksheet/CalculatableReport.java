package com.fr.report.worksheet;

import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.report.ResultECReport;
import com.fr.stable.ColumnRow;

import java.util.List;
import java.util.Map;

/**
 * A result sheet that recalculates the cells depending on a cell whose value is changed.
 */
public interface CalculatableReport extends ResultECReport {

    /**
     * Sets the cell's value and recalculates what depends on it; returns the changed cells.
     */
    List recalculateCertainCell(ColumnRow columnRow, Object value, Map variables) throws Exception;

    /**
     * Recalculates what depends on the cell; returns the changed cells.
     */
    List fireCellValueChange(ColumnRow columnRow, Map variables) throws Exception;

    /**
     * The formula relations of the cell, or null.
     */
    CellFormulaRelation getFormulaRelation(ColumnRow cr);
}
