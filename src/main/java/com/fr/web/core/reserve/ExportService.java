package com.fr.web.core.reserve;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The export of a session's report in the format a request asks for (format=...). The exporters
 * join with the export job; until then every format is answered "not found".
 */
public class ExportService {

    private ExportService() {
    }

    public static void dealWithExport(HttpServletRequest req, HttpServletResponse res, String sessionID, boolean embed) throws Exception {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "No exporter for the format " + req.getParameter("format"));
    }
}
