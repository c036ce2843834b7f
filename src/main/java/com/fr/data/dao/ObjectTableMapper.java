package com.fr.data.dao;

import com.fr.data.core.db.dml.Table;

/** Maps a class to a table: its fields to columns, one of them the primary key, and its unique keys. */
public class ObjectTableMapper {
	private final Class classType;
	private final Table table;
	private final FieldColumnMapper[] fieldColumnMappers;
	private final String[][] uniqueKeys;

	public ObjectTableMapper(Class classType, Table table, FieldColumnMapper[] fieldColumnMappers) {
		this(classType, table, fieldColumnMappers, (String[][]) null);
	}

	/** The last argument, given as 0 by the code, is not kept. */
	public ObjectTableMapper(Class classType, Table table, FieldColumnMapper[] fieldColumnMappers, int unused) {
		this(classType, table, fieldColumnMappers, (String[][]) null);
	}

	/** uniqueKeys: the fields of each unique key; null for none. */
	public ObjectTableMapper(Class classType, Table table, FieldColumnMapper[] fieldColumnMappers, String[][] uniqueKeys) {
		this.classType = classType;
		this.table = table;
		this.fieldColumnMappers = fieldColumnMappers;
		// Null becomes an empty array, so callers can loop without a check.
		this.uniqueKeys = uniqueKeys == null ? new String[0][] : uniqueKeys;
	}

	/** The last argument, further keys, is given as null by the code and not kept. */
	public ObjectTableMapper(Class classType, Table table, FieldColumnMapper[] fieldColumnMappers, String[][] uniqueKeys, String[][] otherKeys) {
		this(classType, table, fieldColumnMappers, uniqueKeys);
	}

	public Class getClassType() {
		return classType;
	}

	public Table getTable() {
		return table;
	}

	public FieldColumnMapper[] getFieldColumnMappers() {
		// The array itself is returned. Its order is the column order of CREATE TABLE.
		return fieldColumnMappers;
	}

	public String[][] getUniqueKeys() {
		return uniqueKeys;
	}

	public PrimaryKeyFCMapper getPrimaryKeyFCMapper() {
		// The first PrimaryKeyFCMapper is the key. Without one, every call that needs the id
		// fails.
		for (int i = 0; i < fieldColumnMappers.length; i++) {
			if (fieldColumnMappers[i] instanceof PrimaryKeyFCMapper) {
				return (PrimaryKeyFCMapper) fieldColumnMappers[i];
			}
		}
		throw new IllegalStateException("No primary key for " + table.getName());
	}

	/** The mapper of the named field; fails for a field that is not stored. */
	public FieldColumnMapper getFieldColumnMapper(String fieldName) {
		for (int i = 0; i < fieldColumnMappers.length; i++) {
			// Field names match case-sensitively.
			if (fieldColumnMappers[i].getFieldName().equals(fieldName)) {
				return fieldColumnMappers[i];
			}
		}
		throw new IllegalArgumentException("No column " + fieldName + " in " + table.getName());
	}
}
