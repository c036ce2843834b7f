/*
 * Filters a data row by evaluating a stored formula with the row's columns visible by name. A row
 * namespace is pushed for the evaluation and removed afterwards, and the row passes only when the
 * result is Boolean true.
 */
package com.fr.data.condition;

import com.fr.data.Condition;
import com.fr.data.DataUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.NameSpace;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A formula over the row (its columns by name) that passes the row when it gives true.
 * XML: &lt;Condition formula="=..."/&gt;
 */
public class FormulaCondition implements Condition {
	private String formula;

	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			formula = reader.getAttrAsString("formula", null);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("formula", formula);
	}

	public boolean eval(DataModel model, int row, Calculator calculator) throws TableDataException {
		// Without a formula every row passes.
		if (formula == null) {
			return true;
		}
		// The namespace has no current value, so $$$ in the formula yields null.
		NameSpace rowSpace = DataUtils.createRowNameSpace(model, row, null);
		calculator.pushNameSpace(rowSpace);
		try {
			// Any result other than Boolean.TRUE, such as 1 or the text "true", rejects the row.
			return Boolean.TRUE.equals(calculator.evalValue(formula.startsWith("=") ? formula.substring(1) : formula));
		} catch (UtilEvalError e) {
			throw new TableDataException(e.getMessage(), e);
		} finally {
			// Removed in finally so the row's column names do not leak into the calculator's later
			// evaluations.
			calculator.removeNameSpace(rowSpace);
		}
	}
}
