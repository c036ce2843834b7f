package com.fr.base.present;

import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ExTool;

import java.io.Serializable;

/**
 * Turns a cell's value into what is shown (a dictionary lookup, a formula...).
 */
public interface Present extends Cloneable, Serializable {

    /**
     * The names (parameters, cells) the present's formulas depend on.
     */
    String[] dependence(CalculatorProvider calculator);

    /**
     * Records which cells the present's formulas read, for the cell at the position.
     */
    void analyzeCorrelative(CalculatorProvider calculator, ExTool exTool, ColumnRow columnRow);

    /**
     * The shown value, for a value with no cell position.
     */
    Object present(Object value, CalculatorProvider calculator);

    /**
     * The shown value of a cell at the given position.
     */
    Object present(Object value, CalculatorProvider calculator, ColumnRow columnRow);

    /**
     * Public here so a present can be copied through the interface; Cloneable lets Object.clone
     * copy its fields.
     */
    Object clone() throws CloneNotSupportedException;
}
