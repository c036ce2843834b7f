package com.fr.report.cell;

import com.fr.report.core.box.BoxElement;

/**
 * A cell of the data analysis view: besides its value and widget, what the view's filter, sort
 * and tree nodes read of it.
 */
public interface AnalyCellElement extends ResultCellElement, WidgetAttrElem {

    /** Above 0: the cell is filtered out, and its formula gives nothing. */
    int getFlState();

    /** Above 0: the cell may be sorted, in the order of getSortType. */
    int getAnalysisType();

    /**
     * Only read where getAnalysisType is above 0.
     */
    int getSortType();

    /** The expansion node the cell was made by, null for a cell read back from a saved book. */
    BoxElement getBoxElement();

    /** The result cell of its left parent, or null. */
    CellElement getLeftNE();

    /** The result cell of its up parent, or null. */
    CellElement getUpNE();
}
