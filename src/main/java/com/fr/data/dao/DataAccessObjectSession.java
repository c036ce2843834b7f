package com.fr.data.dao;

import com.fr.data.core.db.DBUtils;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One unit of work on the stored objects, over one connection opened on first use. Without
 * beginTransaction every statement commits at once. Values always go in as parameters.
 */
public class DataAccessObjectSession {
	/** The comparisons of listByFieldsAndSort, by their codes 0-5. */
	private static final String[] OPERATORS = {"=", "<>", ">", ">=", "<", "<="};

	private final DataAccessObjectOperator operator;
	/**
	 * Opened on first use by connection() and cleared by closeSession. The next call after that
	 * opens a new one.
	 */
	private Connection conn;

	DataAccessObjectSession(DataAccessObjectOperator operator) {
		this.operator = operator;
	}

	private Connection connection() throws SQLException {
		if (conn == null) {
			conn = operator.createConnection();
		}
		return conn;
	}

	public void closeSession() {
		// Also works when no connection was opened; the session can be used again afterwards.
		DBUtils.closeConnection(conn);
		conn = null;
	}

	/** Inserts the object, sets its id to the one the database gave and returns that id. */
	public long save(Object obj) throws Exception {
		ObjectTableMapper mapper = operator.getMapper(obj.getClass());
		List columns = new ArrayList();
		List values = new ArrayList();
		FieldColumnMapper[] fields = mapper.getFieldColumnMappers();
		for (int i = 0; i < fields.length; i++) {
			// The id column is left out so the database numbers it.
			if (!(fields[i] instanceof PrimaryKeyFCMapper)) {
				columns.add(fields[i].getFieldName());
				// Values pass through toColumnValue, so a Date is stored as a Timestamp.
				values.add(fields[i].getValue(obj));
			}
		}
		String sql = "INSERT INTO " + mapper.getTable().getName() + " (" + String.join(", ", columns)
				+ ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
		// Asks for the generated key so the new id can be read back.
		PreparedStatement stmt = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		try {
			setParameters(stmt, values);
			stmt.executeUpdate();
			ResultSet keys = stmt.getGeneratedKeys();
			// Exactly one key row is expected, and its first column is taken as the id.
			keys.next();
			long id = keys.getLong(1);
			// Writing the id back lets a later update or delete of this object find its row.
			mapper.getPrimaryKeyFCMapper().setValue(obj, id);
			return id;
		} finally {
			stmt.close();
		}
	}

	/** Writes all fields of the object to the row of its id; false when there is no such row. */
	public boolean update(Object obj) throws Exception {
		ObjectTableMapper mapper = operator.getMapper(obj.getClass());
		PrimaryKeyFCMapper key = mapper.getPrimaryKeyFCMapper();
		List sets = new ArrayList();
		List values = new ArrayList();
		FieldColumnMapper[] fields = mapper.getFieldColumnMappers();
		for (int i = 0; i < fields.length; i++) {
			// Compared by identity: the key mapper is the same object getPrimaryKeyFCMapper
			// returns.
			if (fields[i] != key) {
				sets.add(fields[i].getFieldName() + " = ?");
				values.add(fields[i].getValue(obj));
			}
		}
		// The id binds last, to the WHERE placeholder after all the SET ones.
		values.add(key.getValue(obj));
		return execute("UPDATE " + mapper.getTable().getName() + " SET " + String.join(", ", sets)
				+ " WHERE " + key.getFieldName() + " = ?", values) > 0;
	}

	/** Updates the object's row, or saves it when it has none yet. */
	public void saveOrUpdate(Object obj) throws Exception {
		// An object whose id matches no row updates nothing and is then inserted with a new id.
		if (!update(obj)) {
			save(obj);
		}
	}

	public boolean delete(Object obj) throws Exception {
		ObjectTableMapper mapper = operator.getMapper(obj.getClass());
		// The id field must hold a Number; a null id throws here.
		return deleteByID(obj.getClass(), ((Number) mapper.getPrimaryKeyFCMapper().getValue(obj)).longValue());
	}

	public boolean deleteByID(Class cls, long id) throws Exception {
		ObjectTableMapper mapper = operator.getMapper(cls);
		List values = new ArrayList();
		values.add(id);
		return execute("DELETE FROM " + mapper.getTable().getName()
				+ " WHERE " + mapper.getPrimaryKeyFCMapper().getFieldName() + " = ?", values) > 0;
	}

