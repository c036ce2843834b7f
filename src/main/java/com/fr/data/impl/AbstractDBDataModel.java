package com.fr.data.impl;

import com.fr.cache.list.IntList;
import com.fr.file.DatasourceManager;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a query on a database connection (by name, see DatasourceManager), read once when
 * first asked for; CLOBs are read as text, BLOBs as bytes.
 */
public abstract class AbstractDBDataModel implements DataModel {
	protected final String database;
	private String[] columnNames;
	private List<Object[]> rows;

	protected AbstractDBDataModel(String database) {
		this.database = database;
	}

	/** The query, prepared on the connection with its values bound. */
	protected abstract PreparedStatement prepare(Connection conn) throws SQLException;

	/** The rows in the order the model gives them; as read by default. */
	protected List<Object[]> arrangeRows(String[] columnNames, List<Object[]> rows) {
		return rows;
	}

	private void load() throws TableDataException {
		if (rows != null) {
			return;
		}
		try (Connection conn = DatasourceManager.getProviderInstance().getConnection(database);
			 PreparedStatement ps = prepare(conn);
			 ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			String[] names = new String[meta.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = meta.getColumnLabel(i + 1);
			}
			List<Object[]> list = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					Object value = rs.getObject(i + 1);
					if (value instanceof Clob) {
						value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
					} else if (value instanceof Blob) {
						value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
					}
					row[i] = value;
				}
				list.add(row);
			}
			columnNames = names;
			rows = arrangeRows(names, list);
		} catch (SQLException e) {
			throw new TableDataException(e.getMessage(), e);
		}
	}

	public int getColumnCount() throws TableDataException {
		load();
		return columnNames.length;
	}

	public String getColumnName(int column) throws TableDataException {
		load();
		if (column < 0 || column >= columnNames.length) {
			throw new TableDataException("No column " + column);
		}
		return columnNames[column];
	}

	public int getRowCount() throws TableDataException {
		load();
		return rows.size();
	}

	public Object getValueAt(int row, int column) throws TableDataException {
		load();
		if (row < 0 || row >= rows.size() || column < 0 || column >= columnNames.length) {
			throw new TableDataException("No value at row " + row + ", column " + column);
		}
		return rows.get(row)[column];
	}

	public void release() {
		rows = null;
		columnNames = null;
	}

	/**
	 * Groups all rows column after column in one pass: for each column, a GroupColumnMap from the
	 * key of the parent groups to the column's groups under them. A row's key for the next
	 * column is its key with its group's value appended after the value's length and ':', for
	 * the columns up to notSql (all when notSql is -1); after notSql the key stays.
	 */
	public Object[] iterateResultSet4Group(int[] columnIndexes, int notSql, Grouper[] groupers) throws TableDataException {
		load();
		int rowCount = rows.size();
		String[] keys = new String[rowCount];
		java.util.Arrays.fill(keys, "");
		Object[] result = new Object[columnIndexes.length];
		for (int i = 0; i < columnIndexes.length; i++) {
			Map<String, IntList> parts = new LinkedHashMap<String, IntList>();
			for (int r = 0; r < rowCount; r++) {
				if (keys[r] != null) {
					parts.computeIfAbsent(keys[r], k -> new IntList()).add(r);
				}
			}
			boolean extend = notSql == -1 || i <= notSql;
			String[] next = new String[rowCount];
			GroupColumnMap columnMap = new GroupColumnMap();
			for (Map.Entry<String, IntList> part : parts.entrySet()) {
				String key = part.getKey();
				Group[] groups = groupers[i].groupRows(this, columnIndexes[i], part.getValue().toArray(), null);
				GroupList groupList = new GroupList();
				for (int g = 0; g < groups.length; g++) {
					groupList.getG().add(groups[g]);
					IntList groupRows = groups[g].getArray();
					String value = String.valueOf(groups[g].getValue());
					for (int j = 0; j < groupRows.size(); j++) {
						next[groupRows.get(j)] = extend ? key + value.length() + ':' + value : key;
					}
				}
				columnMap.put(key, groupList);
			}
			keys = next;
			result[i] = columnMap;
		}
		return result;
	}
}
