package com.fr.io.exporter;

import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.web.core.ReportRepositoryDeal;

import java.io.OutputStream;

/**
 * An exporter: a whole book, or the pages of a report set shown in the browser.
 */
public abstract class AbstractAppExporter<T> implements AppExporter<T> {

    /**
     * Writes the whole book; the page-set forms below either fall back to this or refuse.
     */
    public abstract void export(OutputStream out, ResultWorkBook workbook) throws Exception;

    /**
     * Exports the book; formats that write pages override it.
     */
    public void export(OutputStream out, ResultWorkBook workbook, PageSetProvider pageSet,
                       ReportRepositoryDeal deal, int[] sheets) throws Exception {
        // pageSet, deal and sheets are ignored here.
        export(out, workbook);
    }

    /**
     * Formats that write a page set override this; the default always throws, naming the class.
     */
    public void export(OutputStream out, PageSetProvider pageSet) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does not export pages");
    }

    /**
     * The format's version; only formats with several versions keep it.
     */
    public void setVersion(T version) {
    }
}
