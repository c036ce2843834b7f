package com.fr.report.fun;

import com.fr.script.Calculator;

/**
 * A plug-in that changes a cell's value while the report is computed.
 */
public interface CellValueProvider {

    /**
     * Returns the value the cell takes in place of value.
     */
    Object process(Object value, Calculator calculator);
}
