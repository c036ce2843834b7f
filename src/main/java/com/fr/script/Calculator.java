package com.fr.script;

import com.fr.stable.script.CalculatorProvider;

/**
 * Evaluates formulas against name spaces and attributes.
 */
public class Calculator implements CalculatorProvider {
}
