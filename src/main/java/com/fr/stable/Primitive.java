package com.fr.stable;

/** Values of the formula language that are no Java value: an empty result and an error. */
public final class Primitive {
	public static final Primitive NULL = new Primitive("");
	public static final Primitive ERROR_VALUE = new Primitive("#ERROR");

	private final String text;

	private Primitive(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
