package com.fr.stable.script;

/**
 * What formulas are evaluated with.
 */
public interface CalculatorProvider {
}
