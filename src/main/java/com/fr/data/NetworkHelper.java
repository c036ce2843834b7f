package com.fr.data;

import javax.servlet.http.HttpServletRequest;

/**
 * Addresses of the server as the client reached it.
 */
public class NetworkHelper {

	private NetworkHelper() {
	}

	/** The path of the report servlet: the context path and the servlet path, e.g. "/app/ReportServer". */
	public static String createServletURL(HttpServletRequest req) {
		// Under the servlet API neither part ends in "/", and the context path is "" for the root
		// context, so plain joining works.
		return req.getContextPath() + req.getServletPath();
	}
}
