package com.fr.script;

/**
 * Evaluates formulas against name spaces and attributes.
 */
public class Calculator {
}
