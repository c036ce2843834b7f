package com.fr.data.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of a column under one parent, in order.
 */
public class GroupList {
	/**
	 * Starts empty. getG returns this same list, so callers change it in place.
	 */
	private final List g = new ArrayList();

	public List getG() {
		return g;
	}
}
