package com.fr.web.core.holder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request being served and its response, for work started by it far from the servlet (a task
 * issued at once sends its offline package with them); null when none is set.
 */
public class RequestHolder {
	/**
	 * Static: one pair for the whole JVM, not one per thread or request.
	 */
	public static HttpServletRequest request;
	public static HttpServletResponse response;
}
