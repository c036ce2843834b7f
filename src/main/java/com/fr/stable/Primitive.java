package com.fr.stable;

import java.io.Serializable;

/** The special values of calculation: no value, and an error. Compared by identity. */
public final class Primitive implements Serializable {
	public static final Primitive NULL = new Primitive("");
	public static final Primitive ERROR_VALUE = new Primitive("#VALUE!");

	private final String text;

	private Primitive(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}

	private Object readResolve() {
		// Deserializing gives back the shared constants, so identity comparisons still hold after
		// a round trip.
		return text.length() == 0 ? NULL : ERROR_VALUE;
	}
}
