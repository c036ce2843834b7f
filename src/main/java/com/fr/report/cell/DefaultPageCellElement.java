/*
 * A cell of a paged result report, with no state or behaviour beyond the common cell.
 */
package com.fr.report.cell;

/**
 * A cell of a paged result report.
 */
public class DefaultPageCellElement extends AbstractCellElement implements ResultCellElement {

    public DefaultPageCellElement() {
    }

    /**
     * A cell covering one slot, with spans of 1.
     */
    public DefaultPageCellElement(int column, int row, Object value) {
        this(column, row, 1, 1, value);
    }

    public DefaultPageCellElement(int column, int row, int columnSpan, int rowSpan, Object value) {
        super(column, row, columnSpan, rowSpan, value);
    }
}
