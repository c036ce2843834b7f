package com.fr.general;

/** Thrown while a sheet executes when a value depends on the pages, not yet laid out. */
public class PageCalRelationRuntimeException extends RuntimeException {
	public PageCalRelationRuntimeException(String message) {
		// Unchecked, so it passes through evaluation code without throws clauses.
		super(message);
	}
}
