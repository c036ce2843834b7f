package com.fr.data.dao;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.tableObject.Column;
import com.fr.data.core.db.tableObject.ColumnSize;

import java.lang.reflect.Field;

/**
 * Maps a field of a stored class to the column of the same name, and carries its values between
 * the two by reflection.
 */
public abstract class FieldColumnMapper {
	private final Column column;

	protected FieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize) {
		this.column = new Column(fieldName, sqlType, columnSize);
	}

	public String getFieldName() {
		return column.getName();
	}

	public Column getColumn() {
		return column;
	}

	/** The column's definition in CREATE TABLE. */
	public abstract String columnSQL(Dialect dialect);

	/** The field's value of the object, as the column takes it. */
	public Object getValue(Object obj) throws Exception {
		// Reads the field even when it is private or declared on a superclass.
		return toColumnValue(field(obj.getClass()).get(obj));
	}

	/** Sets the field of the object to the column's value; a null leaves a primitive field as it is. */
	public void setValue(Object obj, Object columnValue) throws Exception {
		Field field = field(obj.getClass());
		Object value = toFieldValue(columnValue, field.getType());
		// Null cannot go into a primitive field, so the field keeps its current value.
		if (value != null || !field.getType().isPrimitive()) {
			field.set(obj, value);
		}
	}

	static Object toColumnValue(Object value) {
		// Any java.util.Date except a Timestamp becomes a Timestamp of the same instant, so the
		// time of day is kept.
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof Character) {
			// A char is stored as a one-character string.
			return value.toString();
		}
		return value;
	}

	private static Object toFieldValue(Object value, Class type) {
		if (value == null) {
			return null;
		}
		// Numbers are cast to the field's type. For example, a BigDecimal 3 gives int 3, and a
		// long 300 gives byte 44.
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == long.class || type == Long.class) {
				return number.longValue();
			}
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			}
			if (type == short.class || type == Short.class) {
				return number.shortValue();
			}
			if (type == byte.class || type == Byte.class) {
				return number.byteValue();
			}
			if (type == double.class || type == Double.class) {
				return number.doubleValue();
			}
			if (type == float.class || type == Float.class) {
				return number.floatValue();
			}
			if (type == boolean.class || type == Boolean.class) {
				// Any non-zero number is true.
				return number.intValue() != 0;
			}
		}
		// Only the first character is taken; longer text is cut to it.
		if ((type == char.class || type == Character.class) && value.toString().length() > 0) {
			return value.toString().charAt(0);
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == java.util.Date.class && value instanceof java.util.Date) {
			// A Timestamp read into a Date field becomes a plain Date of the same instant.
			return new java.util.Date(((java.util.Date) value).getTime());
		}
		return value;
	}

	private Field field(Class cls) throws NoSuchFieldException {
		// Walks up the superclasses so inherited fields map too; the nearest declaration wins.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(getFieldName());
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + getFieldName());
	}
}
