package com.fr.base.present;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;

import java.io.Serializable;

/**
 * Turns a cell's value into what is shown (a dictionary lookup, a formula...).
 */
public interface Present extends Cloneable, Serializable {

    Object present(Object value, Calculator calculator);

    /**
     * The shown value of a cell at the given position.
     */
    Object present(Object value, Calculator calculator, ColumnRow columnRow);

    /**
     * The names (parameters, cells) the present's formulas depend on.
     */
    String[] dependence(CalculatorProvider calculator);

    Object clone() throws CloneNotSupportedException;
}
