package com.fr.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/** Values as text, and database values (large objects, bytes) as what a cell shows. */
public class Utils {
	private Utils() {
	}

	/** The value as text; "" for null. */
	public static String objectToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * A database value as a cell shows it: a text large object as its text; bytes or a binary
	 * large object as a picture when the cell shows pictures (else left as they are).
	 */
	public static Object resolveOtherValue(Object value, boolean showAsImage) {
		try {
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				StringBuilder sb = new StringBuilder();
				Reader reader = clob.getCharacterStream();
				char[] buf = new char[4096];
				for (int n; (n = reader.read(buf)) != -1; ) {
					sb.append(buf, 0, n);
				}
				reader.close();
				return sb.toString();
			}
			// A Clob becomes text whatever showAsImage is. Bytes and Blobs become a picture only
			// when the cell shows pictures.
			if (showAsImage && (value instanceof Blob || value instanceof byte[])) {
				InputStream in = value instanceof Blob ? ((Blob) value).getBinaryStream()
						: new ByteArrayInputStream((byte[]) value);
				Object image = BaseUtils.readImage(in);
				// Bytes that do not read as a picture stay as they came.
				return image == null ? value : image;
			}
		} catch (SQLException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		// After an SQL or I/O error has been logged, the value is returned as it came.
		return value;
	}
}
