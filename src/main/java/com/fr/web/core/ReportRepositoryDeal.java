package com.fr.web.core;

import com.fr.script.Calculator;
import com.fr.stable.web.Repository;
import com.fr.web.Browser;

import javax.servlet.http.HttpServletRequest;

/**
 * The repository of one request to a session: the request, its browser, the session and the
 * resolution pages are drawn at.
 */
public class ReportRepositoryDeal implements Repository {

    /** The resolution of a screen, in dots per inch. */
    private static final int SCREEN_RESOLUTION = 96;

    private HttpServletRequest req;
    private SessionIDInfor sessionIDInfor;
    private int resolution;
    private Browser browser;

    /**
     * Without a resolution, pages are drawn at screen resolution, 96 dpi.
     */
    public ReportRepositoryDeal(HttpServletRequest req, SessionIDInfor sessionIDInfor) {
        this(req, sessionIDInfor, SCREEN_RESOLUTION);
    }

    public ReportRepositoryDeal(HttpServletRequest req, SessionIDInfor sessionIDInfor, int resolution) {
        this.req = req;
        this.sessionIDInfor = sessionIDInfor;
        this.resolution = resolution;
        // Resolved once here, so getBrowser gives the same value for the life of this repository.
        this.browser = Browser.resolve(req);
    }

    public int getResolution() {
        return resolution;
    }

    public Browser getBrowser() {
        return browser;
    }

    public HttpServletRequest getHttpServletRequest() {
        return req;
    }

    /** The request parameter of that name, else the request attribute as text; null without either. */
    public String getHTTPRequestParameter(String name) {
        // Without a request there are neither parameters nor attributes to look in.
        if (req == null) {
            return null;
        }
        // A query or form parameter wins over an attribute of the same name; the attribute is only
        // read when the parameter is absent.
        String value = req.getParameter(name);
        if (value == null && req.getAttribute(name) != null) {
            value = req.getAttribute(name).toString();
        }
        return value;
    }

    public SessionIDInfor getSessionIDInfor() {
        return sessionIDInfor;
    }

    public String getSessionID() {
        return sessionIDInfor == null ? null : sessionIDInfor.getSessionID();
    }

    public Calculator getCalculator() {
        // Without a session, a plain calculator; with one, it also sees the session's parameters
        // and variables. No response is passed.
        return sessionIDInfor == null ? Calculator.createCalculator() : sessionIDInfor.createSessionCalculator(req, null);
    }
}
