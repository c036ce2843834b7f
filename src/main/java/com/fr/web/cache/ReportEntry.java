package com.fr.web.cache;

import com.fr.base.FRContext;
import com.fr.main.TemplateWorkBook;
import com.fr.web.reportlet.TemplateReportlet;

/**
 * A template of the server's reportlets folder, by its path: the book is read from its file on
 * first use and then kept.
 */
public class ReportEntry {
    private final String bookPath;
    private TemplateWorkBook workBookTemplate;

    public ReportEntry(String bookPath) {
        this.bookPath = bookPath;
    }

    public String getBookPath() {
        return bookPath;
    }

    /** The template book; null when its file can't be read. */
    public synchronized TemplateWorkBook getWorkBookTemplate() {
        if (workBookTemplate == null) {
            try {
                workBookTemplate = new TemplateReportlet(bookPath).createReport(null);
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return workBookTemplate;
    }
}
