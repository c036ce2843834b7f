package com.fr.stable.script;

/** What evaluates formulas. */
public interface CalculatorProvider {
}
