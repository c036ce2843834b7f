package com.fr.report.core.block;

import com.fr.report.poly.PolyWorkSheet;

import java.util.Map;

/**
 * Executes the blocks of a sheet of blocks with the parameters.
 */
public class PolyWorkSheetExecutor {

    protected final PolyWorkSheet sheet;
    /**
     * The map is kept as given, so changes to it made elsewhere are seen here.
     */
    protected final Map parameterMap;

    public PolyWorkSheetExecutor(PolyWorkSheet sheet, Map parameterMap) {
        this.sheet = sheet;
        this.parameterMap = parameterMap;
    }
}
