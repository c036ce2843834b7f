/*
 * Reads the whole formula up front, then hands out one token on each call to next(), which leaves
 * its kind in type and its text in value for FRParser to copy before the next call. The position
 * pos only moves forward. At the end, every further call answers EOF with an empty value.
 */
package com.fr.parser;

import com.fr.third.antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;

/** Splits a formula into tokens for FRParser. */
public class FRLexer {
	static final int EOF = 0;
	static final int NUMBER = 1;
	static final int STRING = 2;
	/** A quoted name: 'Sheet 1' in 'Sheet 1'!A1. */
	static final int QUOTED = 3;
	static final int IDENT = 4;
	/** $name, or $$$ for the current value. */
	static final int PARAMETER = 5;
	static final int SYMBOL = 6;

	/**
	 * Two-character symbols come first so that <= is not read as < followed by =.
	 */
	private static final String[] SYMBOLS = {"&&", "||", "<>", "!=", "<=", ">=", "==",
			"+", "-", "*", "/", "%", "^", "=", "<", ">", "!", "&", "(", ")", "[", "]", "{", "}", ",", ";", ":", ".", "~"};

	private final String text;
	private int pos;

	int type;
	String value;

	public FRLexer(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try {
			// read answers -1 at the end; a failed read becomes an unchecked
			// IllegalStateException.
			for (int n; (n = reader.read(buf)) > 0; ) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		this.text = sb.toString();
	}

	/** Reads the next token into type and value. */
	void next() throws TokenStreamException {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		if (pos >= text.length()) {
			type = EOF;
			value = "";
			return;
		}
		char c = text.charAt(pos);
		int start = pos;
		// A number starts with a digit, or with a dot before a digit as in .5, and runs over
		// digits and dots.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			// An exponent is taken only when a digit follows the e, with or without a sign: 1e-3
			// is one token, while in 2e the e is left for an IDENT.
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				int p = pos + 1;
				if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
					p++;
				}
				if (p < text.length() && Character.isDigit(text.charAt(p))) {
					pos = p;
					while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
						pos++;
					}
				}
			}
			set(NUMBER, text.substring(start, pos));
		} else if (c == '"' || c == '\'') {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length()) {
					throw new TokenStreamException("Unclosed string in formula: " + text);
				}
				char ch = text.charAt(pos++);
				// A backslash keeps the next character as it is, so 'It\'s' gives It's. The
				// closing quote must match the opening one; double quotes give a STRING, single
				// quotes a QUOTED name.
				if (ch == '\\' && pos < text.length()) {
					sb.append(text.charAt(pos++));
				} else if (ch == c) {
					break;
				} else {
					sb.append(ch);
				}
			}
			set(c == '"' ? STRING : QUOTED, sb.toString());
		} else if (c == '$') {
			// $$$ is checked first; a lone $, or $$ with no name part after it, throws.
			if (text.startsWith("$$$", pos)) {
				pos += 3;
				set(PARAMETER, "$$$");
			} else {
				pos++;
				int nameStart = pos;
				while (pos < text.length() && isNamePart(text.charAt(pos))) {
					pos++;
				}
				if (nameStart == pos) {
					throw new TokenStreamException("Parameter name expected at " + start + " in formula: " + text);
				}
				set(PARAMETER, text.substring(nameStart, pos));
			}
		} else if (isNamePart(c)) {
			while (pos < text.length() && isNamePart(text.charAt(pos))) {
				pos++;
			}
			set(IDENT, text.substring(start, pos));
		} else {
			for (int i = 0; i < SYMBOLS.length; i++) {
				if (text.startsWith(SYMBOLS[i], pos)) {
					pos += SYMBOLS[i].length();
					set(SYMBOL, SYMBOLS[i]);
					return;
				}
			}
			throw new TokenStreamException("Unexpected character '" + c + "' at " + pos + " in formula: " + text);
		}
	}

	private void set(int type, String value) {
		this.type = type;
		this.value = value;
	}

	private static boolean isNamePart(char c) {
		// An IDENT cannot start with a digit only because digits are taken as numbers first, so
		// 1abc gives the number 1 and then the name abc.
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
