package com.fr.stable;

/** A formula that could not be evaluated. */
public class UtilEvalError extends Exception {
	public UtilEvalError(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying error, as Calculator.evalValue wraps the parse error in it.
	 */
	public UtilEvalError(String message, Throwable cause) {
		super(message, cause);
	}
}
