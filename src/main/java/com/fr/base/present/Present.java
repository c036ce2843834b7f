package com.fr.base.present;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;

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

    Object clone() throws CloneNotSupportedException;
}
