package com.fr.report.cell;

/**
 * A result cell of a data-entry report: the value first computed (the original value) is kept
 * beside the edited one, and its present turns the value into the shown one.
 */
public interface WriteCellElement extends ResultCellElement, WidgetAttrElem, DynamicAttrElem {

    /**
     * Whether the cell's row (or column) was deleted in data entry.
     */
    boolean isDel();

    void setDel(boolean del);

    /**
     * Marks the deletion as one of a column (else of a row).
     */
    boolean isColDel();

    void setColDel(boolean colDel);

    /**
     * The value first computed, kept apart from the edited value.
     */
    Object getOriValue();

    void setOriValue(Object oriValue);

    /**
     * The value the present produced, kept beside the value.
     */
    void setPresentValue(Object presentValue);
}
