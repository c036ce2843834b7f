/*
 * Holds a data set as column names, column class names and rows of values, filled either by
 * copying another data set through embedify or by reading XML, and served back through a data
 * model over the same lists. writeXML stores each value by toString and readXML parses it back by
 * its column's class, so Columns must be read before Rows.
 */
package com.fr.data.impl;

import com.fr.base.TableData;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A data set whose rows are held in the template.
 * XML: &lt;Columns&gt;&lt;C name="" class="java.lang.Integer"/&gt;...&lt;/Columns&gt;
 * &lt;Rows&gt;&lt;R&gt;&lt;V&gt;value&lt;/V&gt;&lt;V/&gt;...&lt;/R&gt;...&lt;/Rows&gt;; a column's class is
 * String, Integer, Long, Double, BigDecimal or Boolean (default String); a V without text is
 * null.
 */
public class EmbeddedTableData implements TableData {
	private List<String> columnNames = new ArrayList<String>();
	/**
	 * One class name or null per column, at the same index as columnNames; null makes toValue keep
	 * the cell's text.
	 */
	private List<String> columnClasses = new ArrayList<String>();
	/**
	 * A row read from XML may be shorter than the column count; its missing cells read as null.
	 */
	private List<Object[]> rows = new ArrayList<Object[]>();

	/** The first maxRows rows (all when negative) of the data set, copied. */
	public static EmbeddedTableData embedify(TableData source, Calculator calculator, int maxRows) throws TableDataException {
		EmbeddedTableData embedded = new EmbeddedTableData();
		DataModel model = source.createDataModel(calculator);
		try {
			int columnCount = model.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				embedded.columnNames.add(model.getColumnName(i));
			}
			int rowCount = model.getRowCount();
			// A negative maxRows copies every row and 0 copies none, so 500 rows with maxRows 100
			// keep rows 0 to 99.
			for (int r = 0; r < rowCount && (maxRows < 0 || r < maxRows); r++) {
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = model.getValueAt(r, i);
				}
				embedded.rows.add(row);
			}
			for (int i = 0; i < columnCount; i++) {
				embedded.columnClasses.add(columnClass(embedded.rows, i));
			}
		} finally {
			// The source model is released even when reading it throws.
			model.release();
		}
		return embedded;
	}

	private static String columnClass(List<Object[]> rows, int column) {
		String type = null;
		for (Object[] row : rows) {
			if (row[column] == null) {
				continue;
			}
			String name = row[column].getClass().getName();
			// Null cells are skipped; two different runtime classes, such as Integer 3 then Long
			// 4, give null, while Integer 3, null, Integer 5 give java.lang.Integer.
			if (type != null && !type.equals(name)) {
				return null;
			}
			type = name;
		}
		// Only the five classes toValue can parse are kept; a column of Strings, Dates or only
		// nulls gets null and reads back as text.
		if (Integer.class.getName().equals(type) || Long.class.getName().equals(type) || Double.class.getName().equals(type)
				|| BigDecimal.class.getName().equals(type) || Boolean.class.getName().equals(type)) {
			return type;
		}
		return null;
	}

	public DataModel createDataModel(Calculator calculator) {
		// The model reads the live lists and ignores the calculator.
		return new DataModel() {
			public int getColumnCount() {
				return columnNames.size();
			}

			public String getColumnName(int column) throws TableDataException {
				if (column < 0 || column >= columnNames.size()) {
					throw new TableDataException("No column " + column);
				}
				return columnNames.get(column);
			}

			public int getRowCount() {
				return rows.size();
			}

			public Object getValueAt(int row, int column) throws TableDataException {
				if (row < 0 || row >= rows.size() || column < 0 || column >= columnNames.size()) {
					throw new TableDataException("No value at row " + row + ", column " + column);
				}
				Object[] values = rows.get(row);
				// A row shorter than the column count yields null for its missing cells.
				return column < values.length ? values[column] : null;
			}

			public void release() {
			}
		};
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("Columns".equals(reader.getTagName())) {
			reader.readXMLObject(child -> {
				if (child.isChildNode() && "C".equals(child.getTagName())) {
					columnNames.add(child.getAttrAsString("name", null));
					columnClasses.add(child.getAttrAsString("class", null));
				}
			});
		} else if ("Rows".equals(reader.getTagName())) {
			reader.readXMLObject(rowsReader -> {
				if (rowsReader.isChildNode() && "R".equals(rowsReader.getTagName())) {
					final List<Object> row = new ArrayList<Object>();
					rowsReader.readXMLObject(cell -> {
						if (cell.isChildNode() && "V".equals(cell.getTagName())) {
							// The row's size before adding is this cell's column index, so the
							// third V of an R is parsed by the third column's class.
							row.add(toValue(cell.getElementValue(), row.size()));
						}
					});
					rows.add(row.toArray());
				}
			});
		}
	}

	private Object toValue(String text, int column) {
		// Missing or empty text gives null.
		if (text == null || text.length() == 0) {
			return null;
		}
		String type = column < columnClasses.size() ? columnClasses.get(column) : null;
		if (Integer.class.getName().equals(type)) {
			// Text that does not parse as the column's number throws NumberFormatException out of
			// readXML.
			return Integer.valueOf(text.trim());
		} else if (Long.class.getName().equals(type)) {
			return Long.valueOf(text.trim());
		} else if (Double.class.getName().equals(type)) {
			return Double.valueOf(text.trim());
		} else if (BigDecimal.class.getName().equals(type)) {
			return new BigDecimal(text.trim());
		} else if (Boolean.class.getName().equals(type)) {
			// Boolean.valueOf gives true only for "true" in any case, and false for any other
			// text.
			return Boolean.valueOf(text.trim());
		}
		return text;
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("Columns");
		for (int i = 0; i < columnNames.size(); i++) {
			writer.startTAG("C").attr("name", columnNames.get(i)).attr("class", i < columnClasses.size() ? columnClasses.get(i) : null).end();
		}
		writer.end().startTAG("Rows");
		for (int r = 0; r < rows.size(); r++) {
			writer.startTAG("R");
			for (int i = 0; i < rows.get(r).length; i++) {
				writer.startTAG("V").textNode(rows.get(r)[i] == null ? null : rows.get(r)[i].toString()).end();
			}
			writer.end();
		}
		writer.end();
	}
}
