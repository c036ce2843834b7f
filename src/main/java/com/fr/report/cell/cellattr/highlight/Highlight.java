package com.fr.report.cell.cellattr.highlight;

import com.fr.report.cell.CellElement;
import com.fr.script.Calculator;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

import java.io.Serializable;

/**
 * A conditional change of a cell (its style, size, value...) applied when its condition holds.
 * In XML it reads and writes the children of the Highlight element that names its class.
 */
public interface Highlight extends Cloneable, Serializable, XMLReadable, XMLWriter {

    /**
     * Changes the cell in place when the condition holds.
     */
    void execute(CellElement cell, Calculator calculator);

    /**
     * The names (parameters, cells) its condition and action depend on.
     */
    String[] dependence(CalculatorProvider calculator);

    /**
     * Public here so a group can clone its highlights one by one.
     */
    Object clone() throws CloneNotSupportedException;
}
