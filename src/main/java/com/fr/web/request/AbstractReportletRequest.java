package com.fr.web.request;

import javax.servlet.http.HttpServletRequest;

/**
 * What a reportlet reads of the request that opens it: its parameters.
 */
public abstract class AbstractReportletRequest {

    public abstract Object getParameter(String name);

    /** The request over an HTTP request. */
    public static AbstractReportletRequest getInstance(final HttpServletRequest req) {
        return new AbstractReportletRequest() {
            public Object getParameter(String name) {
                // Gives the first value of a repeated parameter, and null when it is absent, as
                // the servlet API does.
                return req.getParameter(name);
            }
        };
    }
}
