package com.fr.report.core;

import com.fr.base.Parameter;
import com.fr.report.cell.cellattr.core.group.DSColumn;

import java.util.Map;

/**
 * The parameters a report's cells give their data sets.
 */
public class ReportParameterHelper {

	private ReportParameterHelper() {
	}

	/**
	 * Adds the parameters a data column cell gives its data set to the map, where the map does
	 * not set them already.
	 */
	public static void collectValueTableData(Object value, Map parameterMap) {
		if (!(value instanceof DSColumn)) {
			return;
		}
		Parameter[] parameters = ((DSColumn) value).getParameters();
		// A column without parameters adds nothing.
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			// Values already in the map win, so the first cell giving a name sets its value.
			if (!parameterMap.containsKey(parameters[i].getName())) {
				parameterMap.put(parameters[i].getName(), parameters[i].getValue());
			}
		}
	}
}
