/*
 * An int list backed by an array that doubles when full, with size marking the used prefix. Reads
 * and writes are bounds-checked against size, not capacity. Static helpers build an index range
 * and parse delimited decimal text into a list.
 */
package com.fr.cache.list;

import java.io.Serializable;
import java.util.Arrays;

/** A growing list of ints, without boxing. */
public class IntList implements Serializable {
	private int[] data;
	private int size;

	public IntList() {
		this(10);
	}

	public IntList(int capacity) {
		// At least 1, because doubling in add would leave a zero capacity at zero.
		data = new int[Math.max(capacity, 1)];
	}

	/** The indexes 0 to count - 1. */
	public static int[] getRangeFromCache(int count) {
		int[] range = new int[count];
		for (int i = 0; i < count; i++) {
			range[i] = i;
		}
		return range;
	}

	/**
	 * The decimal numbers of the text, separated by the delimiter; empty parts are skipped.
	 */
	public static IntList toIntListDecimal(String text, char delimiter) {
		IntList list = new IntList();
		// Quoting the delimiter makes characters like '.' or '|' split literally rather than as
		// regex. For example, "1, ,3" with ',' gives [1, 3], and a non-numeric part throws
		// NumberFormatException.
		String[] parts = text.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)));
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() > 0) {
				list.add(Integer.parseInt(part));
			}
		}
		return list;
	}

	public void add(int value) {
		if (size == data.length) {
			// A capacity of 10 grows to 20 on the 11th add, then to 40 on the 21st.
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = value;
	}

	public int get(int index) {
		checkIndex(index);
		return data[index];
	}

	public void set(int index, int value) {
		checkIndex(index);
		data[index] = value;
	}

	public int size() {
		return size;
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contain(int value) {
		return indexOf(value) >= 0;
	}

	/** Sorts the values ascending. */
	public void sort() {
		Arrays.sort(data, 0, size);
	}

	public void clear() {
		// Keeps the array and its capacity; old values stay until they are overwritten.
		size = 0;
	}

	public int[] toArray() {
		// A copy of the used prefix, so changing the result does not change the list.
		return Arrays.copyOf(data, size);
	}

	public String toString() {
		return Arrays.toString(toArray());
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
	}
}
