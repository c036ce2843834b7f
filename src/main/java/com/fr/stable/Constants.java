package com.fr.stable;

public class Constants {
	/** A data-entry cell's original value marks: not yet read, and read (even when it was null). */
	public static final Object INIT_NULL = new Object();
	/**
	 * Both are plain distinct objects, so a test against either mark must use identity.
	 */
	public static final Object INIT_NOT_NULL = new Object();

	private Constants() {
	}
}
