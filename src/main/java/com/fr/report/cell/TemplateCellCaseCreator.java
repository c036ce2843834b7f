/*
 * Gives out one shared, stateless creator for template sheets: each case it makes is an empty
 * DefaultCellCase, and each cell it makes is a new DefaultTemplateCellElement.
 */
package com.fr.report.cell;

import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.DefaultCellCase;

/**
 * Cell cases of template sheets.
 */
public class TemplateCellCaseCreator implements CellElementCaseCreator {

    private static final TemplateCellCaseCreator INSTANCE = new TemplateCellCaseCreator();

    public static TemplateCellCaseCreator getInstance() {
        return INSTANCE;
    }

    public CellCase createCellCase() {
        return new DefaultCellCase();
    }

    public CellElement createCellElement() {
        return new DefaultTemplateCellElement();
    }
}
