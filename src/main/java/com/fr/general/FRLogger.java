package com.fr.general;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The server's logger: messages and errors go to java.util.logging under "com.fr". */
public class FRLogger {
	private static final FRLogger LOGGER = new FRLogger();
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
}
