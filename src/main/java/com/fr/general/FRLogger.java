package com.fr.general;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The server's logger: messages and errors go to java.util.logging under "com.fr". */
public class FRLogger {
	private static final FRLogger LOGGER = new FRLogger();
	/**
	 * Handlers and levels set on "com.fr" or its parents apply to everything logged here.
	 */
	private final Logger logger = Logger.getLogger("com.fr");

	public static FRLogger getLogger() {
		return LOGGER;
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	/** The record of errors by source; here the server log itself. */
	public FRLogger getRecordManager() {
		// Returns itself, so recorded errors end up in the same log.
		return this;
	}

	/** Records an error of a source (e.g. a process) with its type code. */
	public void recordErrorInfo(String source, short type, Object detail, String message, Object cause) {
		logger.severe(source + " [" + type + "]: " + message);
	}
}
