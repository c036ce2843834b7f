package com.fr.page;

/**
 * One printed page of a report: the clipped pieces of the element case on it.
 */
public interface ReportPageProvider {

    ClippedPageProvider[] getPages();

    void addClippedPage(ClippedPageProvider clippedPage);

    int getCurrentPageNumber();

    void setCurrentPageNumber(int currentPageNumber);

    int getTotalPages();

    void setTotalPages(int totalPages);

    ReportSettingsProvider getReportSettings();

    ReportPageAttrProvider getReportPageAttr();

    ReportHFProvider getHeader();

    ReportHFProvider getFooter();
}
