package com.fr.view.cal;

import com.fr.report.core.block.PolyWorkSheetExecutor;
import com.fr.report.poly.PolyWorkSheet;

import java.util.Map;

/**
 * Executes a sheet of blocks in the data analysis view.
 */
public class AnalyPolyWorkSheetExecutor extends PolyWorkSheetExecutor {

    public AnalyPolyWorkSheetExecutor(PolyWorkSheet sheet, Map parameterMap) {
        // Passes the sheet and parameters on unchanged.
        super(sheet, parameterMap);
    }
}
