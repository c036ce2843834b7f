/*
 * Keeps a HashSet beside the list so add can reject duplicates by equals and hashCode. The remove
 * and clear methods keep both in step.
 */
package com.fr.stable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A list that keeps each element once, in the order first added. */
public class ListSet extends ArrayList {
	private final Set seen = new HashSet();

	public boolean add(Object o) {
		// A duplicate returns false and is not appended.
		return seen.add(o) && super.add(o);
	}

	public boolean addAll(Collection c) {
		boolean changed = false;
		for (Iterator it = c.iterator(); it.hasNext(); ) {
			changed |= add(it.next());
		}
		return changed;
	}

	public boolean remove(Object o) {
		seen.remove(o);
		return super.remove(o);
	}

	public Object remove(int index) {
		Object o = super.remove(index);
		seen.remove(o);
		return o;
	}

	public void clear() {
		seen.clear();
		super.clear();
	}
}
