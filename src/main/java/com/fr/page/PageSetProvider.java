package com.fr.page;

import java.awt.print.Printable;

/**
 * The pages of a report.
 */
public interface PageSetProvider {

    /**
     * The number of pages; Integer.MAX_VALUE while it is not known yet.
     */
    int size();

    boolean isSizePredictable();

    ReportPageProvider getPage(int index);

    void release();

    Printable getPrintable(int pageIndex);

    /**
     * The page set to export from, or null when its pages are not kept.
     */
    PageSetProvider traverse4Export();

    boolean isPageCached();
}
