package com.fr.data;

import com.fr.base.FRContext;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.NameSpace;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;

/**
 * Values read from data sets.
 */
public class DataUtils {
	private DataUtils() {
	}

	/**
	 * A large or binary database value as a value a cell can show: a CLOB as its text, a BLOB as
	 * its bytes; bytes as an image when shown as one and they hold one, else (toText) as text in
	 * the charset (UTF-8 when null), else as they are. Other values stay as they are.
	 */
	public static Object resolveOtherValue(Object value, boolean showAsImage, boolean showAsDownload, String charset, boolean toText) {
		try {
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				// JDBC positions start at 1; the whole text is read into memory.
				return clob.getSubString(1, (int) clob.length());
			}
			if (value instanceof Blob) {
				Blob blob = (Blob) value;
				// A BLOB goes on as its bytes, so the image and text rules below apply to it too.
				value = blob.getBytes(1, (int) blob.length());
			}
			if (value instanceof byte[]) {
				byte[] bytes = (byte[]) value;
				if (showAsImage) {
					// ImageIO.read gives null when no reader knows the bytes; they then go on to
					// the text rule.
					Object image = ImageIO.read(new ByteArrayInputStream(bytes));
					if (image != null) {
						return image;
					}
				}
				// A download keeps the raw bytes even when toText is set.
				if (!showAsDownload && toText) {
					// An unknown charset name throws here; the catch then returns the bytes.
					return new String(bytes, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the value is returned as it stands, for a BLOB already its
			// bytes.
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Orders two data values: nulls first, numbers by value, comparable values of one class
	 * naturally, anything else by its text.
	 */
	public static int compare(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			// Null before any value: compare(null, 5) is -1, compare(null, null) is 0.
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			try {
				// Through BigDecimal so mixed types compare exactly: Integer 1 and Double 1.0 give
				// 0. NaN and Infinity have no decimal text, so they go to Double.compare.
				return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
			} catch (NumberFormatException e) {
				return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
			}
		}
		// Only within one class, since compareTo across classes can throw ClassCastException.
		if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
			return ((Comparable) v1).compareTo(v2);
		}
		// Text order goes by char values and is case sensitive: "10" sorts before "9".
		return v1.toString().compareTo(v2.toString());
	}

	/**
	 * The name space of one row of a model for formulas: "$$$" is the current value, a column's
	 * name its value in the row.
	 */
	public static NameSpace createRowNameSpace(final DataModel model, final int row, final Object current) {
		return new AbstractNameSpace() {
			public Object getVariable(Object name, CalculatorProvider calculator) {
				// Checked before the columns, so a column named $$$ cannot be read this way.
				if (ComparatorUtils.equals("$$$", name)) {
					return current;
				}
				if (name == null || model == null) {
					return null;
				}
				int column = new TableDataColumn(name.toString()).getColumnIndex(model, null);
				// An unresolved column reads as null.
				if (column == Integer.MIN_VALUE) {
					return null;
				}
				try {
					return model.getValueAt(row, column);
				} catch (TableDataException e) {
					// A failed read is logged and gives null, so the formula sees an empty value
					// rather than an error.
					FRContext.getLogger().error(e.getMessage(), e);
				}
				return null;
			}
		};
	}
}
