/*
 * Gives out one shared creator for paged result sheets: each case it makes is an empty
 * DefaultCellCase, and each cell it makes is a new DefaultPageCellElement.
 */
package com.fr.report.cell;

import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.DefaultCellCase;

/**
 * Cell cases of paged result sheets.
 */
public class PageCellCaseCreator implements CellElementCaseCreator {

    private static final PageCellCaseCreator INSTANCE = new PageCellCaseCreator();

    public static PageCellCaseCreator getInstance() {
        return INSTANCE;
    }

    public CellCase createCellCase() {
        return new DefaultCellCase();
    }

    public CellElement createCellElement() {
        return new DefaultPageCellElement();
    }
}
