package com.fr.stable.monitor;

/** Work stopped because the memory of the server is nearly used up. */
public class MemoryAlarmException extends RuntimeException {
	/**
	 * Unchecked, so it passes through callers that declare no exceptions.
	 */
	public MemoryAlarmException(String message) {
		super(message);
	}
}
