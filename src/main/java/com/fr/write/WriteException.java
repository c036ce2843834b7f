package com.fr.write;

/**
 * A data-entry change that cannot be made.
 */
public class WriteException extends Exception {

	public WriteException(String message) {
		super(message);
	}
}
