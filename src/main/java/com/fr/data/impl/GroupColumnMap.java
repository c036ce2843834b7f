package com.fr.data.impl;

import java.util.LinkedHashMap;

/**
 * The groups of one column by the key of their parent groups (the values of the groups before,
 * joined; "" for the first column).
 */
public class GroupColumnMap extends LinkedHashMap<String, GroupList> {
}
