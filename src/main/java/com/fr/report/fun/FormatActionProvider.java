package com.fr.report.fun;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plug-in that answers a request for a report in a given format (format=...).
 */
public interface FormatActionProvider {

    /**
     * Answers through res; any exception goes to the caller.
     */
    void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception;
}
