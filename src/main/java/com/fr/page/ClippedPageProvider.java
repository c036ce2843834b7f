package com.fr.page;

import com.fr.base.DynamicNumberList;

import java.util.Iterator;

/**
 * The piece of an element case shown on a page: a range of rows and columns.
 */
public interface ClippedPageProvider {

    int getRowCount();

    int getColumnCount();

    Iterator cellIterator();

    /** The pixel width of each column of the piece, from its first column. */
    DynamicNumberList getColumnWidthDynamicPixList();

    /** The pixel height of each row of the piece, from its first row. */
    DynamicNumberList getRowHeightDynamicPixList();
}
