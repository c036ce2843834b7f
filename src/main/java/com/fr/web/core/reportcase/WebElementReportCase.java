/*
 * Wraps an element case so the HTML writer can read it as a WebReportCase. Counts and cells come
 * straight from the case, and each column width and row height is turned into pixels at the
 * resolution of the request's repository; the parent class adds these up for the total size.
 */
package com.fr.web.core.reportcase;

import com.fr.report.elementcase.ElementCase;
import com.fr.stable.web.Repository;

import java.util.Iterator;

/**
 * A whole element case shown in the browser, its widths and heights at the request's resolution.
 */
public class WebElementReportCase extends AbstractWebReportCase {

    private ElementCase elementCase;
    private Repository repo;

    public WebElementReportCase(ElementCase elementCase, Repository repo) {
        this.elementCase = elementCase;
        this.repo = repo;
    }

    public int getColumnCount() {
        return elementCase.getColumnCount();
    }

    public int getRowCount() {
        return elementCase.getRowCount();
    }

    public int getColumnPixWidth(int column) {
        // The resolution is read on each call, so widths follow the repository's current value;
        // the same stored width gives more pixels at a higher resolution.
        return elementCase.getColumnWidth(column).toPixI(repo.getResolution());
    }

    public int getRowPixHeight(int row) {
        return elementCase.getRowHeight(row).toPixI(repo.getResolution());
    }

    public Iterator cellIterator() {
        return elementCase.cellIterator();
    }

    public Object getPackee() {
        return elementCase;
    }
}
