package com.fr.report.cell.cellattr.core.group;

/**
 * A group of a data column's rows: the value shown and the rows in it.
 */
public class Group {
	private final Object value;
	private final int[] array;

	public Group(Object value, int[] array) {
		this.value = value;
		this.array = array;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The array given to the constructor, not a copy.
	 */
	public int[] getArray() {
		return array;
	}
}
