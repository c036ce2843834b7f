package com.fr.data.impl;

import com.fr.cache.list.IntList;

/**
 * A group of a data column: its value and the rows in it.
 */
public class Group {
	private final Object value;
	/**
	 * Starts empty and is handed out as it is, so callers add the group's rows to it directly.
	 */
	private final IntList array = new IntList();

	public Group(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public IntList getArray() {
		return array;
	}
}
