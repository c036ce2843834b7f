package com.fr.base;

import java.util.Locale;

import com.fr.general.FRLogger;

/** The server's context: its logger, its language and its folder. */
public class FRContext {
	/**
	 * One Env for the whole JVM.
	 */
	private static final Env ENV = new Env();

	private FRContext() {
	}

	/** The server's folder. */
	public static Env getCurrentEnv() {
		return ENV;
	}

	public static FRLogger getLogger() {
		return FRLogger.getLogger();
	}

	/** The language of the server's texts: the JVM's default locale. */
	public static Locale getLocale() {
		// Read on each call, so a change of the default locale shows at once.
		return Locale.getDefault();
	}
}
