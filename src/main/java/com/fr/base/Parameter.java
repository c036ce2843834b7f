package com.fr.base;

import java.io.Serializable;

/** A report parameter: its name and its (default) value, which may be a Formula. */
public class Parameter implements Serializable {
	private String name;
	private Object value;

	public Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The name is fixed at construction; only the value can change.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
