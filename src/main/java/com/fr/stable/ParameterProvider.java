package com.fr.stable;

/** A named parameter with its value (a plain value or a formula). */
public interface ParameterProvider {
	/**
	 * Returns the stored value, which may be a formula rather than its result.
	 */
	Object getValue();
}
