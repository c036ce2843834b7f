package com.fr.report.fun;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plug-in that sees every request for an opened report before it is answered.
 */
public interface ReportPretreatmentProcessor {

    /**
     * Called before the request is answered; any exception goes to the caller.
     */
    void process(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception;
}
