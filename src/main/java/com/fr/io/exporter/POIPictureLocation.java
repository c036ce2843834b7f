/*
 * Holds where a picture is anchored in a sheet, fixed at construction: two cells, each given by
 * column and row, and an x and y offset inside each. The constructor takes its arguments in the
 * same order as POI's xls client anchor constructor: the four offsets first, then the first cell's
 * column and row, then the second cell's.
 */
package com.fr.io.exporter;

/**
 * Where a picture sits in a sheet: its first and second cells and the offsets inside them.
 */
public class POIPictureLocation {

    /**
     * Offsets inside the first and second cells, kept in whatever units the caller passes; nothing
     * here converts or checks them.
     */
    private int first_cell_x;
    private int first_cell_y;
    private int second_cell_x;
    private int second_cell_y;
    /**
     * Columns are short and rows are int, so a caller must narrow a column index to short before
     * building the location.
     */
    private short first_cell_col;
    private int first_cell_row;
    private short second_cell_col;
    private int second_cell_row;

    public POIPictureLocation(int first_cell_x, int first_cell_y, int second_cell_x, int second_cell_y,
                              short first_cell_col, int first_cell_row, short second_cell_col, int second_cell_row) {
        this.first_cell_x = first_cell_x;
        this.first_cell_y = first_cell_y;
        this.second_cell_x = second_cell_x;
        this.second_cell_y = second_cell_y;
        this.first_cell_col = first_cell_col;
        this.first_cell_row = first_cell_row;
        this.second_cell_col = second_cell_col;
        this.second_cell_row = second_cell_row;
    }

    public int getFirst_cell_x() {
        return first_cell_x;
    }

    public int getFirst_cell_y() {
        return first_cell_y;
    }

    public int getSecond_cell_x() {
        return second_cell_x;
    }

    public int getSecond_cell_y() {
        return second_cell_y;
    }

    public short getFirst_cell_col() {
        return first_cell_col;
    }

    public int getFirst_cell_row() {
        return first_cell_row;
    }

    public short getSecond_cell_col() {
        return second_cell_col;
    }

    public int getSecond_cell_row() {
        return second_cell_row;
    }
}
