package com.fr.stable.script;

import com.fr.parser.BlockIntervalLiteral;
import com.fr.parser.SheetIntervalLiteral;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

import java.util.List;

/** A parsed formula. */
public class Expression implements Node {
	private Node node;

	public Expression(Node node) {
		this.node = node;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		// Evaluation, traversal and text all delegate to the root node.
		return node.eval(calculator);
	}

	public void traversal4Tiny(ColumnRowHunter hunter) {
		node.traversal4Tiny(hunter);
	}

	public String exString(Calculator calculator) {
		return node.exString(calculator);
	}

	/** Adds the sheet references (Sheet1!A1) of the formula to the list. */
	public void trav4HuntSIL(final List list) {
		// The anonymous hunter overrides hunt, so it collects no cells; it only adds matching
		// atoms to the list, in traversal order.
		traversal4Tiny(new ColumnRowHunter() {
			public void hunt(Atom atom) {
				if (atom instanceof SheetIntervalLiteral) {
					list.add(atom);
				}
			}
		});
	}

	/** Adds the block references (report0~A1) of the formula to the list. */
	public void trav4HuntBIL(final List list) {
		traversal4Tiny(new ColumnRowHunter() {
			public void hunt(Atom atom) {
				// As in trav4HuntSIL, but keeps the block references.
				if (atom instanceof BlockIntervalLiteral) {
					list.add(atom);
				}
			}
		});
	}

	public String toString() {
		return node.toString();
	}
}
