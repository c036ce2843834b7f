package com.fr.base;

import java.util.Arrays;

/**
 * The pixel widths of the columns (or heights of the rows) of a page: a number per index, the
 * default number for the indexes never set.
 */
public class DynamicNumberList {
	private final int defaultValue;
	/**
	 * Can be longer than size. Slots past size hold defaultValue.
	 */
	private int[] values = new int[0];
	private int size;

	public DynamicNumberList(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The number of indexes set (the highest set index + 1). */
	public int size() {
		return size;
	}

	public int get(int index) {
		// Negative indexes and indexes past size read the default.
		return index >= 0 && index < size ? values[index] : defaultValue;
	}

	public void set(int index, int value) {
		if (index >= values.length) {
			int oldLength = values.length;
			// The length at least doubles. Example: length 4 and set(5) give length 8. A negative
			// index fails on the assignment below.
			values = Arrays.copyOf(values, Math.max(index + 1, oldLength * 2));
			// Skipped indexes read the default once size passes them.
			Arrays.fill(values, oldLength, values.length, defaultValue);
		}
		values[index] = value;
		size = Math.max(size, index + 1);
	}

	/** The sum of the numbers from index `from` up to (not including) `to`; negative when to < from. */
	public int getRangeValue(int from, int to) {
		if (to < from) {
			// Example: getRangeValue(3, 1) is -(get(1) + get(2)).
			return -getRangeValue(to, from);
		}
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += get(i);
		}
		return sum;
	}
}
