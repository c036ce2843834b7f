package com.fr.cache.list;

import java.util.Arrays;

/** A growing list of ints. (Borrowed: only the members the data sets call.) */
public class IntList {
	private int[] data = new int[8];
	private int size;

	public void add(int value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = value;
	}

	public int get(int index) {
		return data[index];
	}

	public int size() {
		return size;
	}

	public int[] toArray() {
		return Arrays.copyOf(data, size);
	}
}
