/*
 * Writes XML straight to the stream with no tree: open is a stack of the names of unclosed
 * elements, and startOpen marks a start tag still waiting for its '>', so attr belongs right after
 * startTAG, before any textNode, child or end. Every startTAG needs one matching end.
 */
package com.fr.stable.xml;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes XML element by element: startTAG opens an element, attr adds to it while it is open,
 * textNode writes text into it and end closes it ("/>" when it holds nothing).
 */
public class XMLPrintWriter {
	private final PrintWriter out;
	private final List open = new ArrayList();
	private boolean startOpen;

	private XMLPrintWriter(Writer writer) {
		this.out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
	}

	/** A writer that starts with the XML declaration. */
	public static XMLPrintWriter create(Writer writer) {
		XMLPrintWriter xml = new XMLPrintWriter(writer);
		xml.out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		return xml;
	}

	public XMLPrintWriter startTAG(String name) {
		closeStart();
		out.print('<');
		out.print(name);
		open.add(name);
		startOpen = true;
		return this;
	}

	public XMLPrintWriter attr(String name, String value) {
		// A null value writes no attribute at all.
		if (value != null) {
			out.print(' ');
			out.print(name);
			out.print("=\"");
			out.print(escape(value, true));
			out.print('"');
		}
		return this;
	}

	public XMLPrintWriter attr(String name, int value) {
		return attr(name, String.valueOf(value));
	}

	public XMLPrintWriter attr(String name, long value) {
		return attr(name, String.valueOf(value));
	}

	public XMLPrintWriter attr(String name, boolean value) {
		return attr(name, String.valueOf(value));
	}

	public XMLPrintWriter textNode(String text) {
		closeStart();
		if (text != null) {
			out.print(escape(text, false));
		}
		return this;
	}

	public XMLPrintWriter end() {
		// Pops the innermost name, throwing when none is open; a start tag still open means the
		// element got no text or children, so it closes as <name/>.
		String name = (String) open.remove(open.size() - 1);
		if (startOpen) {
			out.print("/>");
			startOpen = false;
		} else {
			out.print("</" + name + ">");
		}
		return this;
	}

	public void flush() {
		out.flush();
	}

	public void close() {
		out.close();
	}

	private void closeStart() {
		if (startOpen) {
			out.print('>');
			startOpen = false;
		}
	}

	/**
	 * Text keeps quotes and newlines as they are; attribute values encode them as &quot; and
	 * &#10;, since a parser turns a literal newline in an attribute into a space.
	 */
	private static String escape(String s, boolean attribute) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append(attribute ? "&quot;" : "\""); break;
				case '\n': b.append(attribute ? "&#10;" : "\n"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
