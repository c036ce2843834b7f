package com.fr.cache.list;

import java.util.ArrayList;

/** A named list of cached items, sized for the count expected; held in memory. */
public class FRCacheList extends ArrayList {
	private final String name;

	public FRCacheList(int initialSize, String name) {
		super(initialSize);
		this.name = name;
	}

	public String toString() {
		// The name precedes the elements, e.g. "rows[1, 2]".
		return name + super.toString();
	}
}
