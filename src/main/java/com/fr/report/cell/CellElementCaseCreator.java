package com.fr.report.cell;

import com.fr.report.cellcase.CellCase;

/**
 * Makes the cell case of an element case and its default cell.
 */
public interface CellElementCaseCreator {

    /**
     * ElementCaseBlockImplement calls this once, in its constructor.
     */
    CellCase createCellCase();

    CellElement createCellElement();
}
