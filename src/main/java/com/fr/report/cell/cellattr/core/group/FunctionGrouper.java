/*
 * Walks the rows once, turns each row's column value (or its formula result) into a group key, and
 * puts the row into a group that depends on divideMode. Rows keep their input order inside each
 * group, and groups are listed in the order their first row appears. For example, with the values
 * a,a,b,a, GROUPING gives [a:0,1,3][b:2], CONTINUUM gives [a:0,1][b:2][a:3], and LIST gives four
 * single-row groups. A formula is evaluated only when a calculator is given.
 */
package com.fr.report.cell.cellattr.core.group;

import com.fr.data.DataUtils;
import com.fr.data.impl.Group;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.NameSpace;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by their values: equal values together (0), each row alone (1), or runs of
 * equal values next to each other (2). A custom grouper first turns each value ($$$) by its
 * formula into the value grouped by.
 * XML: &lt;RG class="...FunctionGrouper" divideMode="0" [formula="=..."]/&gt;
 */
public class FunctionGrouper extends RecordGrouper {
	public static final int GROUPING_MODE = 0;
	public static final int LIST_MODE = 1;
	public static final int CONTINUUM_MODE = 2;

	private int divideMode = GROUPING_MODE;
	private String formula;

	public int getDivideMode() {
		return divideMode;
	}

	public boolean isCustom() {
		return formula != null;
	}

	public Group[] groupRows(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		List<Group> list = new ArrayList<Group>();
		// Looked up only in GROUPING_MODE, where equal keys are matched through equals and
		// hashCode. An insertion-ordered map is not needed for the order of the result, because
		// that order comes from the list.
		Map<Object, Group> byValue = new LinkedHashMap<Object, Group>();
		Group last = null;
		for (int i = 0; i < rows.length; i++) {
			Object value = groupValue(model, rows[i], valueAt(model, rows[i], column), calculator);
			Group group;
			if (divideMode == LIST_MODE) {
				group = null;
			} else if (divideMode == CONTINUUM_MODE) {
				// CONTINUUM compares a row only with the group of the row before it, using
				// DataUtils.compare, so equal values that are separated by another value start a
				// new group.
				group = last != null && DataUtils.compare(last.getValue(), value) == 0 ? last : null;
			} else {
				group = byValue.get(value);
			}
			if (group == null) {
				group = new Group(value);
				// In LIST and CONTINUUM the map entry can be overwritten by a later group with the
				// same key, which is harmless because those modes never read it.
				byValue.put(value, group);
				list.add(group);
			}
			group.getArray().add(rows[i]);
			last = group;
		}
		return list.toArray(new Group[list.size()]);
	}

	private Object groupValue(DataModel model, int row, Object value, Calculator calculator) throws TableDataException {
		if (formula == null || calculator == null) {
			return value;
		}
		// The row's namespace exposes the value as $$$ and the row's columns to the formula. It is
		// removed in finally so that later evaluations on the shared calculator don't see it.
		NameSpace rowSpace = DataUtils.createRowNameSpace(model, row, value);
		calculator.pushNameSpace(rowSpace);
		try {
			return calculator.evalValue(formula.startsWith("=") ? formula.substring(1) : formula);
		} catch (UtilEvalError e) {
			// One failing formula aborts the whole grouping with a TableDataException, and no
			// partial groups are returned.
			throw new TableDataException(e.getMessage(), e);
		} finally {
			calculator.removeNameSpace(rowSpace);
		}
	}

	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			divideMode = reader.getAttrAsInt("divideMode", GROUPING_MODE);
			formula = reader.getAttrAsString("formula", null);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("divideMode", divideMode).attr("formula", formula);
	}
}
