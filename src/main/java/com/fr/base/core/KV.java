package com.fr.base.core;

/** A name and its value (a parameter of a sub-report or of an executed book). */
public class KV {
	private String key;
	private Object value;

	public KV() {
	}

	public KV(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
