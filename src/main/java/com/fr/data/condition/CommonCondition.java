/*
 * Filters a data row by comparing one column's value with a configured right-hand value, using one
 * of nine operator codes. The right side is a constant string or a Parameter. At eval time a
 * Parameter is replaced by its value, and a string starting with '=' is evaluated as a formula.
 * The ordering operators go through DataUtils.compare with numeric text promoted to a number,
 * while the text operators compare string forms.
 */
package com.fr.data.condition;

import com.fr.base.Parameter;
import com.fr.data.Condition;
import com.fr.data.DataUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * Compares a column of the row with a value: a constant, a parameter (its current value) or a
 * formula ("=" and its text).
 * XML: &lt;Condition column="name" op="0" value="..." [parameter="name"]/&gt;
 */
public class CommonCondition implements Condition {
	public static final int EQUALS = 0;
	public static final int NOT_EQUAL = 1;
	public static final int GREATER = 2;
	public static final int GREATER_OR_EQUAL = 3;
	public static final int LESS = 4;
	public static final int LESS_OR_EQUAL = 5;
	public static final int CONTAINS = 6;
	public static final int BEGINS_WITH = 7;
	public static final int ENDS_WITH = 8;

	private TableDataColumn column;
	/**
	 * One of the codes above; eval treats any other code as EQUALS.
	 */
	private int operator;
	private Object value;

	public void readXML(XMLableReader reader) {
		// Only the attribute pass sets fields; child nodes are ignored.
		if (!reader.isAttr()) {
			return;
		}
		column = new TableDataColumn(reader.getAttrAsString("column", null));
		operator = reader.getAttrAsInt("op", EQUALS);
		String text = reader.getAttrAsString("value", null);
		String parameter = reader.getAttrAsString("parameter", null);
		// With a parameter attribute the text becomes that parameter's value: parameter="area"
		// value="North" gives a Parameter named area holding North.
		value = parameter == null ? text : new Parameter(parameter, text);
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("column", TableDataColumn.getColumnName(column)).attr("op", operator);
		if (value instanceof Parameter) {
			Object text = ((Parameter) value).getValue();
			writer.attr("value", text == null ? null : text.toString()).attr("parameter", ((Parameter) value).getName());
		} else {
			// The cast holds because readXML stores only a String, null or a Parameter.
			writer.attr("value", (String) value);
		}
	}

	/** The value compared against: a constant, or a Parameter giving it. */
	public Object getValue() {
		return value;
	}

	public boolean eval(DataModel model, int row, Calculator calculator) throws TableDataException {
		int col = column.getColumnIndex(model, calculator);
		// A column that cannot be resolved (negative index) makes the left side null.
		Object left = col < 0 ? null : model.getValueAt(row, col);
		Object right = value instanceof Parameter ? ((Parameter) value).getValue() : value;
		// Without a calculator, a string with a leading '=' is compared as literal text.
		if (right instanceof String && ((String) right).startsWith("=") && calculator != null) {
			try {
				right = calculator.evalValue(((String) right).substring(1));
			} catch (UtilEvalError e) {
				throw new TableDataException(e.getMessage(), e);
			}
		}
		// For the text operators null reads as the empty string, so CONTAINS with a null right
		// side passes every row.
		String l = left == null ? "" : left.toString();
		String r = right == null ? "" : right.toString();
		switch (operator) {
			case NOT_EQUAL:
				return compare(left, right) != 0;
			case GREATER:
				return compare(left, right) > 0;
			case GREATER_OR_EQUAL:
				return compare(left, right) >= 0;
			case LESS:
				return compare(left, right) < 0;
			case LESS_OR_EQUAL:
				return compare(left, right) <= 0;
			case CONTAINS:
				return l.contains(r);
			case BEGINS_WITH:
				return l.startsWith(r);
			case ENDS_WITH:
				return l.endsWith(r);
			default:
				return compare(left, right) == 0;
		}
	}

	/** A number read as text compares as a number with a number. */
	private static int compare(Object left, Object right) {
		// For example, left 10 and right "9.5" compare as 10 > 9.5, not as text, where "10" <
		// "9.5".
		if (left instanceof Number && right instanceof String) {
			try {
				right = new java.math.BigDecimal(((String) right).trim());
			} catch (NumberFormatException e) {
				// compared as text
			}
		}
		return DataUtils.compare(left, right);
	}
}
