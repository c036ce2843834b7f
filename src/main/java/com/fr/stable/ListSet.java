package com.fr.stable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** A list that keeps each element once, in the order first added. */
public class ListSet extends ArrayList {
	private final Set seen = new HashSet();

	public boolean add(Object o) {
		// A repeated element is refused and add returns false; the list stays unchanged.
		return seen.add(o) && super.add(o);
	}
}
