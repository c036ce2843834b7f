/*
 * Wraps a clipped page as a WebReportCase, taking counts and cells from the page and each size
 * from its dynamic pixel lists, so no unit conversion happens here; the parent class adds the
 * sizes up.
 */
package com.fr.web.core.reportcase;

import com.fr.page.ClippedPageProvider;

import java.util.Iterator;

/**
 * The piece of a page shown in the browser, sized by the page's own pixel lists.
 */
public class WebPageReportCase extends AbstractWebReportCase {

    private ClippedPageProvider page;

    public WebPageReportCase(ClippedPageProvider page) {
        this.page = page;
    }

    public int getColumnCount() {
        return page.getColumnCount();
    }

    public int getRowCount() {
        return page.getRowCount();
    }

    public int getColumnPixWidth(int column) {
        // The column index is used directly as a list index, so an index past the end of the
        // page's list makes the list throw.
        return page.getColumnWidthDynamicPixList().get(column);
    }

    public int getRowPixHeight(int row) {
        return page.getRowHeightDynamicPixList().get(row);
    }

    public Iterator cellIterator() {
        return page.cellIterator();
    }

    public Object getPackee() {
        return page;
    }
}
