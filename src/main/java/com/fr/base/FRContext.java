package com.fr.base;

import com.fr.general.FRLogger;

/** The server's context: its logger. */
public class FRContext {
	private FRContext() {
	}

	public static FRLogger getLogger() {
		return FRLogger.getLogger();
	}
}
