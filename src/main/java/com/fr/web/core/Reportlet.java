package com.fr.web.core;

import com.fr.main.TemplateWorkBook;
import com.fr.web.request.AbstractReportletRequest;

/**
 * A report that can be opened by its path: it makes the template book for a request.
 */
public interface Reportlet {

    /**
     * Called per request, so each request can get its own book; any failure goes to the caller.
     */
    TemplateWorkBook createReport(AbstractReportletRequest req) throws Exception;
}
