/*
 * Shows a cell value by looking it up in a dictionary. present walks the dictionary's model/view
 * pairs and returns the view of the first pair whose model equals the value. It returns the value
 * unchanged when there is no dictionary or no pair matches. The overload that takes a position
 * delegates to it, and dependence and correlation analysis report nothing.
 */
package com.fr.base.present;

import com.fr.data.Dictionary;
import com.fr.general.ComparatorUtils;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ExTool;

import java.util.Iterator;

/**
 * Shows a cell's value through a dictionary: the view of the entry whose model is the value, the
 * value itself when no entry has it.
 */
public class DictPresent implements Present {

    private Dictionary dictionary;

    public DictPresent() {
    }

    public DictPresent(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public String[] dependence(CalculatorProvider calculator) {
        return new String[0];
    }

    public void analyzeCorrelative(CalculatorProvider calculator, ExTool exTool, ColumnRow columnRow) {
    }

    public Object present(Object value, CalculatorProvider calculator) {
        if (dictionary == null) {
            return value;
        }
        // The dictionary needs a Calculator, so a provider of another kind is replaced by a newly
        // created calculator.
        Calculator c = calculator instanceof Calculator ? (Calculator) calculator : Calculator.createCalculator();
        Iterator it = dictionary.entrys(c);
        while (it.hasNext()) {
            Dictionary.MV mv = (Dictionary.MV) it.next();
            // The first match wins: with pairs (1,"A") and (1,"B"), the value 1 shows as "A". The
            // scan is linear in the number of pairs.
            if (ComparatorUtils.equals(mv.getModel(), value)) {
                return mv.getView();
            }
        }
        return value;
    }

    public Object present(Object value, CalculatorProvider calculator, ColumnRow columnRow) {
        return present(value, calculator);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
