package com.fr.view.cal.sheet;

import com.fr.main.impl.WorkBook;
import com.fr.report.core.sheet.WorkBookExecutor;

import java.util.Map;

/**
 * Executes a template book in the data analysis view.
 */
public class AnalyWorkBookExecutor extends WorkBookExecutor {

    public AnalyWorkBookExecutor(WorkBook workBook, Map parameterMap) {
        // Passes the book and parameters on unchanged.
        super(workBook, parameterMap);
    }
}
