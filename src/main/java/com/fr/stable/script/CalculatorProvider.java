package com.fr.stable.script;

/** What formulas are evaluated by. (Borrowed: the formula engine owns this type.) */
public interface CalculatorProvider {
}
