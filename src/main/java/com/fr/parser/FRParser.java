/*
 * Parses a formula by recursive descent over a token list that is filled from FRLexer before
 * parsing starts. Each precedence level has its own method, from || (loosest) down through &&,
 * comparisons, + -, * / %, unary signs with ^, to primary terms. Each binary level loops to build
 * left-nested Binary nodes. Cell, sheet and block references and data set calls come back as their
 * own node types. The nested node classes evaluate through operate, which turns values into
 * numbers where it can, works element by element over arrays, and keeps integer results integral.
 */
package com.fr.parser;

import com.fr.general.FArray;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Atom;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.ColumnRowHunter;
import com.fr.stable.script.ColumnRowLiteral;
import com.fr.stable.script.ColumnRowLocation;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.Expression;
import com.fr.stable.script.LocationDim;
import com.fr.stable.script.Node;
import com.fr.third.antlr.ANTLRException;
import com.fr.third.antlr.RecognitionException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Parses a formula (with or without its leading '='):
 * numbers, "strings", TRUE/FALSE, $parameters and $$$ (the current value), names,
 * cells A1 and ranges A1:B3 with location modifiers A2[B1:1;!0]{condition}{start,end},
 * &A1 (the copy index of A1), Sheet1!A1, report0~A1, ds1.select(...) data set calls,
 * the functions SUM, NOW and TODAY, parentheses, unary - + !, ^, * / %, + -,
 * comparisons (= == <> != < > <= >=), && and ||.
 */
public class FRParser {
	private final FRLexer lexer;
	/**
	 * One entry per token, parallel to values; index is the cursor into both.
	 */
	private final List<int[]> types = new ArrayList<int[]>();
	private final List<String> values = new ArrayList<String>();
	private int index;

	public FRParser(FRLexer lexer) {
		this.lexer = lexer;
	}

	/** The parsed formula; null for an empty one. */
	public Expression parse() throws ANTLRException {
		// All tokens are read first, with the EOF token last, so lookahead is just a list read.
		do {
			lexer.next();
			types.add(new int[]{lexer.type});
			values.add(lexer.value);
		} while (lexer.type != FRLexer.EOF);
		// A leading = is dropped, so =1+2 and 1+2 parse alike, and = alone is empty.
		if (isSymbol(0, "=")) {
			index++;
		}
		if (type(0) == FRLexer.EOF) {
			return null;
		}
		Node node = or();
		// Tokens left after a full expression, as the 2 in 1 2, are an error.
		if (type(0) != FRLexer.EOF) {
			throw error();
		}
		return new Expression(node);
	}

	private int type(int ahead) {
		// Reads past the end stop at the last entry, EOF, so lookahead never runs off the list.
		int i = Math.min(index + ahead, types.size() - 1);
		return types.get(i)[0];
	}

	private String value(int ahead) {
		return values.get(Math.min(index + ahead, values.size() - 1));
	}

	private boolean isSymbol(int ahead, String symbol) {
		return type(ahead) == FRLexer.SYMBOL && value(ahead).equals(symbol);
	}

	private String next() {
		return values.get(index++);
	}

	private void expect(String symbol) throws RecognitionException {
		if (!isSymbol(0, symbol)) {
			throw error();
		}
		index++;
	}

	private RecognitionException error() {
		// The position given is a token index, not a character offset.
		return new RecognitionException(type(0) == FRLexer.EOF ? "Unexpected end of formula"
				: "Unexpected '" + value(0) + "' in formula at token " + index);
	}

	private Node or() throws RecognitionException {
		Node node = and();
		// Operators of one level nest to the left: 1-2-3 is (1-2)-3.
		while (isSymbol(0, "||")) {
			node = new Binary(next(), node, and());
		}
		return node;
	}

	private Node and() throws RecognitionException {
		Node node = comparison();
		while (isSymbol(0, "&&")) {
			node = new Binary(next(), node, comparison());
		}
		return node;
	}

	private Node comparison() throws RecognitionException {
		Node node = additive();
		// Comparisons chain too: 1<2<3 is (1<2)<3, where TRUE counts as 1, so the result is TRUE.
		while (isSymbol(0, "=") || isSymbol(0, "==") || isSymbol(0, "<>") || isSymbol(0, "!=")
				|| isSymbol(0, "<") || isSymbol(0, ">") || isSymbol(0, "<=") || isSymbol(0, ">=")) {
			node = new Binary(next(), node, additive());
		}
		return node;
	}

