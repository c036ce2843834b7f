package com.fr.page;

import java.util.Iterator;

/**
 * The piece of an element case shown on a page: a range of rows and columns.
 */
public interface ClippedPageProvider {

    int getRowCount();

    int getColumnCount();

    Iterator cellIterator();

    Iterator floatIterator();

    int getCurrentPageNumber();

    int getTotalPages();
}
