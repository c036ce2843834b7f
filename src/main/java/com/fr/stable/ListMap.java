package com.fr.stable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A map that also hands out its values by the order their keys were first put. */
public class ListMap {
	private final Map map = new HashMap();
	private final List keys = new ArrayList();

	public Object get(Object key) {
		return map.get(key);
	}

	public Object put(Object key, Object value) {
		// A key keeps the position of its first put; putting it again only replaces the value.
		if (!map.containsKey(key)) {
			keys.add(key);
		}
		return map.put(key, value);
	}

	/**
	 * The index counts distinct keys from 0; an index out of range throws from the key list.
	 */
	public Object getByIndex(int index) {
		return map.get(keys.get(index));
	}

	public int size() {
		return keys.size();
	}

	public void clear() {
		map.clear();
		keys.clear();
	}
}
