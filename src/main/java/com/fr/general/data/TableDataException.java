package com.fr.general.data;

/** A data set could not be read. */
public class TableDataException extends Exception {

	public TableDataException(String message) {
		super(message);
	}

	public TableDataException(String message, Throwable cause) {
		// Keeps the failure that stopped the read as the cause.
		super(message, cause);
	}
}
