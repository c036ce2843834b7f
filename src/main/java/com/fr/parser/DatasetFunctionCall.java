/*
 * One parsed call of a function on a named data set, kept as the source name, the function name
 * and the argument nodes, and printed back in the form source.function(arguments).
 */
package com.fr.parser;

import com.fr.script.Calculator;
import com.fr.stable.script.ColumnRowHunter;
import com.fr.stable.script.Node;

/** A data set column function, as ds1.select(name) or ds1.group(name, condition); the name spaces resolve it. */
public class DatasetFunctionCall implements Node {
	private String sourceName;
	private String fnName;
	private Node[] arguments;

	DatasetFunctionCall(String sourceName, String fnName, Node[] arguments) {
		this.sourceName = sourceName;
		this.fnName = fnName;
		this.arguments = arguments;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getFnName() {
		return fnName;
	}

	public Node[] getArguments() {
		return arguments;
	}

	public Object eval(Calculator calculator) {
		// The node itself goes to the calculator, which decides how the source and function apply;
		// the arguments are not evaluated here.
		return calculator.resolveVariable(this);
	}

	public void traversal4Tiny(ColumnRowHunter hunter) {
		// Only the arguments can hold cell references; the source and function names are skipped.
		FRParser.traverse(arguments, hunter);
	}

	public String exString(Calculator calculator) {
		// Each argument prints itself through the calculator here, while toString passes no
		// calculator so the arguments use their own toString.
		return sourceName + "." + fnName + "(" + FRParser.join(arguments, calculator) + ")";
	}

	public String toString() {
		return sourceName + "." + fnName + "(" + FRParser.join(arguments, null) + ")";
	}
}
