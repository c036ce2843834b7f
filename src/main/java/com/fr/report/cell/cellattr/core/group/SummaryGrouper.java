/*
 * Collapses all the given rows into a single group whose value is the aggregate chosen by
 * function. A single pass counts the non-null values, tracks MAX or MIN, and sums the Number
 * values as BigDecimal. A final switch then picks the result.
 */
package com.fr.report.cell.cellattr.core.group;

import com.fr.data.DataUtils;
import com.fr.data.impl.Group;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.math.BigDecimal;

/**
 * Sums up the rows into one group whose value is the function of the column's values: SUM,
 * AVERAGE, MAX, MIN or COUNT (non-null values; SUM and AVERAGE of the numbers among them).
 * XML: &lt;RG class="...SummaryGrouper" function="SUM"/&gt;
 */
public class SummaryGrouper extends RecordGrouper {
	private String function = "SUM";

	public Group[] groupRows(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		Object result = null;
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		int numbers = 0;
		for (int i = 0; i < rows.length; i++) {
			Object value = valueAt(model, rows[i], column);
			// Null cells are not counted or compared, but they still belong to the group below.
			if (value == null) {
				continue;
			}
			count++;
			// The first non-null value seeds MAX or MIN, and each later value replaces it only
			// when it is strictly greater or less.
			if ("MAX".equals(function) && (result == null || DataUtils.compare(value, result) > 0)
					|| "MIN".equals(function) && (result == null || DataUtils.compare(value, result) < 0)) {
				result = value;
			}
			if (value instanceof Number) {
				// Going through toString gives the decimal as printed, so 0.1 adds as exactly 0.1
				// and not as its binary double. For example, with the values 2, null, "x" and 3.5,
				// COUNT is 3, SUM is 5.5 and AVERAGE is 2.75 over the 2 numbers.
				sum = sum.add(new BigDecimal(value.toString()));
				numbers++;
			}
		}
		if ("COUNT".equals(function)) {
			result = Integer.valueOf(count);
		} else if ("SUM".equals(function)) {
			result = sum;
		} else if ("AVERAGE".equals(function)) {
			// DECIMAL64 caps the result at 16 digits, so 1/3 yields 0.3333333333333333 instead of
			// throwing on a non-terminating decimal. With no numbers the result is null, not zero.
			result = numbers == 0 ? null : sum.divide(BigDecimal.valueOf(numbers), java.math.MathContext.DECIMAL64);
		}
		Group group = new Group(result);
		for (int i = 0; i < rows.length; i++) {
			group.getArray().add(rows[i]);
		}
		return new Group[]{group};
	}

	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			// Names are uppercased, so "sum" works. A name outside the five leaves the group value
			// null.
			function = reader.getAttrAsString("function", "SUM").toUpperCase();
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("function", function);
	}
}
