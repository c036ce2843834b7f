/*
 * Shows a cell value as the result of a formula evaluated with that value in scope. present pushes
 * a CurrentValueNameSpace holding the value onto the calculator, evaluates the formula and pops
 * the namespace again in every case. On an evaluation error it logs and falls back to the raw
 * value.
 */
package com.fr.base.present;

import com.fr.base.FRContext;
import com.fr.script.Calculator;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ExTool;

/**
 * Shows a cell's value through a formula, $$$ being the value.
 */
public class FormulaPresent implements Present {

    private String formulaContent;

    public FormulaPresent(String formulaContent) {
        this.formulaContent = formulaContent;
    }

    public String getFormulaContent() {
        return formulaContent;
    }

    public String[] dependence(CalculatorProvider calculator) {
        return new String[0];
    }

    public void analyzeCorrelative(CalculatorProvider calculator, ExTool exTool, ColumnRow columnRow) {
    }

    public Object present(Object value, CalculatorProvider calculator) {
        // Uses the caller's calculator when it is a Calculator, else a new one.
        Calculator c = calculator instanceof Calculator ? (Calculator) calculator : Calculator.createCalculator();
        CurrentValueNameSpace ns = new CurrentValueNameSpace(value);
        c.pushNameSpace(ns);
        try {
            // A leading '=' is dropped, so "=$$$*2" and "$$$*2" evaluate alike. A null formula
            // content fails here and ends in the catch below, returning the value.
            return c.evalValue(formulaContent.startsWith("=") ? formulaContent.substring(1) : formulaContent);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return value;
        } finally {
            // Removing the namespace in finally keeps a shared calculator from seeing this value
            // in later evaluations.
            c.removeNameSpace(ns);
        }
    }

    public Object present(Object value, CalculatorProvider calculator, ColumnRow columnRow) {
        return present(value, calculator);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