	private Node additive() throws RecognitionException {
		Node node = multiplicative();
		while (isSymbol(0, "+") || isSymbol(0, "-")) {
			node = new Binary(next(), node, multiplicative());
		}
		return node;
	}

	private Node multiplicative() throws RecognitionException {
		Node node = unary();
		while (isSymbol(0, "*") || isSymbol(0, "/") || isSymbol(0, "%")) {
			node = new Binary(next(), node, unary());
		}
		return node;
	}

	private Node unary() throws RecognitionException {
		// Signs bind looser than ^, and ^ calls unary for its right side, so -2^2 is -(2^2) = -4
		// and 2^3^2 is 2^(3^2) = 512.
		if (isSymbol(0, "-") || isSymbol(0, "+") || isSymbol(0, "!")) {
			return new Unary(next(), unary());
		}
		Node node = primary();
		if (isSymbol(0, "^")) {
			node = new Binary(next(), node, unary());
		}
		return node;
	}

	private Node primary() throws RecognitionException {
		int type = type(0);
		if (type == FRLexer.NUMBER) {
			String text = next();
			// The source text is kept, so printing gives back 1.50 rather than 1.5.
			return new Literal(toNumber(text), text);
		}
		if (type == FRLexer.STRING) {
			return new Literal(next(), null);
		}
		if (type == FRLexer.QUOTED) {
			// A quoted name is a sheet only before !, as in 'Sheet 1'!A1; otherwise it is a string
			// value.
			if (isSymbol(1, "!")) {
				String sheet = next();
				index++;
				return new SheetIntervalLiteral(sheet, true, atom());
			}
			return new Literal(next(), null);
		}
		if (type == FRLexer.PARAMETER) {
			String name = next();
			// In $report0~A1 the block name keeps its $; any other parameter is a Name.
			if (isSymbol(0, "~")) {
				index++;
				return new BlockIntervalLiteral("$" + name, atom());
			}
			return new Name(name, true);
		}
		if (isSymbol(0, "&")) {
			index++;
			// &A1 must name a cell; &x throws.
			if (type(0) != FRLexer.IDENT || !isCellName(value(0))) {
				throw error();
			}
			return new CRAddress(ColumnRow.valueOf(next()));
		}
		if (isSymbol(0, "(")) {
			index++;
			Node node = or();
			expect(")");
			return new Paren(node);
		}
		if (type != FRLexer.IDENT) {
			throw error();
		}
		String name = value(0);
		// An identifier is tried as a function call, a data set call, a sheet, a block and a
		// boolean, in that order, before falling to a cell or a name.
		if (isSymbol(1, "(")) {
			index += 2;
			return new FunctionCall(name, arguments());
		}
		// All four tokens name . name ( are needed; a.b without a call falls through to a Name and
		// leaves the dot, which then fails the end check in parse.
		if (isSymbol(1, ".") && type(2) == FRLexer.IDENT && isSymbol(3, "(")) {
			String fnName = value(2);
			index += 4;
			return new DatasetFunctionCall(name, fnName, arguments());
		}
		if (isSymbol(1, "!")) {
			index += 2;
			return new SheetIntervalLiteral(name, false, atom());
		}
		if (isSymbol(1, "~")) {
			index += 2;
			return new BlockIntervalLiteral(name, atom());
		}
		if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
			index++;
			// Any case is accepted, since Boolean.valueOf ignores case, and the literal prints in
			// upper case.
			return new Literal(Boolean.valueOf(name), name.toUpperCase());
		}
		return atom();
	}

	/** Arguments after '(' up to and with ')'. */
	private Node[] arguments() throws RecognitionException {
		List<Node> args = new ArrayList<Node>();
		// f() has no arguments; a trailing comma, as in f(1,), fails in or() on the ).
		if (!isSymbol(0, ")")) {
			args.add(or());
			while (isSymbol(0, ",")) {
				index++;
				args.add(or());
			}
		}
		expect(")");
		return args.toArray(new Node[args.size()]);
	}

	/** A cell range, or a name. */
	private Atom atom() throws RecognitionException {
		if (type(0) != FRLexer.IDENT) {
			throw error();
		}
		// An identifier that is not a cell name, such as total, becomes a plain Name.
		if (!isCellName(value(0))) {
			return new Name(next(), false);
		}
		ColumnRowLiteral from = cellLiteral();
		ColumnRowLiteral to = null;
		// The : and the second cell are taken only together; otherwise to stays null.
		if (isSymbol(0, ":") && type(1) == FRLexer.IDENT && isCellName(value(1))) {
			index++;
			to = cellLiteral();
		}
		return new ColumnRowRange(from, to);
	}

	private ColumnRowLiteral cellLiteral() throws RecognitionException {
		ColumnRow target = ColumnRow.valueOf(next());
		ColumnRowLocation left = null;
		ColumnRowLocation up = null;
		Node condition = null;
		Node start = null;
		Node end = null;
		// In [left;up] either side may be missing: [B1:1], [;!0] and [] all parse.
		if (isSymbol(0, "[")) {
			index++;
			if (!isSymbol(0, ";") && !isSymbol(0, "]")) {
				left = location();
			}
			if (isSymbol(0, ";")) {
				index++;
				up = location();
			}
			expect("]");
		}
		// Brace groups may repeat. One without a comma sets the condition; one with a comma sets
		// start and end, each side optional as in {,3}. A later group replaces an earlier one of
		// the same kind.
		while (isSymbol(0, "{")) {
			index++;
			Node first = isSymbol(0, ",") || isSymbol(0, "}") ? null : or();
			if (isSymbol(0, ",")) {
				index++;
				start = first;
				end = isSymbol(0, "}") ? null : or();
			} else {
				condition = first;
			}
			expect("}");
		}
		return new ColumnRowLiteral(target, left, up, condition, start, end);
	}

	private ColumnRowLocation location() throws RecognitionException {
		// !n stands for all positions; the number must be present, but its value is not kept.
		if (isSymbol(0, "!")) {
			index++;
			if (type(0) != FRLexer.NUMBER) {
				throw error();
			}
			index++;
			return ColumnRowLocation.ALL;
		}
		List<LocationDim> dims = new ArrayList<LocationDim>();
		// Otherwise a comma list of cell:offset, where + gives op 1, - op 2 and no sign 0:
		// B1:1,C1:-2 gives two dims.
		do {
			if (!dims.isEmpty()) {
				index++;
			}
			if (type(0) != FRLexer.IDENT || !isCellName(value(0))) {
				throw error();
			}
			ColumnRow cr = ColumnRow.valueOf(next());
			expect(":");
			int op = 0;
			if (isSymbol(0, "+")) {
				op = 1;
				index++;
			} else if (isSymbol(0, "-")) {
				op = 2;
				index++;
			}
			if (type(0) != FRLexer.NUMBER) {
				throw error();
			}
			dims.add(new LocationDim(cr, op, Integer.parseInt(next())));
		} while (isSymbol(0, ","));
		return new ColumnRowLocation(dims.toArray(new LocationDim[dims.size()]));
	}

	private static boolean isCellName(String s) {
		// One to three letters, then digits, and ColumnRow.validate must accept the parsed cell;
		// sum fails the pattern.
		return s.matches("[A-Za-z]{1,3}[0-9]+") && ColumnRow.validate(ColumnRow.valueOf(s));
	}

	private static Number toNumber(String text) {
		// Whole numbers become Integer when they fit, else Long: 3000000000 gives a Long, while
		// 1.0 and 2e3 give a Double.
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
			long l = Long.parseLong(text);
			return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
		}
		return Double.valueOf(text);
	}

	static String join(Node[] nodes, Calculator calculator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nodes.length; i++) {
			// A null calculator means plain toString; otherwise each node's exString.
			sb.append(i == 0 ? "" : ",").append(calculator == null ? nodes[i].toString() : nodes[i].exString(calculator));
		}
		return sb.toString();
	}

	static void traverse(Node[] nodes, ColumnRowHunter hunter) {
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].traversal4Tiny(hunter);
		}
	}

	// ---- values ----

	private static boolean isEmpty(Object o) {
		// Primitive.NULL counts as empty, like null.
		return o == null || o == Primitive.NULL;
	}

	/** The number a value stands for, or null when it is no number. */
	private static Number number(Object o) {
		// Empty values and the empty string count as 0, and booleans as 1 or 0. Strings are
		// trimmed and parsed, so " 12 " gives 12 and "abc" gives null.
		if (isEmpty(o) || "".equals(o)) {
			return Integer.valueOf(0);
		}
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof Boolean) {
			return Integer.valueOf(((Boolean) o).booleanValue() ? 1 : 0);
		}
		if (o instanceof String) {
			try {
				return toNumber(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static Number result(double d, boolean integral) {
		// Whole results of integral operands go back to Integer or Long; anything else stays
		// Double. E.g. 7-2 is Integer 5 and 7.0-2 is Double 5.0.
		if (integral && d == Math.rint(d) && Math.abs(d) <= Long.MAX_VALUE) {
			long l = (long) d;
			return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
		}
		return Double.valueOf(d);
	}

	static boolean bool(Object o) {
		// Only a true Boolean, a non-zero number and the string true in any case are true; null
		// and other objects are false.
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		if (o instanceof String) {
			return "true".equalsIgnoreCase((String) o);
		}
		return false;
	}

	private static String string(Object o) {
		return isEmpty(o) ? "" : o.toString();
	}

	private static Object operate(String op, Object l, Object r) throws UtilEvalError {
		// Arrays work element by element. Two arrays pair up to the shorter length, and a single
		// value pairs with every element, so an array of 1 and 2 plus 10 gives 11 and 12.
		if (l instanceof FArray || r instanceof FArray) {
			int length = l instanceof FArray ? ((FArray) l).length() : ((FArray) r).length();
			if (l instanceof FArray && r instanceof FArray) {
				length = Math.min(length, ((FArray) r).length());
			}
			List list = new ArrayList(length);
			for (int i = 0; i < length; i++) {
				list.add(operate(op, l instanceof FArray ? ((FArray) l).elementAt(i) : l,
						r instanceof FArray ? ((FArray) r).elementAt(i) : r));
			}
			return new FArray(list);
		}
		Number ln = number(l);
		Number rn = number(r);
		if ("+".equals(op)) {
			// + adds when both sides are numbers and otherwise joins text: "a"+1 is a1, while
			// null+1 is 1 and ""+"" is 0, since empty values count as 0.
			if (ln == null || rn == null) {
				return string(l) + string(r);
			}
			return result(ln.doubleValue() + rn.doubleValue(), isIntegral(ln) && isIntegral(rn));
		}
		if (op.length() == 1 && "-*/%^".indexOf(op) >= 0) {
			if (ln == null || rn == null) {
				throw new UtilEvalError("Not a number: " + (ln == null ? l : r));
			}
			double a = ln.doubleValue();
			double b = rn.doubleValue();
			boolean integral = isIntegral(ln) && isIntegral(rn);
			switch (op.charAt(0)) {
				case '-':
					return result(a - b, integral);
				case '*':
					return result(a * b, integral);
				case '^':
					// A negative power drops the integral result: 2^3 is 8, 2^-1 is 0.5.
					return result(Math.pow(a, b), integral && b >= 0);
				default:
					if (b == 0) {
						throw new UtilEvalError("Division by zero");
					}
					// / always asks for a whole result where one exists, so 6/2 and even 6.0/2.0
					// give Integer 3, while 7/2 gives 3.5. % stays integral only for integral
					// operands. Both fail on a zero divisor.
					return op.equals("/") ? result(a / b, true) : result(a % b, integral);
			}
		}
		// Only comparison operators reach here; the last branch serves >=.
		int c = compare(l, r, ln, rn);
		if ("=".equals(op) || "==".equals(op)) {
			return Boolean.valueOf(c == 0);
		} else if ("<>".equals(op) || "!=".equals(op)) {
			return Boolean.valueOf(c != 0);
		} else if ("<".equals(op)) {
			return Boolean.valueOf(c < 0);
		} else if (">".equals(op)) {
			return Boolean.valueOf(c > 0);
		} else if ("<=".equals(op)) {
			return Boolean.valueOf(c <= 0);
		}
		return Boolean.valueOf(c >= 0);
	}

	private static int compare(Object l, Object r, Number ln, Number rn) {
		// Dates compare by time. Two numbers compare exactly as decimals unless both sides are
		// strings, which compare as text: "10" < "9" is TRUE but "10" < 9 is FALSE.
		if (l instanceof Date && r instanceof Date) {
			return ((Date) l).compareTo((Date) r);
		}
		if (ln != null && rn != null && !(l instanceof String && r instanceof String)) {
			return new BigDecimal(ln.toString()).compareTo(new BigDecimal(rn.toString()));
		}
		return string(l).compareTo(string(r));
	}

	private static void flatten(Object o, List out) {
		// Nested arrays, collections and Java arrays flatten depth first; anything else, null
		// included, is added as one value.
		if (o instanceof FArray) {
			flatten(((FArray) o).toList(), out);
		} else if (o instanceof Collection) {
			for (Iterator it = ((Collection) o).iterator(); it.hasNext(); ) {
				flatten(it.next(), out);
			}
		} else if (o != null && o.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(o); i++) {
				flatten(Array.get(o, i), out);
			}
		} else {
			out.add(o);
		}
	}

	// ---- nodes ----

	static class Literal implements Node {
		private final Object value;
		private final String text;

		Literal(Object value, String text) {
			this.value = value;
			this.text = text;
		}

		public Object eval(Calculator calculator) {
			return value;
		}

		public void traversal4Tiny(ColumnRowHunter hunter) {
		}

		public String exString(Calculator calculator) {
			return toString();
		}

		public String toString() {
			// A null text marks a string literal, printed in double quotes with \ and " escaped so
			// the lexer reads it back the same.
			return text != null ? text : "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
	}

	/** A parameter ($name, $$$) or a plain name. */
	static class Name extends Atom {
		private final String name;
		private final boolean dollar;

		Name(String name, boolean dollar) {
			this.name = name;
			this.dollar = dollar;
		}

		public Object eval(Calculator calculator) {
			return calculator.resolveVariable(name);
		}

		public String toString() {
			// A parameter prints with its $ again; $$$ is kept whole, and plain names print bare.
			return "$$$".equals(name) || !dollar ? name : "$" + name;
		}
	}

	static class Paren implements Node {
		private final Node node;

		Paren(Node node) {
			this.node = node;
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			// Evaluation passes straight through; the node exists so that printing keeps the
			// parentheses, and with them the grouping.
			return node.eval(calculator);
		}

		public void traversal4Tiny(ColumnRowHunter hunter) {
			node.traversal4Tiny(hunter);
		}

		public String exString(Calculator calculator) {
			return "(" + node.exString(calculator) + ")";
		}

		public String toString() {
			return "(" + node + ")";
		}
	}

	static class Unary implements Node {
		private final String op;
		private final Node node;

		Unary(String op, Node node) {
			this.op = op;
			this.node = node;
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			Object v = node.eval(calculator);
			// ! goes through bool. - computes 0 - v, so a non-number throws UtilEvalError. +
			// returns the value untouched, even text.
			if ("!".equals(op)) {
				return Boolean.valueOf(!bool(v));
			}
			return "-".equals(op) ? operate("-", Integer.valueOf(0), v) : v;
		}

		public void traversal4Tiny(ColumnRowHunter hunter) {
			node.traversal4Tiny(hunter);
		}

		public String exString(Calculator calculator) {
			return op + node.exString(calculator);
		}

		public String toString() {
			return op + node;
		}
	}

	static class Binary implements Node {
		private final String op;
		private final Node left;
		private final Node right;

		Binary(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			Object l = left.eval(calculator);
			// && and || evaluate the right side only when the left does not decide the result, and
			// always answer a Boolean.
			if ("&&".equals(op)) {
				return Boolean.valueOf(bool(l) && bool(right.eval(calculator)));
			}
			if ("||".equals(op)) {
				return Boolean.valueOf(bool(l) || bool(right.eval(calculator)));
			}
			return operate(op, l, right.eval(calculator));
		}

		public void traversal4Tiny(ColumnRowHunter hunter) {
			left.traversal4Tiny(hunter);
			right.traversal4Tiny(hunter);
		}

		public String exString(Calculator calculator) {
			// Printing adds no spaces; grouping survives only through Paren nodes.
			return left.exString(calculator) + op + right.exString(calculator);
		}

		public String toString() {
			return left + op + right;
		}
	}

	/** SUM(...), NOW(), TODAY(). */
	static class FunctionCall implements Node {
		private final String name;
		private final Node[] args;

		FunctionCall(String name, Node[] args) {
			this.name = name;
			this.args = args;
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			if ("SUM".equalsIgnoreCase(name)) {
				// Every argument is flattened; numbers and numeric strings are added, and
				// everything else is skipped: SUM(1,"2","x",TRUE) is 3.
				List values = new ArrayList();
				for (int i = 0; i < args.length; i++) {
					flatten(args[i].eval(calculator), values);
				}
				Object sum = Integer.valueOf(0);
				for (int i = 0; i < values.size(); i++) {
					Object v = values.get(i);
					if (v instanceof Number || (v instanceof String && number(v) != null)) {
						sum = operate("+", sum, v);
					}
				}
				return sum;
			}
			if ("NOW".equalsIgnoreCase(name)) {
				return new Date();
			}
			if ("TODAY".equalsIgnoreCase(name)) {
				// TODAY is midnight of the current day in the default time zone; NOW keeps the
				// time.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			// Unknown names parse as calls and fail only on evaluation.
			throw new UtilEvalError("Unknown function: " + name);
		}

		public void traversal4Tiny(ColumnRowHunter hunter) {
			traverse(args, hunter);
		}

		public String exString(Calculator calculator) {
			return name + "(" + join(args, calculator) + ")";
		}

		public String toString() {
			return name + "(" + join(args, null) + ")";
		}
	}
}
