package com.fr.stable.web;

import javax.servlet.http.HttpServletRequest;

import com.fr.web.Browser;

/** What output code needs of the request it answers: the request, its session, browser and resolution. */
public interface Repository {
	/** The screen resolution pages are laid out for, in dots per inch. */
	int getResolution();

	Browser getBrowser();

	HttpServletRequest getHttpServletRequest();

	String getHTTPRequestParameter(String name);

	String getSessionID();
}
