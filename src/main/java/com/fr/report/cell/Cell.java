package com.fr.report.cell;

/**
 * What a cell case holds at a position: a cell with its top-left slot and spans.
 */
public interface Cell {

    int getColumn();

    int getRow();

    /**
     * A span of 1 covers only the cell's own slot.
     */
    int getColumnSpan();

    int getRowSpan();
}
