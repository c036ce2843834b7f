package com.fr.base;

import java.util.Locale;

import com.fr.general.FRLogger;

/** The server's context: its logger and its language. */
public class FRContext {
	private FRContext() {
	}

	public static FRLogger getLogger() {
		return FRLogger.getLogger();
	}

	/** The language of the server's texts: the JVM's default locale. */
	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
