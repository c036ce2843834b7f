package com.fr.page;

/**
 * One printed page of a report: the clipped pieces of the element case on it.
 */
public interface ReportPageProvider {

    int getCurrentPageNumber();

    int getTotalPages();

    /** The number the first page of the report is counted from. */
    int getFirstPage();
}
