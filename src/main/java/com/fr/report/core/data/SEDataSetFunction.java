package com.fr.report.core.data;

import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.parser.DatasetFunctionCall;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.script.Calculator;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The data set functions of formulas, on the data sets of a running sheet:
 * ds1.select(column[, condition]) the column's values of the rows meeting the condition (the
 * condition names the row's columns), ds1.group(column[, condition]) the same without repeats.
 * A column is named, or given by its number from 1.
 */
public class SEDataSetFunction {

	private SheetExecutor executor;

	public SEDataSetFunction(SheetExecutor executor) {
		this.executor = executor;
	}

	/** The function's value; null when it cannot be worked out here. */
	public Object resolveDatasetFunction(DatasetFunctionCall call) {
		DataModel model = executor.__us_name2ResultSet(call.getSourceName());
		Node[] args = call.getArguments();
		if (model == null || args == null || args.length == 0) {
			return null;
		}
		Calculator calculator = executor.getCurrentCalculator();
		try {
			String fn = call.getFnName();
			// The function name is matched ignoring case, and any name but group or select gives
			// null.
			boolean group = "group".equalsIgnoreCase(fn);
			if (!group && !"select".equalsIgnoreCase(fn)) {
				return null;
			}
			// A column number past the model's columns is not caught here; reading it fails in the
			// loop and the whole call gives null.
			int column = columnIndex(model, args[0], calculator);
			if (column < 0) {
				return null;
			}
			List values = new ArrayList();
			RowNameSpace rowSpace = new RowNameSpace(model);
			// The row name space lets the condition's plain names read the current row's columns.
			// It is removed in the finally block, so a failing condition does not leave it on the
			// calculator.
			calculator.pushNameSpace(rowSpace);
			try {
				for (int row = 0, count = model.getRowCount(); row < count; row++) {
					rowSpace.row = row;
					// Only a condition that evaluates to Boolean.TRUE keeps the row; false, null
					// or any other value drops it.
					if (args.length > 1 && !Boolean.TRUE.equals(args[1].eval(calculator))) {
						continue;
					}
					Object value = model.getValueAt(row, column);
					// Grouping keeps the first occurrence, in row order. It compares values with
					// equals through a linear scan, so the cost grows with the square of the
					// number of distinct values.
					if (!group || !values.contains(value)) {
						values.add(value);
					}
				}
			} finally {
				calculator.removeNameSpace(rowSpace);
			}
			return new FArray(values);
		} catch (Exception e) {
			// a cell or name in the arguments that only another name space knows
			return null;
		}
	}

	/** A plain name is the column's name; a number its place from 1; else the value's text. */
	private int columnIndex(DataModel model, Node arg, Calculator calculator) throws Exception {
		String text = arg.toString();
		// A bare identifier is taken as the column name itself, not evaluated. Other arguments are
		// evaluated, so "name" in quotes or 2 work as well.
		Object value = text.matches("[A-Za-z_\\u0080-\\uffff][\\w\\u0080-\\uffff]*") ? text : arg.eval(calculator);
		if (value instanceof Number) {
			// Numbers count from 1 and are truncated: 2 and 2.7 both give index 1. Zero or a
			// negative number gives a negative index, and the result is null.
			return ((Number) value).intValue() - 1;
		}
		int index = new TableDataColumn(String.valueOf(value)).getColumnIndex(model, calculator);
		// Integer.MIN_VALUE marks a name the model does not have.
		return index == Integer.MIN_VALUE ? -1 : index;
	}

	/** The columns of the current row, by name, for the condition. */
	private static class RowNameSpace extends AbstractNameSpace {
		private DataModel model;
		private int row;

		RowNameSpace(DataModel model) {
			this.model = model;
		}

		public Object getVariable(Object var, CalculatorProvider calculator) {
			if (!(var instanceof String)) {
				return null;
			}
			int index = new TableDataColumn((String) var).getColumnIndex(model, null);
			try {
				return index == Integer.MIN_VALUE ? null : model.getValueAt(row, index);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
