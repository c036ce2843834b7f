package com.fr.report.cell.cellattr.highlight;

import com.fr.report.cell.CellElement;
import com.fr.script.Calculator;
import com.fr.stable.script.CalculatorProvider;

import java.io.Serializable;

/**
 * A conditional change of a cell (its style, size, value...) applied when its condition holds.
 */
public interface Highlight extends Cloneable, Serializable {

    void execute(CellElement cell, Calculator calculator);

    /**
     * The names (parameters, cells) its condition and action depend on.
     */
    String[] dependence(CalculatorProvider calculator);

    Object clone() throws CloneNotSupportedException;
}
