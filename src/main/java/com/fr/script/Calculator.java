package com.fr.script;

import com.fr.base.Formula;
import com.fr.parser.FRLexer;
import com.fr.parser.FRParser;
import com.fr.stable.ColumnRow;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Atom;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowHunter;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.Expression;
import com.fr.stable.script.NameSpace;
import com.fr.stable.script.Node;
import com.fr.third.antlr.ANTLRException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates formulas. Variables (parameter names, cell ranges, sheet and data set references) are resolved by
 * the variables set here, then the pushed name spaces, the last pushed first, then the name space and the
 * parameters saved for the current thread (the session's).
 */
public class Calculator implements CalculatorProvider {
	/**
	 * Held per thread until removed, so a pooled thread keeps these for its next task unless they
	 * are cleared.
	 */
	private static final ThreadLocal<NameSpace> SAVED_NAME_SPACE = new ThreadLocal<NameSpace>();
	private static final ThreadLocal<Map> SAVED_VARIABLES = new ThreadLocal<Map>();

	private Map<Object, Object> attributes = new HashMap<Object, Object>();
	private List<NameSpace> nameSpaces = new ArrayList<NameSpace>();
	/**
	 * Consulted before any name space, so a name set here hides the same name in every name space.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();

	private Calculator() {
	}

	public static Calculator createCalculator() {
		return new Calculator();
	}

	/** The name space consulted by every calculator of the current thread; null clears it. */
	public static void putThreadSavedNameSpace(NameSpace nameSpace) {
		if (nameSpace == null) {
			// The entry is removed rather than set to null, so nothing is left on the thread.
			SAVED_NAME_SPACE.remove();
		} else {
			SAVED_NAME_SPACE.set(nameSpace);
		}
	}

	/** The parameters every calculator of the current thread sees. */
	public static Map getSavedVariables() {
		Map map = SAVED_VARIABLES.get();
		// The map is made on first use; resolveVariable reads without making one, so it may find
		// none.
		if (map == null) {
			map = new HashMap();
			SAVED_VARIABLES.set(map);
		}
		return map;
	}

	public static void setThreadSavedParameter(String name, Object value) {
		getSavedVariables().put(name, value);
	}

	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public void removeAttribute(Object key) {
		attributes.remove(key);
	}

	/** A variable of this calculator, seen before the name spaces. */
	public void set(String name, Object value) {
		variables.put(name, value);
	}

	public void pushNameSpace(NameSpace nameSpace) {
		// A null name space is ignored, so lookups never meet a null entry.
		if (nameSpace != null) {
			nameSpaces.add(nameSpace);
		}
	}

	public void removeNameSpace(NameSpace nameSpace) {
		// Searched from the end and compared by identity: only the last pushed occurrence goes. A
		// name space not pushed changes nothing.
		for (int i = nameSpaces.size() - 1; i >= 0; i--) {
			if (nameSpaces.get(i) == nameSpace) {
				nameSpaces.remove(i);
				return;
			}
		}
	}

	public ColumnRow getCurrentColumnRow() {
		return (ColumnRow) getAttribute(ColumnRow.class);
	}

	public void setCurrentColumnRow(ColumnRow columnRow) {
		setAttribute(ColumnRow.class, columnRow);
	}

	public Object resolveVariable(Object var) {
		// containsKey, not a null test: a name set to null still resolves to null here and hides
		// the name spaces.
		if (var instanceof String && variables.containsKey(var)) {
			return variables.get(var);
		}
		// The last pushed name space wins. A null answer means not found, and the search goes on.
		for (int i = nameSpaces.size() - 1; i >= 0; i--) {
			Object value = nameSpaces.get(i).getVariable(var, this);
			if (value != null) {
				return value;
			}
		}
		NameSpace saved = SAVED_NAME_SPACE.get();
		if (saved != null) {
			Object value = saved.getVariable(var, this);
			if (value != null) {
				return value;
			}
		}
		Map savedVariables = SAVED_VARIABLES.get();
		// Only String names reach the saved parameters; any other name that no name space knows
		// resolves to null.
		return var instanceof String && savedVariables != null ? savedVariables.get(var) : null;
	}

	public Expression parse(String statement) throws ANTLRException {
		return new FRParser(new FRLexer(new StringReader(statement))).parse();
	}

	public Object evalValue(String statement) throws UtilEvalError {
		Expression expression;
		try {
			expression = parse(statement);
		} catch (ANTLRException e) {
			throw new UtilEvalError(e.getMessage(), e);
		}
		// A statement that parses to no expression evaluates to null.
		return expression == null ? null : expression.eval(this);
	}

	public Object evalValue(Node node) throws UtilEvalError {
		return node.eval(this);
	}

	public Object eval(String statement) throws UtilEvalError {
		return evalValue(statement);
	}

	public Object eval(Formula formula) throws UtilEvalError {
		return evalValue(formula.getContent());
	}

	/**
	 * The formula with its cell references rewritten by the ExTool set under ExTool.TAG (unchanged without one),
	 * for a formula standing at the given position.
	 */
	public String exStatement(ColumnRow columnRow, String statement) {
		Expression expression;
		try {
			expression = parse(statement);
		} catch (ANTLRException e) {
			// Unchecked here, unlike evalValue, which reports the same parse failure as
			// UtilEvalError.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (expression == null) {
			return statement;
		}
		// The position is restored in the finally block, even when rewriting throws. A null
		// position leaves the current one in use.
		ColumnRow current = getCurrentColumnRow();
		if (columnRow != null) {
			setCurrentColumnRow(columnRow);
		}
		try {
			return expression.exString(this);
		} finally {
			setCurrentColumnRow(current);
		}
	}

	/** The cell ranges of the formula's own sheet that it references. */
	public static ColumnRowRange[] relatedColumnRowRangeArray(String statement) throws ANTLRException {
		Expression expression = createCalculator().parse(statement);
		// Kept as a list, so a range referenced twice appears twice, in the order the traversal
		// meets it.
		final List<ColumnRowRange> list = new ArrayList<ColumnRowRange>();
		if (expression != null) {
			expression.traversal4Tiny(new ColumnRowHunter() {
				public void hunt(Atom atom) {
					if (atom instanceof ColumnRowRange) {
						list.add((ColumnRowRange) atom);
					}
				}
			});
		}
		return list.toArray(new ColumnRowRange[list.size()]);
	}
}
