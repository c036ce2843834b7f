package com.fr.general;

/** Thrown when a feature is asked for that the edition check ({@link VT4FR}) does not allow. */
public class RegistEditionException extends RuntimeException {
	private final VT4FR function;

	public RegistEditionException(VT4FR function) {
		this(function, true, null);
	}

	/** withFeatureName: the message starts with the refused feature's name. */
	public RegistEditionException(VT4FR function, boolean withFeatureName, String message) {
		// E.g. FORM with message "x" gives "FORM is not licensed: x"; without the name, just the
		// message.
		super(withFeatureName ? function + " is not licensed" + (message == null ? "" : ": " + message) : message);
		this.function = function;
	}

}
