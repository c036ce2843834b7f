package com.fr.report.cell;

import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.DefaultCellCase;

/**
 * Cell cases of sheets whose cells come only from their expansion: no cell is made on its own.
 */
public class UnSupportCellCaseCreator implements CellElementCaseCreator {

    private static final UnSupportCellCaseCreator INSTANCE = new UnSupportCellCaseCreator();

    public static UnSupportCellCaseCreator getInstance() {
        return INSTANCE;
    }

    /**
     * Cases are still made; only lone cells are refused.
     */
    public CellCase createCellCase() {
        return new DefaultCellCase();
    }

    /**
     * Always throws UnsupportedOperationException, so callers must never ask this creator for a
     * single cell.
     */
    public CellElement createCellElement() {
        throw new UnsupportedOperationException();
    }
}
