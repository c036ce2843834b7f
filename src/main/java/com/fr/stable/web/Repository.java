package com.fr.stable.web;

import javax.servlet.http.HttpServletRequest;

import com.fr.script.Calculator;
import com.fr.web.Browser;

/** What output code needs of the request it answers: the request, its session, browser and resolution. */
public interface Repository {
	/** The screen resolution pages are laid out for, in dots per inch. */
	int getResolution();

	Browser getBrowser();

	HttpServletRequest getHttpServletRequest();

	/**
	 * The value of the named parameter of the request.
	 */
	String getHTTPRequestParameter(String name);

	String getSessionID();

	/** A calculator for values sent to the page, knowing the session's parameters. */
	Calculator getCalculator();
}
