/*
 * Each call builds a new list holding one MV per key, in key order, with the value at the same
 * index. A key beyond the end of values gets null.
 */
package com.fr.data.impl;

import com.fr.data.Dictionary;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A dictionary of fixed pairs: keys[i] is shown as values[i].
 */
public class CustomDictionary implements Dictionary {
	private final Object[] keys;
	private final Object[] values;

	public CustomDictionary(Object[] keys, Object[] values) {
		this.keys = keys;
		this.values = values;
	}

	public Iterator entrys(Calculator calculator) {
		List list = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			list.add(new MV(keys[i], i < values.length ? values[i] : null));
		}
		return list.iterator();
	}
}
