package com.fr.json;

/** A JSON text or value that cannot be read as asked. */
public class JSONException extends RuntimeException {

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		// Takes the cause's message, so callers see org.json's own wording.
		super(cause.getMessage(), cause);
	}
}
