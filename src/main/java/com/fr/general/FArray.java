package com.fr.general;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** An array value of a formula: the values of a cell range, a data column or a list. */
public class FArray {
	private final List list;
	private Class componentType = Object.class;

	public FArray() {
		this.list = new ArrayList();
	}

	public FArray(Collection values) {
		this.list = new ArrayList(values);
	}

	public FArray(Object[] values) {
		this.list = new ArrayList(Arrays.asList(values));
		// Keeps the array's element type, so toArray gives back e.g. a String[] for a String[].
		this.componentType = values.getClass().getComponentType();
	}

	/** Adds a value; an array added to an array adds its elements. */
	public void add(Object value) {
		if (value instanceof FArray) {
			// Flattens one level: the added array's elements go in, not the array itself.
			list.addAll(((FArray) value).list);
		} else {
			list.add(value);
		}
	}

	/** Adds the value as one element, whatever it is. */
	public void simpleAdd(Object value) {
		list.add(value);
	}

	public Object elementAt(int index) {
		return list.get(index);
	}

	public int length() {
		return list.size();
	}

	/** The elements in an array of the element type of the array this was made from. */
	public <T> T[] toArray() {
		// Made from a collection or empty, the type stays Object and this gives Object[]; an
		// element not of the type throws ArrayStoreException.
		return (T[]) list.toArray((Object[]) Array.newInstance(componentType, list.size()));
	}

	public List toList() {
		return new ArrayList(list);
	}

	public boolean equals(Object obj) {
		return obj instanceof FArray && list.equals(((FArray) obj).list);
	}

	public int hashCode() {
		return list.hashCode();
	}

	public String toString() {
		return list.toString();
	}
}
