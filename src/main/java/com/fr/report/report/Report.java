/*
 * Declares what every sheet provides: its owning book, its settings and page attributes, headers
 * and footers looked up by page type, and cloning and serialization.
 */
package com.fr.report.report;

import com.fr.main.FineBook;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;

import java.io.Serializable;

/**
 * A sheet of a book: its page settings, repeated rows and columns, headers and footers.
 */
public interface Report extends Cloneable, Serializable {

    FineBook getBook();

    void setBook(FineBook book);

    ReportSettingsProvider getReportSettings();

    void setReportSettings(ReportSettingsProvider reportSettings);

    ReportPageAttrProvider getReportPageAttr();

    void setReportPageAttr(ReportPageAttrProvider reportPageAttr);

    ReportHFProvider getHeader(int pageType);

    void setHeader(int pageType, ReportHFProvider header);

    ReportHFProvider getFooter(int pageType);

    void setFooter(int pageType, ReportHFProvider footer);

    /**
     * Declared here so that callers holding only this interface type can clone a sheet, since
     * Object.clone itself is protected.
     */
    Object clone() throws CloneNotSupportedException;
}
