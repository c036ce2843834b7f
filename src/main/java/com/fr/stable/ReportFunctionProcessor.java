package com.fr.stable;

import com.fr.stable.fun.FunctionProcessor;

/** The report functions a FunctionProcessor is told of. */
public interface ReportFunctionProcessor extends FunctionProcessor {
	/**
	 * Each function has its own code, so a new one needs an unused number.
	 */
	int EXCEL_EXPORT = 2;
	int CSV_EXPORT = 3;
	int EXCEL_IMPORT = 4;
	int VIEW = 5;
	int FROZEN = 6;
	int REPORTCOLUMN = 7;
}
