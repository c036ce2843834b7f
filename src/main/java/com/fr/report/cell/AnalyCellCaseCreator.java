/*
 * Hands out the cell case and default cell for result sheets of the data analysis view.
 */
package com.fr.report.cell;

import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.DefaultCellCase;

/**
 * Cell cases of the result sheets of the data analysis view.
 */
public class AnalyCellCaseCreator implements CellElementCaseCreator {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final AnalyCellCaseCreator INSTANCE = new AnalyCellCaseCreator();

    public static AnalyCellCaseCreator getInstance() {
        return INSTANCE;
    }

    /**
     * Each call returns a new case, so sheets never share one.
     */
    public CellCase createCellCase() {
        return new DefaultCellCase();
    }

    public CellElement createCellElement() {
        return new DefaultViewCellElement();
    }
}
