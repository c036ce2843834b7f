package com.fr.data.impl;

import com.fr.general.ComparatorUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a table for the layered report, gathered by the group column: the rows of each
 * group together, groups in the order they first appear.
 */
public class GroupCachedDBDataModel extends LayerDBDataModel {
	private final String groupColumnName;

	public GroupCachedDBDataModel(String database, String tableName, String groupColumnName) {
		super(database, tableName);
		this.groupColumnName = groupColumnName;
	}

	/**
	 * Stable grouping: values A, B, A give the rows in the order A, A, B, and rows keep their
	 * order within a group. If no column matches the group column name, the rows come back
	 * unchanged.
	 */
	protected List<Object[]> arrangeRows(String[] columnNames, List<Object[]> rows) {
		int column = -1;
		for (int i = 0; i < columnNames.length; i++) {
			if (ComparatorUtils.tableDataColumnNameEquals(groupColumnName, columnNames[i])) {
				column = i;
				break;
			}
		}
		if (column < 0) {
			return rows;
		}
		Map<Object, List<Object[]>> groups = new LinkedHashMap<Object, List<Object[]>>();
		for (Object[] row : rows) {
			// Values equal by equals share a group, and all nulls form one group.
			groups.computeIfAbsent(row[column], k -> new ArrayList<Object[]>()).add(row);
		}
		List<Object[]> arranged = new ArrayList<Object[]>(rows.size());
		for (List<Object[]> group : groups.values()) {
			arranged.addAll(group);
		}
		return arranged;
	}
}
