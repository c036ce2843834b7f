package com.fr.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An array value of the formula language, such as the values of a cell range. */
public class FArray {
	private final List list;

	public FArray() {
		this(new ArrayList());
	}

	public FArray(List list) {
		this.list = list;
	}

	public FArray(Object[] array) {
		this(new ArrayList(Arrays.asList(array)));
	}

	public int length() {
		return list.size();
	}

	public Object elementAt(int index) {
		return list.get(index);
	}

	public void add(Object o) {
		list.add(o);
	}

	public List toList() {
		return list;
	}

	public String toString() {
		return list.toString();
	}
}
