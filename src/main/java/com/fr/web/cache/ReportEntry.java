package com.fr.web.cache;

import com.fr.base.FRContext;
import com.fr.main.TemplateWorkBook;
import com.fr.main.impl.WorkBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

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
                WorkBook book = new WorkBook();
                InputStream in = new FileInputStream(new File(FRContext.getCurrentEnv().getWebReportPath(), "reportlets/" + bookPath));
                try {
                    book.readStream(in);
                } finally {
                    in.close();
                }
                workBookTemplate = book;
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return workBookTemplate;
    }
}
