package com.fr.page;

import com.fr.json.JSONObject;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;

import java.awt.Image;

/**
 * One printed page of a report: the clipped pieces of the element case on it, with the page's
 * paper, margins, header and footer.
 */
public interface ReportPageProvider {

    /**
     * ReportPage answers a new array, so changing it does not change the page; use addClippedPage
     * instead.
     */
    ClippedPageProvider[] getPages();

    /**
     * The number of the report's first page, for header and footer page numbers.
     */
    int getFirstPage();

    void addClippedPage(ClippedPageProvider clippedPage);

    int getCurrentPageNumber();

    /**
     * PageSetChain overwrites it with the number through the whole chain when it numbers
     * cumulatively.
     */
    void setCurrentPageNumber(int currentPageNumber);

    /**
     * Integer.MAX_VALUE when set from a chain whose page count is not known yet.
     */
    int getTotalPages();

    void setTotalPages(int totalPages);

    ReportSettingsProvider getReportSettings();

    ReportPageAttrProvider getReportPageAttr();

    ReportHFProvider getHeader();

    ReportHFProvider getFooter();

    UNIT getPaperWidth();

    UNIT getPaperHeight();

    UNIT getMarginTop();

    UNIT getMarginLeft();

    UNIT getMarginBottom();

    UNIT getMarginRight();

    /**
     * The page's width and height in pixels as shown on the web.
     */
    int getWebPageWidth();

    int getWebPageHeight();

    int getContentWidth();

    int getContentHeight();

    /**
     * This page at another resolution (dots per inch).
     */
    ReportPageProvider deriveResolution(int resolution);

    Image toImage(boolean showHeaderFooter, boolean showBackground);

    /**
     * This page as the JSON the mobile and form pages read.
     */
    JSONObject toJSONObject(Repository repo) throws Exception;

    /**
     * Puts the page's number (pageIndex) and the page count (totalPage) into the JSON.
     */
    void writePageIndex(JSONObject json);
}
