/*
 * Holds a static list of servlet start and stop listeners and calls each, in adding order, when
 * start or stop is fired.
 */
package com.fr.stable.web;

import java.util.ArrayList;
import java.util.List;

/** The listeners of the report servlet's start and stop. */
public class ServletContext {
	private static final List LISTENERS = new ArrayList();

	private ServletContext() {
	}

	public static synchronized void addServletContextListener(ServletContextAdapter listener) {
		LISTENERS.add(listener);
	}

	public static void fireServletStart() {
		// Loops over a copy taken under the lock, so listeners added meanwhile are not blocked,
		// nor called until the next fire.
		ServletContextAdapter[] listeners = listeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onServletStart();
		}
	}

	public static void fireServletStop() {
		ServletContextAdapter[] listeners = listeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onServletStop();
		}
	}

	private static synchronized ServletContextAdapter[] listeners() {
		return (ServletContextAdapter[]) LISTENERS.toArray(new ServletContextAdapter[0]);
	}
}
