package com.fr.web.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web requests.
 */
public class WebUtils {

	private WebUtils() {
	}

	/**
	 * The request's parameter of that name, or null.
	 */
	public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
		return req.getParameter(name);
	}
}
