package com.fr.stable.web;

/** Told when the report servlet starts and stops; override what is needed. */
public class ServletContextAdapter {
	/**
	 * Both hooks do nothing by default.
	 */
	public void onServletStart() {
	}

	public void onServletStop() {
	}
}
