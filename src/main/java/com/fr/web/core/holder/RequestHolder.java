package com.fr.web.core.holder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request being served and its response, for work started by it far from the servlet (a task
 * issued at once sends its offline package with them); each thread holds its own, null when none
 * is set.
 */
public class RequestHolder {
	public static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	public static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();
}
