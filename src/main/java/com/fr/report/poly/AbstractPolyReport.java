/*
 * Holds the book link and a ReportAttrSet for a sheet of free blocks, and forwards the settings,
 * page-attribute, header and footer accessors to that set, so subclasses keep no page state of
 * their own.
 */
package com.fr.report.poly;

import com.fr.main.FineBook;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.report.Report;
import com.fr.report.stable.ReportAttrSet;

/**
 * A sheet made of several blocks placed freely; its page attributes.
 */
public abstract class AbstractPolyReport implements Report {

    /**
     * Created eagerly, so the accessors see a set unless a subclass replaces it.
     */
    protected ReportAttrSet reportAttrSet = new ReportAttrSet();
    private FineBook book;

    public ReportAttrSet getReportAttrSet() {
        return reportAttrSet;
    }

    public FineBook getBook() {
        return book;
    }

    public void setBook(FineBook book) {
        this.book = book;
    }

    public ReportSettingsProvider getReportSettings() {
        return reportAttrSet.getReportSettings();
    }

    public void setReportSettings(ReportSettingsProvider reportSettings) {
        reportAttrSet.setReportSettings(reportSettings);
    }

    public ReportPageAttrProvider getReportPageAttr() {
        return reportAttrSet.getReportPageAttr();
    }

    public void setReportPageAttr(ReportPageAttrProvider reportPageAttr) {
        reportAttrSet.setReportPageAttr(reportPageAttr);
    }

    public ReportHFProvider getHeader(int pageType) {
        return reportAttrSet.getHeader(pageType);
    }

    public void setHeader(int pageType, ReportHFProvider header) {
        reportAttrSet.setHeader(pageType, header);
    }

    public ReportHFProvider getFooter(int pageType) {
        return reportAttrSet.getFooter(pageType);
    }

    public void setFooter(int pageType, ReportHFProvider footer) {
        reportAttrSet.setFooter(pageType, footer);
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the attribute set is cloned to keep edits on the
        // copy from reaching the original; the book reference stays shared.
        AbstractPolyReport cloned = (AbstractPolyReport) super.clone();
        cloned.reportAttrSet = (ReportAttrSet) reportAttrSet.clone();
        return cloned;
    }
}