	/** The object of the id; null when there is none. */
	public Object findByID(Class cls, long id) throws Exception {
		List list = listByFieldValue(cls, operator.getMapper(cls).getPrimaryKeyFCMapper().getFieldName(), id);
		return list.isEmpty() ? null : list.get(0);
	}

	public List findAll(Class cls) throws Exception {
		return listByFieldsAndSort(cls, null, null, null, null, true);
	}

	public List listByFieldValue(Class cls, String fieldName, Object value) throws Exception {
		// Code 0 compares with =.
		return listByFieldValue(cls, fieldName, value, 0);
	}

	/** The objects whose field compares to the value by the operator code (see listByFieldsAndSort). */
	public List listByFieldValue(Class cls, String fieldName, Object value, int operatorCode) throws Exception {
		return listByFieldsAndSort(cls, new String[]{fieldName}, new Object[]{value}, new int[]{operatorCode}, null, true);
	}

	/** The objects whose fields equal all the values of the map, by field name. */
	public List listByFieldValues(Class cls, Map fieldValues) throws Exception {
		String[] fieldNames = new String[fieldValues.size()];
		Object[] values = new Object[fieldValues.size()];
		int i = 0;
		for (Iterator it = fieldValues.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry entry = (Map.Entry) it.next();
			fieldNames[i] = (String) entry.getKey();
			values[i] = entry.getValue();
		}
		// A new int array is all zeros, so every field compares with =. The AND order follows the
		// map's iteration order.
		return listByFieldsAndSort(cls, fieldNames, values, new int[fieldNames.length], null, true);
	}

	public List listAndSort(Class cls, String sortField, boolean asc) throws Exception {
		return listByFieldsAndSort(cls, null, null, null, sortField, asc);
	}

	/**
	 * The objects whose every field compares to its value by its operator code: 0 =, 1 <>, 2 >,
	 * 3 >=, 4 <, 5 <=. Null fields select all; a null sort field leaves the database's order.
	 */
	public List listByFieldsAndSort(Class cls, String[] fieldNames, Object[] values, int[] operatorCodes,
									String sortField, boolean asc) throws Exception {
		ObjectTableMapper mapper = operator.getMapper(cls);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mapper.getTable().getName());
		List parameters = new ArrayList();
		for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
			// Field names are looked up through the mapper, so only stored fields reach the SQL
			// and an unknown one throws. operatorCodes must be at least as long as fieldNames.
			sql.append(i == 0 ? " WHERE " : " AND ").append(mapper.getFieldColumnMapper(fieldNames[i]).getFieldName())
					.append(' ').append(OPERATORS[operatorCodes[i]]).append(" ?");
			// Converted like saved values, so a Date compares as a Timestamp.
			parameters.add(FieldColumnMapper.toColumnValue(values[i]));
		}
		if (sortField != null) {
			sql.append(" ORDER BY ").append(mapper.getFieldColumnMapper(sortField).getFieldName()).append(asc ? " ASC" : " DESC");
		}
		PreparedStatement stmt = connection().prepareStatement(sql.toString());
		try {
			setParameters(stmt, parameters);
			ResultSet rs = stmt.executeQuery();
			List list = new ArrayList();
			// Stored classes need a no-argument constructor, which may be private.
			Constructor constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			FieldColumnMapper[] fields = mapper.getFieldColumnMappers();
			while (rs.next()) {
				Object obj = constructor.newInstance();
				for (int i = 0; i < fields.length; i++) {
					// Columns are read by field name. A null column leaves a primitive field at
					// its default.
					fields[i].setValue(obj, rs.getObject(fields[i].getFieldName()));
				}
				list.add(obj);
			}
			return list;
		} finally {
			stmt.close();
		}
	}

	private int execute(String sql, List values) throws SQLException {
		PreparedStatement stmt = connection().prepareStatement(sql);
		try {
			setParameters(stmt, values);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	private static void setParameters(PreparedStatement stmt, List values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			// JDBC parameter positions start at 1.
			stmt.setObject(i + 1, values.get(i));
		}
	}
}
